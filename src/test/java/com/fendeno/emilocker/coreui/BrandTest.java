/*
 * Drives Brand's fetch-and-cache cycle with a loopback HTTP server that answers the brand config
 * request. A JSON reply must be cached and then read back through Brand's getters. A non-JSON
 * reply must leave those getters on their defaults. The cache key is emptied before each test, and
 * the server is stopped after it.
 */
package com.fendeno.emilocker.coreui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrandTest {
	private HttpServer server;
	/**
	 * Written on the server's handler thread and read by the test thread, hence volatile.
	 */
	private volatile String query;
	/**
	 * Released after the first response body has been written.
	 */
	private final CountDownLatch answered = new CountDownLatch(1);

	/**
	 * Binds to a free loopback port and serves body with the given status at the brand config
	 * path. Returns the base URL that the path is resolved against.
	 */
	private String serve(int status, String body) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/v2/Config/brand", ex -> {
			query = ex.getRequestURI().getQuery();
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(status, b.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
			// Counted down only after the response stream has closed, so a waiter knows the reply
			// was fully sent.
			answered.countDown();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v2/";
	}

	@Before
	public void noBrandCached() {
		app.prefs.PrefStore.writeString(app.prefs.PrefStore.getPrefs(RuntimeEnvironment.getApplication()), Brand.CACHE_KEY, "");
	}

	@After
	public void stop() {
		if (server != null)
			server.stop(0);
	}

	@Test
	public void fetchedBrandIsCachedAndRead() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		assertFalse(Brand.has(ctx));
		// With nothing cached, adminId falls back to 1 and color to the caller's default, here -5.
		assertEquals(1, Brand.adminId(ctx));
		assertEquals(-5, Brand.color(ctx, -5));

		String base = serve(200, "{\"name\":\"Acme Phones\",\"color\":\"#FF5722\","
				+ "\"support\":\"9876543210, 9123456789\",\"admin_id\":7}");
		// The fetch runs off the calling thread, and the loop polls has for up to ten seconds.
		Brand.fetchAsync(ctx, "7", base);
		long end = System.currentTimeMillis() + 10000;
		while (!Brand.has(ctx) && System.currentTimeMillis() < end)
			Thread.sleep(20);

		assertEquals("admin_id=7", query);
		assertTrue(Brand.has(ctx));
		assertEquals("Acme Phones", Brand.name(ctx, "x"));
		// "#FF5722" is read as an opaque colour, 0xFFFF5722.
		assertEquals(0xFFFF5722, Brand.color(ctx, 0));
		assertEquals(7, Brand.adminId(ctx));
		// The support field is kept as the raw comma-separated string.
		assertEquals("9876543210, 9123456789", Brand.support(ctx));
		// The reply has no API base, so the caller's default is returned.
		assertEquals("https://default/api/v2/", Brand.apiBase(ctx, "https://default/api/v2/"));
	}

	@Test
	public void failedOrUnreadableReplyLeavesNoBrand() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Brand.fetchAsync(ctx, "1", serve(200, "<html>not json</html>"));
		assertTrue(answered.await(10, TimeUnit.SECONDS));
		// The latch only shows the reply was sent; the extra pause gives parsing time to finish or
		// fail before the check.
		Thread.sleep(300);
		assertFalse(Brand.has(ctx));
		assertEquals("Vendor", Brand.name(ctx, "Vendor"));
		// With no brand cached, support reads as an empty string.
		assertEquals("", Brand.support(ctx));
	}
}
