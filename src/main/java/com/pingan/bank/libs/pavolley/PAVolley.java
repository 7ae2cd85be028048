package com.pingan.bank.libs.pavolley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One Volley queue for the SDK's screens, sending the SDK's user agent and keeping the bank
 * session cookie between requests.
 */
public class PAVolley {
    private static RequestQueue requestQueue;
    private static CookieManager cookieManager;
    private static String userAgent;

    public static synchronized void init(Context context, final String agent, boolean debug) {
        VolleyLog.DEBUG = debug;
        userAgent = agent;
        if (cookieManager == null) {
            cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
            CookieHandler.setDefault(cookieManager);
        }
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack() {
                @Override
                protected HttpURLConnection createConnection(URL url) throws IOException {
                    HttpURLConnection connection = super.createConnection(url);
                    connection.setRequestProperty("User-Agent", userAgent);
                    return connection;
                }
            });
        }
    }

    public static <T> void addToRequestQueue(Request<T> request) {
        if (requestQueue == null) {
            throw new IllegalStateException("PAVolley is not initialised");
        }
        requestQueue.add(request);
    }

    /**
     * A null tag cancels every pending request.
     */
    public static void cancelPendingRequests(final Object tag) {
        if (requestQueue == null) {
            return;
        }
        if (tag == null) {
            requestQueue.cancelAll(request -> true);
        } else {
            requestQueue.cancelAll(tag);
        }
    }

    /**
     * Copies the session cookies into the WebView cookie store, so pages see the same session.
     */
    public static void syncCookies(Context context) {
        if (cookieManager == null) {
            return;
        }
        android.webkit.CookieManager web = android.webkit.CookieManager.getInstance();
        for (java.net.URI uri : cookieManager.getCookieStore().getURIs()) {
            for (HttpCookie cookie : cookieManager.getCookieStore().get(uri)) {
                web.setCookie(uri.toString(), cookie.toString());
            }
        }
        web.flush();
    }

    public static void clearCookies(Context context) {
        if (cookieManager != null) {
            cookieManager.getCookieStore().removeAll();
        }
        android.webkit.CookieManager.getInstance().removeAllCookies(null);
    }
}
