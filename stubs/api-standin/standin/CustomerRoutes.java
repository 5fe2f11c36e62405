package standin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.ApiStandIn.code;
import static standin.ApiStandIn.map;
import static standin.ApiStandIn.ok;
import static standin.ApiStandIn.unauthorized;

/**
 * Part of the API stand-in: customers: allUsers, SingleUserRetailer, updateUser (lock / commands), createCustomer, pending
 * customers, availableKey, finance names, agreement, signature, CIBIL. Only the routes the app calls.
 * Rows carry AllUserModel's JSON names; the external-lock columns (is_external, installation_type, ext_surface,
 * reg_num, ext_status) only when with_ext=1. CIBIL answers the bureau's record of the PAN asked for.
 * Seeded (shop 101): 201 Amit Sharma (active, EMI overdue), 202 Priya Verma (locked), 203 Suresh Patel (deactivated),
 * 204 Neha Gupta (active, EMI due today), 205 Rahul Singh (external DLC, reg_num DLC-7001), 206 Kavita Rao (external iPhone,
 * reg_num IOS-8001, no IMEI).
 */
public final class CustomerRoutes {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ApiStandIn s;
    /** Customer rows by insertion order; each a map of AllUserModel's JSON names. */
    public final List<Map<String, Object>> customers = Collections.synchronizedList(new ArrayList<>());
    /** Customers created and not yet submitted (id, name, mobile, ... as sent). */
    public final List<Map<String, Object>> pending = Collections.synchronizedList(new ArrayList<>());
    /** Command fields other than is_lock / isDeleted, per customer id, latest value per field. */
    public final Map<String, Map<String, String>> commands = new LinkedHashMap<>();
    /** Customer ids with a consent signature (generateAgreement then answers with a URL). */
    public final Map<String, String> signatures = new LinkedHashMap<>();
    /** The shop's one key count (availableKey, keyAccount); a paid key order raises it, submitting a customer takes one. */
    public int availableKeys = 25;
    /** The bureau's records by PAN (score, band, summary, accounts, enquiries); each pull adds an enquiry. */
    public final Map<String, Map<String, Object>> bureau = new LinkedHashMap<>();
    public final List<Map<String, Object>> financeNames = List.of(map("id", "1", "name", "City Finance"),
            map("id", "2", "name", "Metro Credit"), map("id", "3", "name", "Shree Capital"));
    private int nextCustomerId = 207;
    private int nextPendingId = 501;

    CustomerRoutes(ApiStandIn s) {
        this.s = s;
        LocalDate today = LocalDate.now();
        // 6 x 2500: started two months ago with one paid -> overdue.
        customers.add(row(201, "Amit Sharma", "9811100001", "356938035643809", "Redmi Note 12", "0", "0", today.minusMonths(2), "6", "2500", "18000", "3000", "2500", 0));
        customers.add(row(202, "Priya Verma", "9811100002", "356938035643817", "Galaxy A14", "1", "0", today.minusMonths(1), "10", "1500", "17000", "2000", "1500", 2));
        customers.add(row(203, "Suresh Patel", "9811100003", "356938035643825", "Vivo Y16", "0", "1", today.minusMonths(5), "4", "3000", "14000", "2000", "12000", 1));
        // Started a month ago, first one paid -> the second falls due today.
        customers.add(row(204, "Neha Gupta", "9811100004", "356938035643833", "Oppo A17", "0", "0", today.minusMonths(1), "12", "1000", "13000", "1000", "1000", 0));
        Map<String, Object> dlc = row(205, "Rahul Singh", "9811100005", "356938035643841", "Realme C55", "0", "0", today, "8", "2000", "17000", "1000", "0", -1);
        dlc.putAll(map("is_external", "1", "installation_type", "DLC", "ext_surface", "dlc", "reg_num", "DLC-7001", "ext_status", "active"));
        customers.add(dlc);
        Map<String, Object> ios = row(206, "Kavita Rao", "9811100006", "", "iPhone 13", "0", "0", today, "12", "4500", "58000", "4000", "0", -1);
        ios.putAll(map("is_external", "1", "installation_type", "iPhone", "ext_surface", "ios", "reg_num", "IOS-8001", "ext_status", "active"));
        customers.add(ios);
        bureau.put("ABCDE1234F", map("score", 742, "band", "Good",
                "summary", map("onTimePayments", "96", "cardUtilization", "28", "creditMix", "60", "totalAccounts", "4",
                        "oldestAccountMonths", "54"),
                "accounts", List.of(
                        map("lender", "City Finance", "type", "Consumer loan", "balance", "12000", "status", "Current", "open", "Open", "opened", "2023-04"),
                        map("lender", "Metro Credit", "type", "Credit card", "balance", "8400", "status", "Current", "open", "Open", "opened", "2021-08")),
                "enquiries", new ArrayList<>(List.of(map("name", "Shree Capital", "date", "2024-11-02", "amount", "25000", "type", "Consumer loan")))));
        bureau.put("PQRSV5678K", map("score", 618, "band", "Fair",
                "summary", map("onTimePayments", "81", "cardUtilization", "64", "creditMix", "40", "totalAccounts", "2",
                        "oldestAccountMonths", "19"),
                "accounts", List.of(
                        map("lender", "Shree Capital", "type", "Consumer loan", "balance", "31000", "status", "Overdue", "open", "Open", "opened", "2024-06")),
                "enquiries", new ArrayList<>()));

        s.on("Retailer/allUsers", this::allUsers);
        s.on("Retailer/SingleUserRetailer", r -> {
            if (!s.authorized(r)) return unauthorized();
            Map<String, Object> c = find(r.param("id"));
            if (c == null) return code(406, "Customer not found");
            return ok(map("code", 200, "message", "Customer", "user", List.of(c)));
        });
        s.on("Retailer/updateUser", this::updateUser);
        s.on("Retailer/availableKey", r -> {
            if (!s.authorized(r)) return unauthorized();
            return ok(map("code", 200, "message", "Available keys",
                    "available_key_model_list", List.of(map("login_key", String.valueOf(availableKeys)))));
        });
        s.on("Retailer/getAllFinanceName", r -> ok(map("code", 200, "finance_names", financeNames)));
        s.on("Retailer/createCustomer", this::createCustomer);
        s.on("Retailer/pendingCustomers", r -> {
            if (!s.authorized(r)) return unauthorized();
            synchronized (pending) {
                return ok(map("code", 200, "data", new ArrayList<>(pending)));
            }
        });
        s.on("Retailer/deletePendingCustomer", r -> {
            if (!s.authorized(r)) return unauthorized();
            Map<String, Object> p = findPending(r.param("id"));
            if (p == null) return code(406, "Pending customer not found");
            pending.remove(p);
            return code(200, "Removed");
        });
        s.on("Retailer/submitForApproval", this::submitForApproval);
        s.on("Retailer/generateAgreement", r -> {
            if (!s.authorized(r)) return unauthorized();
            Map<String, Object> c = find(r.param("id"));
            if (c == null) return code(406, "Customer not found");
            boolean signed = signatures.containsKey(String.valueOf(c.get("id")));
            return ok(map("code", 200, "message", signed ? "Agreement ready" : "Signature needed", "has_signature", signed,
                    "url", signed ? s.baseUrl() + "agreement/" + c.get("id") + ".pdf" : ""));
        });
        s.on("Retailer/setSignature", r -> {
            if (!s.authorized(r)) return unauthorized();
            Map<String, Object> c = find(r.param("id"));
            if (c == null) return code(406, "Customer not found");
            String sig = r.param("consent_signature");
            if (sig == null || sig.isEmpty()) return code(406, "Signature is empty");
            signatures.put(String.valueOf(c.get("id")), sig);
            return code(200, "Signature saved");
        });
        s.on("Retailer/cibilSoftPull", this::cibil);
    }

    /** A customer row; reporting state -1 leaves it out (external rows). */
    private static Map<String, Object> row(int id, String name, String mobile, String imei, String model, String isLock,
                                           String isDeleted, LocalDate emiStart, String months, String emi, String price,
                                           String down, String paid, int reporting) {
        Map<String, Object> m = map("id", String.valueOf(id), "name", name, "mobile", mobile,
                "email", name.toLowerCase().replace(' ', '.') + "@mail.example", "imei", imei,
                "imei2", imei.isEmpty() ? "" : imei.substring(0, 14) + (imei.charAt(14) == '9' ? "0" : "9"), "serial_no", "SN" + id, "os_version", "13",
                "model", model, "profile_img", "", "customer_id", String.valueOf(10000000 + id), "is_lock", isLock,
                "isDeleted", isDeleted, "added_date", emiStart.atTime(11, 0).format(TIME),
                "updated_date", emiStart.atTime(11, 0).format(TIME), "emi_date", emiStart.format(DAY),
                "emi_duration", months, "emi_amount", emi, "mobile_amount", price, "down_payment", down, "amount_paid", paid,
                "is_external", "0");
        if (reporting >= 0) {
            m.put("reporting_state", reporting);
            m.put("last_seen", LocalDate.now().atTime(9, 15).format(TIME));
        }
        return m;
    }

    public Map<String, Object> find(String id) {
        synchronized (customers) {
            for (Map<String, Object> c : customers) if (String.valueOf(c.get("id")).equals(id)) return c;
        }
        return null;
    }

    private Map<String, Object> findPending(String id) {
        synchronized (pending) {
            for (Map<String, Object> p : pending) if (String.valueOf(p.get("id")).equals(id)) return p;
        }
        return null;
    }

    private static boolean given(String v) {
        return v != null && !v.isEmpty();
    }

    /** is_lock, isDeleted and id filter when given; oder_by_column orders by that column; with_ext=1 adds the external-lock columns. */
    private ApiStandIn.Reply allUsers(ApiStandIn.Req r) {
        if (!s.authorized(r)) return unauthorized();
        if (!"approved".equals(s.shop.approvalStatus)) return code(403, "Your account is awaiting approval");
        boolean ext = "1".equals(r.param("with_ext"));
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (customers) {
            for (Map<String, Object> c : customers) {
                if (given(r.param("is_lock")) && !r.param("is_lock").equals(c.get("is_lock"))) continue;
                if (given(r.param("isDeleted")) && !r.param("isDeleted").equals(c.get("isDeleted"))) continue;
                if (given(r.param("id")) && !r.param("id").equals(c.get("id"))) continue;
                Map<String, Object> row = new LinkedHashMap<>(c);
                if (!ext) row.keySet().removeAll(List.of("is_external", "installation_type", "ext_surface", "reg_num", "ext_status"));
                out.add(row);
            }
        }
        String column = r.param("oder_by_column");
        if (given(column)) out.sort(Comparator.comparing(c -> String.valueOf(c.get(column))));
        return ok(map("code", 200, "message", out.size() + " customers", "user", out));
    }

    /** is_lock and isDeleted change the row; every other command field is kept in {@link #commands}. */
    private ApiStandIn.Reply updateUser(ApiStandIn.Req r) {
        if (!s.authorized(r)) return unauthorized();
        Map<String, Object> c = find(r.param("id"));
        if (c == null) return code(406, "Customer not found");
        for (Map.Entry<String, String> f : r.form.entrySet()) {
            switch (f.getKey()) {
                case "imei": case "shop_id": case "id": case "login_token":
                    break;
                case "is_lock": case "isDeleted":
                    c.put(f.getKey(), f.getValue());
                    break;
                default:
                    synchronized (commands) {
                        commands.computeIfAbsent(String.valueOf(c.get("id")), k -> new LinkedHashMap<>()).put(f.getKey(), f.getValue());
                    }
            }
        }
        c.put("updated_date", LocalDateTime.now().format(TIME));
        return code(200, "Command sent");
    }

    private ApiStandIn.Reply createCustomer(ApiStandIn.Req r) {
        if (!s.authorized(r)) return unauthorized();
        if (!given(r.param("name")) || !given(r.param("imei"))) return code(406, "Name and IMEI are required");
        Map<String, Object> p = map("id", String.valueOf(nextPendingId++));
        for (String k : new String[]{"name", "mobile", "mobile_amount", "down_payment", "processing_fee", "emi_duration",
                "finance_name_id", "imei", "photo"}) {
            if (r.param(k) != null) p.put(k, r.param(k));
        }
        p.put("created_at", LocalDateTime.now().format(TIME));
        pending.add(p);
        return ok(map("code", 200, "message", "Customer added", "id", p.get("id")));
    }

    /** Moves a pending customer into the list (active, EMI from next month) and takes one key. */
    private ApiStandIn.Reply submitForApproval(ApiStandIn.Req r) {
        if (!s.authorized(r)) return unauthorized();
        Map<String, Object> p = findPending(r.param("id"));
        if (p == null) return code(406, "Pending customer not found");
        if (availableKeys <= 0) return code(406, "No keys left. Buy keys to add customers.");
        int price = num(p.get("mobile_amount")), down = num(p.get("down_payment")), fee = num(p.get("processing_fee"));
        int months = Math.max(1, num(p.get("emi_duration")));
        String imei = String.valueOf(p.getOrDefault("imei", ""));
        Map<String, Object> c = row(nextCustomerId++, String.valueOf(p.get("name")), String.valueOf(p.getOrDefault("mobile", "")),
                imei.length() >= 14 ? imei : "", "", "0", "0", LocalDate.now().plusMonths(1), String.valueOf(months),
                String.valueOf(Math.max(0, price - down + fee) / months), String.valueOf(price), String.valueOf(down), "0", 1);
        c.put("imei", imei);
        c.put("added_date", LocalDateTime.now().format(TIME));
        c.put("updated_date", c.get("added_date"));
        customers.add(c);
        pending.remove(p);
        availableKeys--;
        return ok(map("code", 200, "message", "Submitted for approval", "id", c.get("id")));
    }

    private static int num(Object o) {
        try {
            return Integer.parseInt(String.valueOf(o).trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Needs consent and a PAN of the form AAAAA9999A; records the pull on that PAN's record and answers it, or no report. */
    @SuppressWarnings("unchecked")
    private ApiStandIn.Reply cibil(ApiStandIn.Req r) {
        if (!s.authorized(r)) return unauthorized();
        if (!"true".equals(r.param("consent"))) return ok(map("ok", false, "code", 406, "message", "Customer consent is required"));
        String pan = r.param("panNumber") == null ? "" : r.param("panNumber").trim().toUpperCase();
        if (!pan.matches("[A-Z]{5}[0-9]{4}[A-Z]")) return ok(map("ok", false, "code", 406, "message", "Invalid PAN number"));
        Map<String, Object> record = bureau.get(pan);
        if (record == null) return ok(map("ok", true, "code", 200, "message", "No record for this PAN"));
        synchronized (record) {
            List<Object> enquiries = (List<Object>) record.get("enquiries");
            enquiries.add(0, map("name", s.shop.shopName, "date", LocalDate.now().format(DAY)));
            ((Map<String, Object>) record.get("summary")).put("enquiries", String.valueOf(enquiries.size()));
            return ok(map("ok", true, "code", 200, "message", "Report fetched", "report", record));
        }
    }
}
