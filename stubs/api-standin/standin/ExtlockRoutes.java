/*
 * Wraps each external customer row from s.customer.customers in a Device and builds a PENDING loan
 * schedule for it. This happens at construction, so those rows, including IOS-8001, must already
 * be there. Every device route except extlockEmiPay goes through route. route checks the session
 * and takes the reg number from the first non-null of four parameters. It answers 404 when the
 * device is unknown, belongs to the wrong surface, or has been removed from a live route.
 * extlockEmiPay applies a payment to the schedule entries in order, fills each one before moving
 * to the next, and adds the amount to the row's amount_paid.
 */
package standin;

import static standin.ApiStandIn.map;
import static standin.ApiStandIn.ok;
import static standin.ApiStandIn.status;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the API stand-in: external-lock devices (DLC and iPhone): the extlock* routes of the device screen
 * (extlockSingle, extlockEmiPlan / EmiAdd / EmiPay, extlockUpdateCustomer, the Dlc* and Ios* controls).
 * A device is the external customer row of CustomerRoutes (205 DLC-7001, 206 IOS-8001): status and customer changes
 * are written into that row, so allUsers shows them too. These routes tell failures by HTTP status with
 * {"message"} (the screen reads errorBody). Each device starts with one loan built from its row's EMI terms.
 */
public final class ExtlockRoutes {
    /** A device's own state beside its customer row. */
    public static final class Device {
        public final Map<String, Object> row;
        public String appLock = "0";
        public String tempUnlockUntil = "";
        public String latitude = "", longitude = "";
        public boolean removed;
        /** Reminders sent (title, message). */
        public final List<Map<String, Object>> reminders = new ArrayList<>();

        Device(Map<String, Object> row) {
            this.row = row;
        }
    }

    /** Devices by reg_num. */
    public final Map<String, Device> devices = new LinkedHashMap<>();
    /** Loans by loan number: loanNo, reg_num, the add fields as sent, and "schedule" (emiNo, dueDate, emiAmount, paid, status). */
    public final Map<String, Map<String, Object>> loans = new LinkedHashMap<>();
    /** Payments as sent (loanNumber, amount, PaymentMode, transactionReference). */
    public final List<Map<String, Object>> payments = new ArrayList<>();
    /** The plan's "data" shape: false = the schedule array itself, true = {"loanNo", "data": [schedule]}. */
    public boolean nestedPlan;

    ExtlockRoutes(ApiStandIn s) {
        synchronized (s.customer.customers) {
            for (Map<String, Object> c : s.customer.customers) {
                if (!"1".equals(c.get("is_external"))) continue;
                String reg = String.valueOf(c.get("reg_num")), loanNo = "LN-" + reg.substring(reg.indexOf('-') + 1);
                devices.put(reg, new Device(c));
                loans.put(loanNo, loan(reg, loanNo, num(c.get("emi_duration")), num(c.get("emi_amount")),
                        LocalDate.parse(String.valueOf(c.get("emi_date")))));
            }
        }
        devices.get("IOS-8001").latitude = "28.6139";
        devices.get("IOS-8001").longitude = "77.2090";

        route(s, "Retailer/extlockSingle", null, false, (r, d) -> ok(map("code", 200, "data", map("reg_num", d.row.get("reg_num"),
                "surface", d.row.get("ext_surface"), "status", d.row.get("ext_status"), "customer_name", d.row.get("name"),
                "customer_mobile", d.row.get("mobile"), "app_lock", d.appLock, "temp_unlock_until", d.tempUnlockUntil))));
        route(s, "Retailer/extlockUpdateCustomer", null, true, (r, d) -> {
            if (blank(r.param("customerName"))) return fail(422, "Enter the customer name");
            d.row.put("name", r.param("customerName"));
            d.row.put("mobile", r.param("customerMobile") == null ? "" : r.param("customerMobile"));
            return done("Customer updated");
        });
        route(s, "Retailer/extlockEmiPlan", null, false, (r, d) -> {
            List<Object> rows = new ArrayList<>();
            String loanNo = "";
            for (Map<String, Object> l : loans.values()) {
                if (!l.get("reg_num").equals(d.row.get("reg_num"))) continue;
                loanNo = String.valueOf(l.get("loanNo"));
                rows.addAll((List<?>) l.get("schedule"));
            }
            return ok(map("code", 200, "data", nestedPlan ? map("loanNo", loanNo, "data", rows) : rows));
        });
        route(s, "Retailer/extlockEmiAdd", null, true, (r, d) -> {
            String loanNo = r.param("loanNo");
            int tenure = num(r.param("tenure")), each = num(r.param("perMonthEmi"));
            LocalDate due;
            try {
                due = LocalDate.parse(r.param("dueDate"));
            } catch (RuntimeException e) {
                return fail(422, "Enter the first due date as YYYY-MM-DD");
            }
            if (blank(loanNo) || tenure <= 0 || each <= 0) return fail(422, "Loan number, tenure and installment are required");
            if (loans.containsKey(loanNo)) return fail(409, "Loan number already exists");
            Map<String, Object> l = loan(String.valueOf(d.row.get("reg_num")), loanNo, tenure, each, due);
            l.putAll(r.form);
            loans.put(loanNo, l);
            return done("Loan added");
        });
        // DLC names the loan only; iPhone adds deviceRegNum, which must then own the loan.
        s.on("Retailer/extlockEmiPay", r -> {
            if (!s.authorized(r)) return fail(401, "Signed in on another device");
            Map<String, Object> l = loans.get(r.param("loanNumber"));
            if (l == null || (r.param("deviceRegNum") != null && !r.param("deviceRegNum").equals(l.get("reg_num")))) {
                return fail(404, "Loan not found");
            }
            int amount = num(r.param("amount"));
            if (amount <= 0) return fail(422, "Enter the amount");
            payments.add(new LinkedHashMap<>(r.form));
            Map<String, Object> row = devices.get(String.valueOf(l.get("reg_num"))).row;
            row.put("amount_paid", String.valueOf(num(row.get("amount_paid")) + amount));
            for (Object o : (List<?>) l.get("schedule")) {
                @SuppressWarnings("unchecked") Map<String, Object> e = (Map<String, Object>) o;
                int owed = num(e.get("emiAmount")) - num(e.get("paid")), take = Math.min(owed, amount);
                if (take <= 0) continue;
                amount -= take;
                e.put("paid", String.valueOf(num(e.get("paid")) + take));
                e.put("status", take == owed ? "PAID" : "PARTIAL");
            }
            return done("Payment recorded");
        });
        route(s, "Retailer/extlockDlcAction", "dlc", true, (r, d) -> {
            switch (String.valueOf(r.param("action"))) {
                case "1":
                    if (blank(r.param("title")) || blank(r.param("message"))) return fail(422, "Title and message are required");
                    d.reminders.add(map("title", r.param("title"), "message", r.param("message")));
                    return done("Reminder sent");
                case "3": return setStatus(d, "LOCKED");
                case "4": return setStatus(d, "UNLOCKED");
                default: return fail(422, "Unknown action");
            }
        });
        route(s, "Retailer/extlockIosAction", "ios", true, (r, d) -> "LOCK".equals(r.param("action")) ? setStatus(d, "LOCKED")
                : "UNLOCK".equals(r.param("action")) ? setStatus(d, "UNLOCKED") : fail(422, "Unknown action"));
        route(s, "Retailer/extlockDlcAppLock", "dlc", true, (r, d) -> appLock(d, r.param("applockFlag")));
        route(s, "Retailer/extlockIosAppLock", "ios", true, (r, d) -> appLock(d, r.param("flag")));
        route(s, "Retailer/extlockDlcTempUnlock", "dlc", true, (r, d) -> {
            try {
                if (!LocalDate.parse(r.param("extendedDate")).isAfter(LocalDate.now())) return fail(422, "Enter a future date");
            } catch (RuntimeException e) {
                return fail(422, "Enter a future date (YYYY-MM-DD)");
            }
            d.tempUnlockUntil = r.param("extendedDate");
            return setStatus(d, "TEMP_UNLOCKED");
        });
        route(s, "Retailer/extlockIosLocation", "ios", true, (r, d) ->
                ok(map("code", 200, "data", map("latitude", d.latitude, "longitude", d.longitude))));
        route(s, "Retailer/extlockDlcUnregister", "dlc", true, (r, d) -> remove(d, "UNREGISTERED"));
        route(s, "Retailer/extlockIosUninstall", "ios", true, (r, d) -> remove(d, "UNINSTALLED"));
    }

    private interface DeviceRoute {
        ApiStandIn.Reply handle(ApiStandIn.Req r, Device d) throws Exception;
    }

    /** Checks the session, then finds the device by whichever key the route sends, of the surface when one is named. */
    private void route(ApiStandIn s, String path, String surface, boolean live, DeviceRoute route) {
        s.on(path, r -> {
            if (!s.authorized(r)) return fail(401, "Signed in on another device");
            String reg = null;
            for (String k : new String[]{"reg_num", "deviceRegNum", "deviceRegistrationNumber", "deviceId"}) {
                if (reg == null) reg = r.param(k);
            }
            Device d = devices.get(reg);
            if (d == null || (surface != null && !surface.equals(d.row.get("ext_surface"))) || (live && d.removed)) {
                return fail(404, "Device not found");
            }
            return route.handle(r, d);
        });
    }

    private static Map<String, Object> loan(String reg, String loanNo, int tenure, int each, LocalDate first) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < tenure; i++) {
            rows.add(map("emiNo", String.valueOf(i + 1), "dueDate", first.plusMonths(i).toString(),
                    "emiAmount", String.valueOf(each), "paid", "0", "status", "PENDING"));
        }
        return map("loanNo", loanNo, "reg_num", reg, "schedule", rows);
    }

    private static ApiStandIn.Reply setStatus(Device d, String status) {
        d.row.put("ext_status", status);
        return done("Done");
    }

    private static ApiStandIn.Reply appLock(Device d, String flag) {
        if (!"1".equals(flag) && !"0".equals(flag)) return fail(422, "Flag must be 1 or 0");
        d.appLock = flag;
        return done(flag.equals("1") ? "Apps restricted" : "Apps released");
    }

    private static ApiStandIn.Reply remove(Device d, String status) {
        d.removed = true;
        return setStatus(d, status);
    }

    private static ApiStandIn.Reply done(String message) {
        return ok(map("code", 200, "message", message));
    }

    private static ApiStandIn.Reply fail(int http, String message) {
        return status(http, map("code", http, "message", message));
    }

    private static boolean blank(String v) {
        return v == null || v.trim().isEmpty();
    }

    private static int num(Object o) {
        try {
            return Integer.parseInt(String.valueOf(o).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
