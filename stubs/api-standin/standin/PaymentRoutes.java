package standin;

import static standin.ApiStandIn.code;
import static standin.ApiStandIn.map;
import static standin.ApiStandIn.ok;
import static standin.ApiStandIn.unauthorized;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Part of the API stand-in: subscription and key purchases (always unpaid until a test marks an order paid). */
public final class PaymentRoutes {
    /** The return link the app's manifest names (PaymentReturnActivity); flow=sub|keys picks the screen. */
    public static final String RETURN_LINK = "emilocker-retailer://payment-return?flow=";

    /** One order: kind "sub", "autopay" or "keys", the plan / pack it buys, paid only by markPaid. */
    public static final class Order {
        public final String id;
        public final String kind;
        public final Map<String, Object> item;
        public boolean paid;

        Order(String id, String kind, Map<String, Object> item) {
            this.id = id;
            this.kind = kind;
            this.item = item;
        }
    }

    public final List<Map<String, Object>> plans = new ArrayList<>(List.of(
            map("id", 1, "name", "Monthly", "price", 499, "days", 30),
            map("id", 2, "name", "Yearly", "price", 4999, "days", 365)));
    public final List<Map<String, Object>> packs = new ArrayList<>(List.of(
            map("id", 1, "name", "10 keys", "keys", 10, "price", 999),
            map("id", 2, "name", "50 keys", "keys", 50, "price", 4499)));
    /** The shop's current plan, null when none. */
    public Map<String, Object> activePlan;
    public String expiresAt = "";
    public boolean autopay;
    public final Map<String, Order> orders = new LinkedHashMap<>();

    private final ApiStandIn s;
    private int nextOrder = 1;

    PaymentRoutes(ApiStandIn s) {
        this.s = s;
        s.on("Retailer/subscription/status", r -> !s.authorized(r) ? unauthorized() : ok(status()));
        s.on("Retailer/subscription/order", r -> order(r, "sub", plans, "plan_id", false));
        s.on("Retailer/subscription/upi-order", r -> order(r, "sub", plans, "plan_id", true));
        s.on("Retailer/subscription/autopay", r -> {
            if (!s.authorized(r)) return unauthorized();
            if (activePlan == null) return code(406, "No active plan");
            return ok(reply(newOrder("autopay", activePlan), false));
        });
        s.on("Retailer/subscription/cancel-autopay", r -> {
            if (!s.authorized(r)) return unauthorized();
            synchronized (this) { autopay = false; }
            return ok(map("code", 200, "message", "Autopay cancelled"));
        });
        s.on("Retailer/keyAccount", r -> !s.authorized(r) ? unauthorized() : ok(map("code", 200, "balance", s.customer.availableKeys)));
        s.on("Retailer/keys/prices", r -> !s.authorized(r) ? unauthorized() : ok(map("code", 200, "packs", packs)));
        s.on("Retailer/keys/buy", r -> order(r, "keys", packs, "pack_id", false));
        s.on("Retailer/keys/upi-buy", r -> order(r, "keys", packs, "pack_id", true));
        // The payment page the links point at: it only tells the order's (or unlock / warranty link's) state and where it returns.
        s.on("pay", r -> {
            Order o = orders.get(r.param("order_id"));
            UnlockRoutes.Link l = r.param("link_id") == null ? null : s.unlock.links.get(r.param("link_id"));
            if (l != null) return ok(map("link_id", l.id, "paid", l.paid));
            return o == null ? code(404, "No such order") : ok(map("order_id", o.id, "paid", o.paid, "return", r.param("return")));
        });
    }

    private synchronized Map<String, Object> status() {
        boolean active = activePlan != null;
        return map("code", 200, "active", active,
                "plan_id", active ? activePlan.get("id") : 0,
                "plan_name", active ? activePlan.get("name") : "",
                "expires_at", expiresAt,
                "autopay", autopay,
                "plans", plans);
    }

    private ApiStandIn.Reply order(ApiStandIn.Req r, String kind, List<Map<String, Object>> items, String idField, boolean upi) {
        if (!s.authorized(r)) return unauthorized();
        for (Map<String, Object> item : items) {
            if (String.valueOf(item.get("id")).equals(r.param(idField))) return ok(reply(newOrder(kind, item), upi));
        }
        return code(406, "Unknown " + idField);
    }

    private synchronized Order newOrder(String kind, Map<String, Object> item) {
        Order o = new Order("order_" + nextOrder++, kind, item);
        orders.put(o.id, o);
        return o;
    }

    private Map<String, Object> reply(Order o, boolean upi) {
        if (upi) {
            return map("code", 200, "order_id", o.id, "upi_url", "upi://pay?pa=payments@standin&pn=Stand-in&am="
                    + o.item.get("price") + "&tr=" + o.id + "&cu=INR");
        }
        String back = RETURN_LINK + ("keys".equals(o.kind) ? "keys" : "sub");
        return map("code", 200, "order_id", o.id, "payment_link",
                s.baseUrl() + "pay?order_id=" + o.id + "&return=" + URLEncoder.encode(back, StandardCharsets.UTF_8));
    }

    /** The latest order, or null. */
    public synchronized Order lastOrder() {
        Order last = null;
        for (Order o : orders.values()) last = o;
        return last;
    }

    /** Test only: marks an order paid and applies it (plan from today, autopay on, or keys added to the shop's one key count). */
    public synchronized void markPaid(String orderId) {
        Order o = orders.get(orderId);
        if (o == null || o.paid) return;
        o.paid = true;
        if ("sub".equals(o.kind)) {
            activePlan = o.item;
            expiresAt = LocalDate.now().plusDays(((Number) o.item.get("days")).longValue()).toString();
        } else if ("autopay".equals(o.kind)) {
            autopay = true;
        } else {
            s.customer.availableKeys += ((Number) o.item.get("keys")).intValue();
        }
    }
}
