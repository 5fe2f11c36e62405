package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the API stand-in: sign-up: registerRetailer, geo/states, geo/cities.
 * The stand-in serves one shop: a retailer who registers becomes that shop (new id and token, approval
 * "pending"), so the OTP routes then know the new mobile as an existing retailer. A new number signed in by OTP
 * becomes the shop the same way ({@link #newShop}).
 */
public final class RegisterRoutes {
    /** State id -> name, and state id -> its cities (id, name). */
    public final Map<Integer, String> states = new LinkedHashMap<>();
    public final Map<Integer, List<Object[]>> cities = new LinkedHashMap<>();
    /** Every accepted sign-up form, in order. */
    public final List<Map<String, String>> registered = Collections.synchronizedList(new ArrayList<>());
    private final ApiStandIn s;
    private int nextShopId = 102;

    private static final List<String> REQUIRED = Arrays.asList("first_name", "last_name", "email", "mobile",
            "address", "city_id", "state_id", "pincode", "gst_no", "password", "shop_name", "gumasta");

    RegisterRoutes(ApiStandIn s) {
        this.s = s;
        states.put(1, "Maharashtra");
        states.put(2, "Gujarat");
        cities.put(1, Arrays.asList(new Object[]{11, "Mumbai"}, new Object[]{12, "Pune"}));
        cities.put(2, Arrays.asList(new Object[]{21, "Ahmedabad"}, new Object[]{22, "Surat"}, new Object[]{23, "Vadodara"}));

        s.on("geo/states", r -> {
            List<Object> out = new ArrayList<>();
            states.forEach((id, name) -> out.add(ApiStandIn.map("id", id, "name", name)));
            return ApiStandIn.ok(out);
        });
        s.on("geo/cities", r -> {
            List<Object> out = new ArrayList<>();
            for (Object[] c : cities.getOrDefault(r.intParam("state_id"), Collections.emptyList())) {
                out.add(ApiStandIn.map("id", c[0], "name", c[1]));
            }
            return ApiStandIn.ok(out);
        });
        s.on("Retailer/registerRetailer", r -> {
            for (String f : REQUIRED) {
                String v = r.param(f);
                if (v == null || v.trim().isEmpty()) return ApiStandIn.code(406, "Missing " + f);
            }
            String mobile = r.param("mobile");
            if (!mobile.matches("\\d{10}")) return ApiStandIn.code(406, "Invalid mobile number");
            if (mobile.equals(s.shop.mobile)) return ApiStandIn.code(406, "Mobile number already registered");
            boolean cityInState = false;
            for (Object[] c : cities.getOrDefault(r.intParam("state_id"), Collections.emptyList())) {
                if ((Integer) c[0] == r.intParam("city_id")) cityInState = true;
            }
            if (!cityInState) return ApiStandIn.code(406, "Invalid state or city");
            registered.add(new LinkedHashMap<>(r.form));
            newShop(mobile, r.param("password"), r.param("first_name") + " " + r.param("last_name"), r.param("shop_name"),
                    r.param("email"), "reg-token-" + nextShopId);
            return ApiStandIn.code(200, "Registered. Verify your mobile number to continue.");
        });
    }

    /** Makes the one shop a new retailer (next id, approval "pending") whose session is this token. */
    void newShop(String mobile, String password, String name, String shopName, String email, String token) {
        synchronized (s.shop) {
            s.shop.shopId = nextShopId++;
            s.shop.mobile = mobile;
            s.shop.password = password;
            s.shop.name = name;
            s.shop.shopName = shopName;
            s.shop.email = email;
            s.shop.loginToken = token;
            s.shop.mpin = "";
            s.shop.approvalStatus = "pending";
        }
    }
}
