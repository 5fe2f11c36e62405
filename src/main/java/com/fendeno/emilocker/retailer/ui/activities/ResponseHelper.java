package com.fendeno.emilocker.retailer.ui.activities;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Small static helpers to read typed values and labels off a response object without throwing
 * on missing or odd fields.
 */
abstract class ResponseHelper {

    /** Plain English label for a control key such as {@code call_disable}; unknown keys are returned as is. */
    static String labelFor(String control) {
        // control must not be null, because a switch on a null String throws NullPointerException.
        switch (control) {
            case "reboot_device": return "Reboot device";
            case "call_disable": return "Call disable";
            case "remove_pass": return "Remove password";
            case "social_lock": return "Social lock";
            case "location_force": return "Force location";
            default: return control;
        }
    }

    /** The array at {@code key}, or null when missing / wrong type. */
    static JsonArray getArray(JsonObject obj, String key) {
        try {
            if (obj != null && obj.has(key) && !obj.get(key).isJsonNull() && obj.get(key).isJsonArray()) {
                return obj.get(key).getAsJsonArray();
            }
        } catch (Exception ignore) { }
        return null;
    }

    /** A boolean field, tolerant of boolean / number / string representations. */
    static boolean getBoolean(JsonObject obj, String key) {
        try {
            if (obj != null && obj.has(key) && !obj.get(key).isJsonNull()) {
                JsonElement el = obj.get(key);
                try { return el.getAsBoolean(); }
                catch (Exception ex) {
                    // If the first read throws, the trimmed text decides. "1", or "true" or "paid"
                    // in any case, is true. Anything else, e.g. "yes", is false.
                    String s = el.getAsString().trim();
                    return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("paid");
                }
            }
        } catch (Exception ignore) { }
        // A null object, a missing key or any exception gives false and never throws.
        return false;
    }

    /** A string field (numbers/booleans rendered via {@code getAsString()}), or "" when missing. */
    static String getString(JsonObject obj, String key) {
        try {
            if (obj != null && obj.has(key) && !obj.get(key).isJsonNull()) {
                return obj.get(key).getAsString();
            }
        } catch (Exception ignore) { }
        return "";
    }

    /**
     * Every character except digits, '.' and '-' is dropped before parsing, so "₹1,299.50" becomes
     * 1299.5. Null, empty or unparsable text gives 0.
     */
    static float parseFloat(String s) {
        try {
            return Float.parseFloat(String.valueOf(s).replaceAll("[^0-9.-]", "").trim());
        } catch (Exception e) {
            return 0f;
        }
    }

    /**
     * Only digits and '-' are kept, so "₹1,299" becomes 1299. Null, empty, unparsable or
     * out-of-int-range text gives 0.
     */
    static int parseInt(String s) {
        try {
            return Integer.parseInt(String.valueOf(s).replaceAll("[^0-9-]", "").trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
