package com.fendeno.emilocker.retailer.data.models;

/**
 * No screen reads this response, so it carries no fields.
 */
public class UsageStatsModel {
}
