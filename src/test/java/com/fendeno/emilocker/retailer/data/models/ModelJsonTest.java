/*
 * Runs a JDK HttpServer on a loopback port and points Retrofit_Client at it. The server answers
 * each path with canned JSON from bodies, so the app's own Api interface and converter parse real
 * responses into the model classes. The test fills bodies before making synchronous calls, and the
 * server's handler thread reads it. It then checks both present and absent fields: type coercion
 * to text, defaults and derived labels. @Before and @After give each test its own server.
 */
package com.fendeno.emilocker.retailer.data.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fendeno.emilocker.retailer.data.api.Api;
import com.fendeno.emilocker.retailer.data.api.Retrofit_Client;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's Retrofit/Gson path reads the served JSON names into the models.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelJsonTest {
    private HttpServer server;
    /**
     * Response body by request path. A path with no entry gets an empty JSON object.
     */
    private final Map<String, String> bodies = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port. The actual port is read back when the base URL
        // is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = bodies.get(exchange.getRequestURI().getPath());
            // "{}" for unregistered paths parses into a model with default fields instead of
            // failing the call.
            byte[] bytes = (body == null ? "{}" : body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The exact byte length is known, so it is sent as Content-Length before the body is
            // written.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The base URL ends with "/" so Retrofit resolves the Api's relative paths under it.
        Retrofit_Client.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        // Stops at once, with no grace period for open exchanges.
        server.stop(0);
    }

    @Test
    public void servedJsonFillsUserListAuthAndProfile() throws Exception {
        // The first user has every field, with its id as a number. The second has a quoted id and
        // only three fields, which drives the missing-field checks.
        bodies.put("/Retailer/allUsers", "{\"code\":200,\"message\":\"ok\",\"user\":["
                + "{\"id\":7,\"name\":\"Asha Rao\",\"imei\":\"3512\",\"is_lock\":\"1\",\"isDeleted\":0,"
                + "\"emi_amount\":1000,\"profile_img\":\"u/7.png\",\"customer_id\":\"10000042\","
                + "\"is_external\":1,\"reporting_state\":2,\"last_seen\":\"2024-05-01 10:00\"},"
                + "{\"id\":\"8\",\"name\":\"Ben\",\"is_lock\":1}]}");
        bodies.put("/Auth/retailer/request-otp", "{\"ok\":true,\"ttl\":60,\"is_new\":true,"
                + "\"retailer\":{\"id\":12,\"first_name\":\"Ravi\"},\"token\":\"tok\"}");
        bodies.put("/Retailer/getProfile", "{\"code\":200,\"profile_data\":["
                + "{\"first_name\":\"Ravi\",\"shop_name\":\"Ravi Mobiles\",\"upi_id\":\"ravi@upi\"}]}");
        Api api = Retrofit_Client.getInstance().getApi();

        // execute() runs the call on this thread and returns once the body is parsed.
        AllUserListModel list = api.allUsers(1, "", "", "", "t", "").execute().body();
        assertEquals(200, list.getCode());
        List<AllUserModel> users = list.getAllUserModels();
        AllUserModel a = users.get(0), b = users.get(1);
        // Numbers and quoted numbers both arrive as text.
        assertEquals("7", a.getId());
        assertEquals("1", a.getIsLock());
        // is_lock arrives as the string "1" for one user and the number 1 for the other, and both
        // become "1".
        assertEquals("1", b.getIsLock());
        // A numeric 0 becomes the text "0", not null.
        assertEquals("0", a.getIsDeleted());
        assertEquals("1000", a.getEmiAmount());
        assertEquals("u/7.png", a.getProfileImg());
        assertEquals("10000042", a.getCustomerId());
        // is_external 1 reads as true.
        assertTrue(a.isExternal());
        assertEquals(2, a.getReportingState());
        // The label is "Last seen " followed by the served text unchanged.
        assertEquals("Last seen 2024-05-01 10:00", a.lastSeenLabel());
        // Missing fields: null text, not external, "other" state, no last-seen label.
        assertNull(b.getIsDeleted());
        assertFalse(b.isExternal());
        // An absent reporting_state gives -1, not 0.
        assertEquals(-1, b.getReportingState());
        // With no last_seen, the label is empty rather than null.
        assertEquals("", b.lastSeenLabel());

        AuthModel auth = api.requestOtp("9000000000", 1).execute().body();
        assertTrue(auth.isOk());
        // The OTP reply has no code or message, so code falls back to 0 and message to null.
        assertEquals(0, auth.getCode());
        assertNull(auth.getMessage());
        assertEquals(60, auth.getTtl());
        assertTrue(auth.isNew());
        // The nested retailer's numeric id also comes out as text.
        assertEquals("12", auth.getRetailer().getId());
        assertEquals("Ravi", auth.getRetailer().getFirstName());
        assertEquals("tok", auth.getToken());

        ProfileModel profile = api.getProfile("9000000000", 12, "tok").execute().body();
        assertEquals(200, profile.getCode());
        assertNull(profile.getMessage());
        // profile_data is a JSON array, and the first entry holds the profile.
        ProfileDataModel d = profile.getProfileData().get(0);
        assertEquals("Ravi Mobiles", d.getShopName());
        assertEquals("ravi@upi", d.getUpiId());
        // A field the profile omits stays null.
        assertNull(d.getLastName());
    }
}
