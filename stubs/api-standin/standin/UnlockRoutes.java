package standin;

import static standin.ApiStandIn.map;
import static standin.ApiStandIn.ok;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the API stand-in: unlock/* and warranty/* (unpaid until a test marks a link paid).
 * Answers with the names UnlockFlow / WarrantyFlow read: ok, hasCode, code, available, payAmount,
 * linkId, linkUrl, paid, plans (id, tenure, range, price), balance, plan, keyBalance, needsPayment,
 * amount, message.
 */
public final class UnlockRoutes {

    /** A payment link: unlock (planId null) or warranty. Only a test marks it paid. */
    public static final class Link {
        public final String id, imei, planId;
        public final int userId;
        public volatile boolean paid;

        Link(String id, String imei, int userId, String planId) {
            this.id = id;
            this.imei = imei;
            this.userId = userId;
            this.planId = planId;
        }
    }

    /** The shop's purchase code and how many are left. */
    public volatile String code = "UNL-4821";
    public volatile int codesLeft = 2;
    public volatile String unlockAmount = "499";
    /** The shop's warranty keys. */
    public volatile int warrantyKeys = 1;
    public final List<Map<String, Object>> plans = new ArrayList<>();
    public final Map<String, Link> links = new LinkedHashMap<>();
    /** Imeis unlocked by a code or a paid link. */
    public final Set<String> unlocked = new LinkedHashSet<>();
    /** Activated warranties: imei -> plan id. */
    public final Map<String, String> warranties = new LinkedHashMap<>();

    private final ApiStandIn s;

    UnlockRoutes(ApiStandIn s) {
        this.s = s;
        plans.add(map("id", "1", "tenure", "1 Year", "range", "0-15000", "price", "999"));
        plans.add(map("id", "2", "tenure", "2 Years", "range", "15000-40000", "price", "1999"));

        s.on("unlock/info", r -> {
            if (r.intParam("shop_id") != s.shop.shopId) return ok(map("ok", false));
            boolean has = codesLeft > 0;
            return ok(map("ok", true, "hasCode", has, "code", has ? code : "",
                    "available", String.valueOf(codesLeft), "payAmount", unlockAmount));
        });
        s.on("unlock/code", r -> {
            if (r.intParam("shop_id") != s.shop.shopId) return ok(map("ok", false, "message", "Unknown store"));
            synchronized (this) {
                if (codesLeft <= 0) return ok(map("ok", false, "message", "No purchase code left"));
                codesLeft--;
                unlock(r.param("imei"));
            }
            return ok(map("ok", true, "message", "Unlocked"));
        });
        s.on("unlock/pay", r -> {
            if (r.intParam("shop_id") != s.shop.shopId) return ok(map("ok", false));
            Link l = newLink("ulk_", r.param("imei"), -1, null);
            return ok(map("ok", true, "linkId", l.id, "linkUrl", payUrl(l), "amount", unlockAmount));
        });
        s.on("unlock/verify", r -> verify(r.param("link_id"), false));

        s.on("warranty/plans", r -> ok(map("ok", true, "plans", plans)));
        s.on("warranty/keys", r -> s.authorized(r)
                ? ok(map("ok", true, "balance", String.valueOf(warrantyKeys)))
                : ok(map("ok", false, "message", "Signed in on another device")));
        s.on("warranty/activate", r -> {
            if (!s.authorized(r)) return ok(map("ok", false, "message", "Signed in on another device"));
            Map<String, Object> plan = plan(r.param("plan_id"));
            if (plan == null) return ok(map("ok", false, "message", "Unknown plan"));
            synchronized (this) {
                if (warrantyKeys <= 0) {
                    return ok(map("ok", false, "needsPayment", true, "amount", plan.get("price"),
                            "message", "No warranty key"));
                }
                warrantyKeys--;
                warranties.put(r.param("imei"), r.param("plan_id"));
            }
            return ok(map("ok", true, "plan", plan.get("tenure") + " · " + plan.get("range"),
                    "keyBalance", String.valueOf(warrantyKeys)));
        });
        s.on("warranty/pay", r -> {
            if (r.intParam("shop_id") != s.shop.shopId || plan(r.param("plan_id")) == null) {
                return ok(map("ok", false));
            }
            Link l = newLink("wty_", r.param("imei"), r.intParam("user_id"), r.param("plan_id"));
            return ok(map("ok", true, "linkId", l.id, "linkUrl", payUrl(l),
                    "amount", plan(l.planId).get("price")));
        });
        s.on("warranty/verify", r -> verify(r.param("link_id"), true));
        s.on("warranty/lookup", r -> {
            List<Object> found = new ArrayList<>();
            String imei = r.param("imei");
            synchronized (this) {
                for (Map.Entry<String, String> e : warranties.entrySet()) {
                    if (imei == null || imei.equals(e.getKey())) {
                        Map<String, Object> p = plan(e.getValue());
                        found.add(map("imei", e.getKey(), "plan_id", e.getValue(),
                                "tenure", p == null ? "" : p.get("tenure")));
                    }
                }
            }
            return ok(map("ok", true, "found", !found.isEmpty(), "warranties", found));
        });
    }

    /** Marks a payment link paid (test code only); verify then answers paid and the action takes effect. */
    public synchronized void markPaid(String linkId) {
        Link l = links.get(linkId);
        if (l == null) throw new IllegalArgumentException("no link " + linkId);
        l.paid = true;
        if (l.planId == null) unlock(l.imei);
        else warranties.put(l.imei, l.planId);
    }

    /** Unlocks the device: the customer row with this imei reads is_lock "0" next time. */
    private void unlock(String imei) {
        unlocked.add(imei);
        synchronized (s.customer.customers) {
            for (Map<String, Object> c : s.customer.customers) if (String.valueOf(c.get("imei")).equals(imei)) c.put("is_lock", "0");
        }
    }

    /** The newest link id, or null. */
    public synchronized String lastLinkId() {
        String id = null;
        for (String k : links.keySet()) id = k;
        return id;
    }

    private synchronized Link newLink(String prefix, String imei, int userId, String planId) {
        Link l = new Link(prefix + (links.size() + 1), imei, userId, planId);
        links.put(l.id, l);
        return l;
    }

    private String payUrl(Link l) {
        return s.baseUrl() + "pay?link_id=" + l.id;
    }

    private synchronized ApiStandIn.Reply verify(String linkId, boolean warranty) {
        Link l = linkId == null ? null : links.get(linkId);
        if (l == null || (l.planId != null) != warranty) return ok(map("ok", false, "paid", false));
        return ok(map("ok", true, "paid", l.paid, "linkId", l.id));
    }

    private Map<String, Object> plan(String id) {
        for (Map<String, Object> p : plans) if (p.get("id").equals(id)) return p;
        return null;
    }
}
