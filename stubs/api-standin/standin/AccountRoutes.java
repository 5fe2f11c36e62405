package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static standin.ApiStandIn.code;
import static standin.ApiStandIn.map;
import static standin.ApiStandIn.ok;
import static standin.ApiStandIn.unauthorized;

/**
 * Part of the API stand-in: sign-in, MPIN, profile, password, approval, config (Config/app, Config/brand, Config/support),
 * notifications, Diag/log and /api/healthz. The retailer itself is ApiStandIn.shop; what the shop has beyond it is kept here.
 * Every OTP sent is {@link #otp}; a number other than the shop's signs up as a new retailer (is_new).
 */
public final class AccountRoutes {
    private final ApiStandIn s;
    private int tokens;

    /** The code every requested OTP has. */
    public String otp = "123456";
    /** Phones an OTP was requested for. */
    public final List<String> otpRequested = Collections.synchronizedList(new ArrayList<>());
    public String address = "12 Market Road, Pune";
    public String upiId = "ravi@upi";
    public String profileImage = "";
    /** The retailer's signature as sent (data URL), "" until set. */
    public String signature = "";
    public String fcmToken = "";
    public String appVersion = "";
    /** Newest first, as Retailer/notifications lists them (title, body, image, link, created_at). */
    public final List<Map<String, Object>> notifications = Collections.synchronizedList(new ArrayList<>());
    /** Config/app "settings" (all text, as the app reads them). */
    public final Map<String, Object> settings = new LinkedHashMap<>();
    /** Config/app "force_update" / "retailer-sideload". */
    public final Map<String, Object> forceUpdate = new LinkedHashMap<>();
    /** Config/brand; its api_base is this stand-in's base, so a cached brand keeps pointing here. */
    public final Map<String, Object> brand = new LinkedHashMap<>();
    /** Config/support. */
    public final Map<String, Object> support = new LinkedHashMap<>();
    /** Every Diag/log event's form fields. */
    public final List<Map<String, String>> diagLog = Collections.synchronizedList(new ArrayList<>());
    /** healthz's "db" flag: true = green dot, false = degraded (amber). */
    public boolean dbUp = true;

    AccountRoutes(ApiStandIn s) {
        this.s = s;
        notifications.add(map("title", "EMI due today", "body", "2 customers have an EMI due today.", "image", "",
                "link", "", "created_at", "2025-01-15 10:30:00"));
        notifications.add(map("title", "Device locked", "body", "Priya Verma's phone was locked.", "image", "",
                "link", "", "created_at", "2025-01-14 18:05:00"));
        notifications.add(map("title", "Welcome", "body", "Your shop account is active.", "image", "",
                "link", "https://example.com/help", "created_at", "2025-01-10 09:00:00"));
        settings.putAll(map("support_number", "9876500001", "app_self_register", "1", "enroll_method_direct", "1",
                "enroll_method_pc", "1", "enroll_method_qr2", "1", "enroll_method_self", "0", "enroll_method_self_owner", "0",
                "enroll_method_running", "0", "enroll_method_running_frp", "0", "cibil_enabled", "1",
                "manual_pay_enabled", "0", "manual_pay_whatsapp", "", "manual_pay_upi", "", "manual_pay_qr", "",
                "online_pay_enabled", "1", "myapi_pay_enabled", "0"));
        forceUpdate.putAll(map("min_app_version", 0, "latest_app_version", 0, "update_message", "", "update_url", ""));
        brand.putAll(map("name", "Demo Finance", "color", "#1E66F5", "support", "9876500001, 9876500002",
                "api_base", s.baseUrl(), "admin_id", 1));
        support.putAll(map("name", "Demo Finance Support", "timing", "Mon-Sat, 10 AM - 7 PM",
                "phones", List.of(map("number", "9876500001", "whatsapp", true), map("number", "9876500002", "whatsapp", false)),
                "email", "support@shop.example", "website", "example.com"));

        s.on("healthz", r -> ok(map("status", "ok", "db", dbUp)));
        s.on("Retailer/loginRetailer", this::login);
        s.on("Auth/retailer/request-otp", this::requestOtp);
        s.on("Auth/retailer/verify-otp", this::verifyOtp);
        s.on("Auth/retailer/google", this::google);
        s.on("Retailer/getProfile", r -> s.authorized(r) ? profile("Profile") : unauthorized());
        s.on("Retailer/setMpin", r -> {
            if (!s.authorized(r)) return unauthorized();
            s.shop.mpin = r.param("mpin");
            return code(200, "MPIN set");
        });
        s.on("Retailer/resetMpin", r -> {
            if (r.intParam("shop_id") != s.shop.shopId || !s.shop.password.equals(r.param("password")))
                return code(406, "Wrong password");
            s.shop.mpin = r.param("mpin");
            return code(200, "MPIN reset");
        });
        s.on("Retailer/clearMpin", r -> {
            if (!s.authorized(r)) return unauthorized();
            s.shop.mpin = "";
            return code(200, "MPIN cleared");
        });
        s.on("Retailer/set-password", r -> {
            if (!s.authorized(r)) return unauthorized();
            s.shop.password = r.param("password");
            return code(200, "Password saved");
        });
        s.on("Retailer/changePassword", r -> {
            if (r.intParam("shop_id") != s.shop.shopId || !s.shop.password.equals(r.param("password")))
                return code(406, "Old password is wrong");
            s.shop.password = r.param("newpassword");
            return code(200, "Password changed");
        });
        s.on("Retailer/updateProfile", this::updateProfile);
        s.on("Retailer/updateProfilePhoto", r -> {
            if (!s.authorized(r)) return unauthorized();
            profileImage = "uploads/retailer/" + s.shop.shopId + "-" + (++tokens) + ".jpg";
            return ok(map("code", 200, "message", "Photo updated", "profile_image", profileImage));
        });
        s.on("Retailer/setRetailerSignature", r -> {
            if (!s.authorized(r)) return unauthorized();
            signature = r.param("signature");
            return code(200, "Signature saved");
        });
        s.on("Retailer/approvalStatus", r -> {
            if (r.intParam("id") != s.shop.shopId || !s.shop.loginToken.equals(r.param("login_token"))) return unauthorized();
            boolean approved = "approved".equals(s.shop.approvalStatus);
            return ok(map("code", 200, "key", List.of(map("is_active", approved ? "1" : "0", "isDeleted", "0"))));
        });
        s.on("Retailer/updateRetailerData", r -> {
            if (!s.authorized(r)) return unauthorized();
            fcmToken = r.param("token");
            appVersion = r.param("app_version");
            return code(200, "Updated");
        });
        s.on("Retailer/notifications", r -> {
            if (!s.authorized(r)) return unauthorized();
            List<Map<String, Object>> page;
            synchronized (notifications) {
                page = r.intParam("page") <= 1 ? new ArrayList<>(notifications) : new ArrayList<>();
            }
            return ok(map("code", 200, "notifications", page));
        });
        s.on("Config/app", r -> ok(map("settings", settings, "force_update", map("retailer-sideload", forceUpdate))));
        s.on("Config/brand", r -> ok(brand));
        s.on("Config/support", r -> ok(support));
        s.on("Diag/log", r -> {
            diagLog.add(new LinkedHashMap<>(r.form));
            return ok(map("ok", true));
        });
    }

    /** The retailer as LoginModel reads it. */
    public Map<String, Object> retailer() {
        ApiStandIn.Shop p = s.shop;
        int sp = p.name.indexOf(' ');
        return map("id", String.valueOf(p.shopId), "first_name", sp < 0 ? p.name : p.name.substring(0, sp),
                "last_name", sp < 0 ? "" : p.name.substring(sp + 1), "shop_name", p.shopName, "mobile", p.mobile,
                "email", p.email, "login_key", String.valueOf(s.customer.availableKeys), "affilicant_id", "",
                "bypass_mail", "0", "login_token", p.loginToken, "mpin", p.mpin, "show_release", "0",
                "profile_image", profileImage);
    }

    /** A new session: the old token stops working (the app then answers 401 "signed in elsewhere"). */
    private String newToken() {
        s.shop.loginToken = "token-" + (++tokens);
        return s.shop.loginToken;
    }

    private ApiStandIn.Reply login(ApiStandIn.Req r) {
        if (!s.shop.mobile.equals(r.param("mobile")) || !s.shop.password.equals(r.param("password")))
            return code(406, "Invalid mobile number or password");
        newToken();
        return ok(map("code", 200, "message", "Login successful", "login_model_list", List.of(retailer())));
    }

    private ApiStandIn.Reply requestOtp(ApiStandIn.Req r) {
        String phone = r.param("phone");
        if (phone == null || phone.length() != 10) return ok(map("ok", false, "code", 406, "message", "Enter a valid mobile number"));
        otpRequested.add(phone);
        return ok(map("ok", true, "code", 200, "message", "OTP sent", "ttl", 60, "is_new", !s.shop.mobile.equals(phone)));
    }

    private ApiStandIn.Reply verifyOtp(ApiStandIn.Req r) {
        String phone = r.param("phone");
        if (!otpRequested.contains(phone) || !otp.equals(r.param("otp")))
            return ok(map("ok", false, "code", 406, "message", "Wrong or expired OTP"));
        return signedIn(phone, r.param("name"));
    }

    private ApiStandIn.Reply google(ApiStandIn.Req r) {
        String idToken = r.param("idToken");
        if (idToken == null || idToken.isEmpty()) return ok(map("ok", false, "code", 406, "message", "Google sign-in failed"));
        return signedIn(s.shop.mobile, null);
    }

    /** The shop's own number signs the shop in; any other number becomes a new retailer, as registration makes one. */
    private ApiStandIn.Reply signedIn(String phone, String name) {
        if (s.shop.mobile.equals(phone)) {
            String token = newToken();
            return ok(map("ok", true, "code", 200, "is_new", false, "retailer", retailer(), "token", token));
        }
        s.register.newShop(phone, "", name == null ? "" : name, "", "", "new-" + phone);
        return ok(map("ok", true, "code", 200, "is_new", true, "retailer", retailer(), "token", "new-" + phone));
    }

    private ApiStandIn.Reply profile(String message) {
        Map<String, Object> r = retailer();
        return ok(map("code", 200, "message", message, "profile_data", List.of(map("first_name", r.get("first_name"),
                "last_name", r.get("last_name"), "shop_name", s.shop.shopName, "email", s.shop.email,
                "mobile", s.shop.mobile, "address", address, "upi_id", upiId))));
    }

    /** A field left out of the form (null in the app) keeps its value. */
    private ApiStandIn.Reply updateProfile(ApiStandIn.Req r) {
        if (!s.authorized(r)) return unauthorized();
        if (r.param("shop_name") != null) s.shop.shopName = r.param("shop_name");
        if (r.param("retailer_name") != null) s.shop.name = r.param("retailer_name").trim();
        if (r.param("email") != null) s.shop.email = r.param("email");
        if (r.param("address") != null) address = r.param("address");
        if (r.param("upi_id") != null) upiId = r.param("upi_id");
        return profile("Profile updated");
    }
}
