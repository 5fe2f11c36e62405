/*
 * Builds and hands out one shared Retrofit setup for the server API, with a lazily created
 * singleton whose static state is rebuilt when the base URL changes. Each request passes through
 * three interceptors in the order they are added. The first stamps app identity headers. The
 * second is a logger switched off. The third reads small response bodies to spot unauthorized
 * replies and asks the session guard to check the session. setBaseUrl clears the cached objects,
 * so the next getInstance or getApi rebuilds them against the new URL.
 */
package com.fendeno.emilocker.retailer.data.api;

import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.prefs.SessionExpiryGuard;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Retrofit_Client {
    /**
     * Starts as the default API URL and changes only through setBaseUrl; the constructor reads it
     * when it builds Retrofit.
     */
    private static String url = Connection.URL;
    private static Retrofit_Client retrofit_client;
    private static Retrofit retrofit;
    private static Gson gson;

    /**
     * Writes the static gson and retrofit fields, so each new instance replaces the shared
     * Retrofit for all holders.
     */
    private Retrofit_Client() {

        gson = new GsonBuilder()
                .setLenient()
                .create();

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Level NONE means this interceptor logs nothing.
        logging.setLevel(HttpLoggingInterceptor.Level.NONE);

        // Small responses reporting an unauthorized retailer trigger a session check
        Interceptor sessionInterceptor = chain -> {
            Request req = chain.request();
            okhttp3.Response res = chain.proceed(req);
            try {
                ResponseBody body = res.body();
                // Only bodies with a known length under 64 KiB are inspected; an unknown length
                // (-1) or a larger body passes through untouched.
                if (body != null && body.contentLength() >= 0 && body.contentLength() < 65536) {
                    MediaType contentType = body.contentType();
                    // string() consumes the body, so the response is rebuilt below with the same
                    // text and content type for later readers.
                    String bodyStr = body.string();
                    // Plain substring matching: a body such as {"code":401,...} or one holding
                    // "Unauthorized retailer" schedules the session check.
                    if (bodyStr != null && (bodyStr.contains("\"code\":401") || bodyStr.contains("Unauthorized retailer"))) {
                        SessionExpiryGuard.scheduleSessionCheck();
                    }
                    res = res.newBuilder()
                        .body(okhttp3.ResponseBody.create(contentType, bodyStr == null ? "" : bodyStr))
                        .build();
                }
            } catch (Throwable t) {
                // Return the original response instead of crashing if body reading fails
            }
            return res;
        };

        Interceptor versionInterceptor = chain -> {
            Request newReq = chain.request().newBuilder()
                .header("X-App-Version", String.valueOf(471))
                .header("X-App-Package", "com.vendor.retailer")
                .header("X-App-Flavor", "vendor")
                .header("X-App-Platform", "android")
                .build();
            return chain.proceed(newReq);
        };

        // Application interceptors run in the order added, so the identity headers are set before
        // logging and the session check see the call.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(versionInterceptor)
                .addInterceptor(logging)
                .addInterceptor(sessionInterceptor)
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .client(httpClient)
                .build();

    }

    /**
     * Synchronized lazy creation; after setBaseUrl cleared it, the next call builds a fresh
     * instance with the new URL.
     */
    public static synchronized Retrofit_Client getInstance() {
        if (retrofit_client == null) {
            retrofit_client = new Retrofit_Client();
        }
        return retrofit_client;
    }

    // Override the base URL at runtime
    public static synchronized void setBaseUrl(String newUrl) {
        // Null or blank input is ignored and keeps the current URL.
        if (newUrl == null || newUrl.trim().isEmpty()) return;
        url = newUrl.trim();
        retrofit = null;
        retrofit_client = null; // force re-init with new base URL
    }

    /** The base set by setBaseUrl (the brand's api base or the app's own override), else def. */
    public static synchronized String baseUrl(String def) {
        return url.equals(Connection.URL) ? def : url;
    }

    /**
     * If setBaseUrl cleared retrofit, the singleton is rebuilt first; each call then makes a new
     * API proxy from the shared Retrofit.
     */
    public Api getApi() {
        if (retrofit == null) {
            retrofit_client = null;
            getInstance();
        }
        return retrofit.create(Api.class);
    }
}
