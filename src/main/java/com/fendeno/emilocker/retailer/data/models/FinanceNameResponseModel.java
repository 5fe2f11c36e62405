package com.fendeno.emilocker.retailer.data.models;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The finance companies of getAllFinanceName.
 */
public class FinanceNameResponseModel {
    /**
     * The companies are read from the JSON key "finance_names"; the list stays null when absent.
     */
    @SerializedName("finance_names")
    @Expose
    private List<FinanceName> financeNames;

    public List<FinanceName> getFinanceNames() { return financeNames; }

    /** One finance company: its id (sent back as finance_name_id) and its name. */
    public static class FinanceName {
        @SerializedName("id")
        @Expose
        private String id;

        @SerializedName("name")
        @Expose
        private String name;

        public String getId() { return id; }
        public String getName() { return name; }
    }
}
