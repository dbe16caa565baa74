/*
 * Runs synchronous HTTP GET requests through one shared OkHttp client and returns the body as a
 * stream. A caller chains build(), url() and optional header calls, then calls execute(). url()
 * must come first, because it creates the request builder that the header methods and execute()
 * use. Cookies are kept in memory per host and shared by every request through the single client.
 * cancel() stops the call from the latest execute() on the same instance.
 */
package com.fenlalio.waifu2x.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtil {
    /**
     * Created on the first getOkHttpClient() call, then reused, so every instance shares its
     * cookies and connection pool.
     */
    private static OkHttpClient client;
    private Call call;
    private Request.Builder request;

    public static OkHttpClient getOkHttpClient() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .cookieJar(new MemoryCookieJarImpl())
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .retryOnConnectionFailure(true)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    /**
     * Keyed by host only, so cookies from any path or port of a host are sent back to all requests
     * to that host.
     */
    static class MemoryCookieJarImpl implements CookieJar {
        private final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

        @Override public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            // Each save replaces the host's whole list rather than merging, so cookies not
            // repeated in a later response are dropped.
            cookieStore.put(url.host(), cookies);
        }

        @Override public List<Cookie> loadForRequest(HttpUrl url) {
            // An unknown host gets a fresh empty list, so OkHttp never receives null.
            return cookieStore.get(url.host()) == null ? new ArrayList<Cookie>() : cookieStore.get(url.host());

        }
    }

    OkHttpUtil() {
    }

    public static OkHttpUtil build() {
        return new OkHttpUtil();
    }

    // @formatter:off
    public OkHttpUtil url(String url) { this.request = new Request.Builder().url(url); return this; };
    /**
     * header() replaces any earlier value with the same name, while headers() replaces the whole
     * header set.
     */
    public OkHttpUtil header(String name, String value) { this.request.header(name, value); return this; };
    public OkHttpUtil headers(Headers headers) { this.request.headers(headers); return this; };
    // @formatter:on

    public InputStream execute() throws IOException {
        this.call = getOkHttpClient().newCall(request.build());
        Response response = call.execute();
        // An error status is thrown as IOException, so an error page is never taken for the data.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("ResponseCode: " + response.code());
        }
        // The stream keeps the response open, so the caller must close it.
        return response.body().byteStream();
    }

    /**
     * Does nothing before execute() has created a call.
     */
    public void cancel() {
        if (call != null)
            call.cancel();
    }
}
