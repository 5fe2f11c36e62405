package standin;

import static standin.ApiStandIn.code;
import static standin.ApiStandIn.map;
import static standin.ApiStandIn.ok;
import static standin.ApiStandIn.unauthorized;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Part of the API stand-in: sessions, logoutSession, SIM alerts, Config/frp. */
public final class DeviceRoutes {
    /** Signed-in devices (SessionModel names); the one named by device_name is added on first read. */
    public final List<Map<String, Object>> sessions = new ArrayList<>();
    public int maxSessions = 3;
    /** SIM-change alerts, oldest first as stored: id, device_id, name, message, created_at, seen. */
    public final List<Map<String, Object>> alerts = new ArrayList<>();
    /** Customer device ids whose alerts are muted. */
    public final Set<Integer> muted = new LinkedHashSet<>();
    public String frpAccount = "locks.ravimobiles@gmail.com";
    public String terminationPassword = "Term-4821";
    private int nextSessionId = 3;

    DeviceRoutes(ApiStandIn s) {
        sessions.add(map("id", 1, "device_label", "samsung SM-A515F", "created_at", "2024-02-10 09:15:00",
                "last_seen", "2024-03-01 18:40:00"));
        sessions.add(map("id", 2, "device_label", "Xiaomi Redmi Note 10", "created_at", "2024-02-20 11:00:00",
                "last_seen", "2024-02-28 08:05:00"));
        alerts.add(map("id", 11, "device_id", 5, "name", "Asha Rao", "message", "SIM changed to Jio 98xxxxxx21",
                "created_at", "2024-02-27 10:00:00", "seen", true));
        alerts.add(map("id", 12, "device_id", 6, "name", "Vikram Singh", "message", "SIM removed",
                "created_at", "2024-03-01 07:30:00", "seen", false));
        alerts.add(map("id", 13, "device_id", 5, "name", "Asha Rao", "message", "SIM changed to Airtel 99xxxxxx03",
                "created_at", "2024-03-02 12:45:00", "seen", false));

        s.on("Retailer/sessions", r -> {
            if (!s.authorized(r)) return unauthorized();
            String me = r.param("device_name");
            boolean found = false;
            for (Map<String, Object> m : sessions) found |= m.get("device_label").equals(me);
            // The app's own login made a session for this device: it is there on the first read.
            if (!found && me != null) sessions.add(0, map("id", nextSessionId++, "device_label", me,
                    "created_at", "2024-03-02 09:00:00", "last_seen", "2024-03-02 09:00:00"));
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> m : sessions) {
                Map<String, Object> row = map("id", m.get("id"), "device_label", m.get("device_label"),
                        "created_at", m.get("created_at"), "last_seen", m.get("last_seen"),
                        "is_current", m.get("device_label").equals(me));
                out.add(row);
            }
            return ok(map("code", 200, "message", "ok", "max", maxSessions, "devices", out));
        });
        s.on("Retailer/logoutSession", r -> {
            if (!s.authorized(r)) return unauthorized();
            int id = r.intParam("session_id");
            if (!sessions.removeIf(m -> m.get("id").equals(id))) return code(406, "Session not found");
            return code(200, "Logged out");
        });
        s.on("Retailer/simAlerts", r -> {
            if (!s.authorized(r)) return unauthorized();
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> a : alerts) {
                Map<String, Object> row = map();
                row.putAll(a);
                row.put("muted", muted.contains((Integer) a.get("device_id")));
                out.add(row);
            }
            return ok(map("code", 200, "message", "ok", "alerts", out));
        });
        s.on("Retailer/markSimAlertsSeen", r -> {
            if (!s.authorized(r)) return unauthorized();
            List<String> ids = Arrays.asList(String.valueOf(r.param("ids")).split(","));
            for (Map<String, Object> a : alerts) if (ids.contains(String.valueOf(a.get("id")))) a.put("seen", true);
            return code(200, "ok");
        });
        s.on("Retailer/setSimAlert", r -> {
            if (!s.authorized(r)) return unauthorized();
            if ("1".equals(r.param("mute"))) muted.add(r.intParam("id"));
            else muted.remove(r.intParam("id"));
            return code(200, "Saved");
        });
        s.on("Config/frp", r -> {
            if (r.intParam("shop_id") != s.shop.shopId) return code(406, "Unknown shop");
            return ok(map("code", 200, "frp_account", frpAccount, "termination_password", terminationPassword));
        });
    }
}
