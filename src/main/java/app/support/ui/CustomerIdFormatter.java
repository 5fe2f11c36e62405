/*
 * Turns a raw reference string into a display customer number and label; null, blank, zero,
 * negative or non-numeric input all become empty.
 */
package app.support.ui;

public abstract class CustomerIdFormatter {
    public static String normalizeCustomerId(String relRef) {
        if (relRef == null) return "";
        String trimmed = relRef.trim();
        if (trimmed.isEmpty() || trimmed.equals("0")) return "";
        try {
            long value = Long.parseLong(trimmed);
            if (value <= 0) return "";
            // Values of 10000000 or more lose that offset, so "10000042" gives "42" while "42"
            // stays "42".
            return String.valueOf(value >= 10000000L ? value - 10000000L : value);
        } catch (NumberFormatException e) {
            return "";
        }
    }

    public static String formatCustomerLabel(String relRef) {
        String customerId = normalizeCustomerId(relRef);
        return customerId.isEmpty() ? "Unassigned" : "Customer ID " + customerId;
    }
}
