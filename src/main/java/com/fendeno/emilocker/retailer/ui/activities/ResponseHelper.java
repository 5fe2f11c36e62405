package com.fendeno.emilocker.retailer.ui.activities;

import t3.g_2;
import t3.h_2;
import t3.k_2;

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
    static g_2 getArray(k_2 obj, String key) {
        try {
            if (obj != null && obj.F(key) && !obj.C(key).x() && obj.C(key).w()) {
                return obj.C(key).f();
            }
        } catch (Exception ignore) { }
        return null;
    }

    /** A boolean field, tolerant of boolean / number / string representations. */
    static boolean getBoolean(k_2 obj, String key) {
        try {
            if (obj != null && obj.F(key) && !obj.C(key).x()) {
                h_2 el = obj.C(key);
                try { return el.a(); }
                catch (Exception ex) {
                    // If the first read throws, the trimmed text decides. "1", or "true" or "paid"
                    // in any case, is true. Anything else, e.g. "yes", is false.
                    String s = el.r().trim();
                    return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("paid");
                }
            }
        } catch (Exception ignore) { }
        // A null object, a missing key or any exception gives false and never throws.
        return false;
    }

    /** A string field (numbers/booleans rendered via {@code r()}), or "" when missing. */
    static String getString(k_2 obj, String key) {
        try {
            if (obj != null && obj.F(key) && !obj.C(key).x()) {
                return obj.C(key).r();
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
