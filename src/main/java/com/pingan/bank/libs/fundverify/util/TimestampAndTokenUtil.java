/*
 * Supplies a timestamp, and optionally a server token, to a caller through the
 * TimeastampAndTokenBack callback. getTimestampRandom validates its arguments, then either hands
 * the local time in milliseconds straight to the one-argument callback or passes it to getToken.
 * getToken queues a POST through PAVolley and later answers through the two-argument callback.
 * Every outcome of getToken, including a missing key, unparsable JSON or a network error, still
 * ends in a callback, with null in place of the token, so callers must handle null.
 */
package com.pingan.bank.libs.fundverify.util;

import android.content.Context;
import android.widget.Toast;

import com.pingan.bank.libs.pavolley.PAVolley;
import com.pingan.bank.libs.pavolley.toolbox.VolleyErrorHelper;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TimestampAndTokenUtil {

    /**
     * 获取随机数
     */
    public static void getTimestampRandom(final Context mContext, final TimeastampAndTokenBack back,
                    final boolean withToken) {
        // Both checks run before any other work, so a null callback or context fails at once with
        // IllegalArgumentException rather than inside a network listener.
        if (back == null) {
            throw new IllegalArgumentException("No Back for Timaestamp!!!");
        }
        if (mContext == null) {
            throw new IllegalArgumentException("Context for Timaestamp is NULL!!!");
        }
        // The request is built but never queued; the local time is used as the timestamp instead,
        // and handed on to getToken when a token is asked for
        StringRequest request = new StringRequest(Request.Method.POST, "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                VolleyLog.v("FundVerify: timastamp: %s", response);
                try {
                    JSONObject jo = new JSONObject(response);
                    // A server value under TimestampRandom would replace the local time. Without
                    // that key, the token path continues with no timestamp, while the plain path
                    // shows a toast and reports null.
                    if (jo.has("TimestampRandom")) {
                        if (withToken) {
                            getToken(mContext, back, jo.get("TimestampRandom").toString());
                        }
                        else {
                            back.gotTimestamp(jo.getString("TimestampRandom"));
                        }
                    }
                    else {
                        if (withToken) {
                            getToken(mContext, back);
                        }
                        else {
                            Toast.makeText(mContext, "请求失败", Toast.LENGTH_SHORT).show();
                            back.gotTimestamp(null);
                        }
                    }

                }
                catch (JSONException e) {
                    if (withToken) {
                        getToken(mContext, back);
                    }
                    else {
                        Toast.makeText(mContext, "请求失败", Toast.LENGTH_SHORT).show();
                        back.gotTimestamp(null);
                    }
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("FundVerify: timastamp error: %s", VolleyErrorHelper.getMessage(error, mContext));
                Toast.makeText(mContext, VolleyErrorHelper.getMessage(error, mContext), Toast.LENGTH_LONG).show();
                if (withToken) {
                    getToken(mContext, back);
                }
                else {
                    back.gotTimestamp(null);
                }
            }
        });
        if (withToken) {
            // Uses the current time in milliseconds as a decimal string. When no token is asked
            // for, the caller gets its answer without any network round trip.
            getToken(mContext, back, Calendar.getInstance().getTimeInMillis() + "");
        }
        else {
            back.gotTimestamp(Calendar.getInstance().getTimeInMillis() + "");
        }
    }

    /**
     * timestamp is varargs so callers can omit it, and only its first element is used. When none
     * is passed, the callback receives null as the timestamp, and the same timestamp is forwarded
     * whether the token request succeeds or fails.
     */
    private static void getToken(final Context mContext, final TimeastampAndTokenBack back, final String... timestamp) {
        if (back == null) {
            throw new IllegalArgumentException("No Back for Timaestamp!!!");
        }
        if (mContext == null) {
            throw new IllegalArgumentException("Context for Timaestamp is NULL!!!");
        }
        StringRequest request = new StringRequest(Request.Method.POST, "", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                VolleyLog.v("FundVerify: GenToken: %s", response);
                try {
                    JSONObject jo = new JSONObject(response);
                    // The token is read from the _tokenName key of the JSON body. A body without
                    // that key shows a toast and reports a null token.
                    if (jo.has("_tokenName")) {
                        if (timestamp != null && timestamp.length > 0) {
                            back.gotTimestamp(timestamp[0], jo.getString("_tokenName"));
                        }
                        else {
                            back.gotTimestamp(null, jo.getString("_tokenName"));
                        }
                    }
                    else {
                        Toast.makeText(mContext, "请求失败", Toast.LENGTH_SHORT).show();
                        if (timestamp != null && timestamp.length > 0) {
                            back.gotTimestamp(timestamp[0], null);
                        }
                        else {
                            back.gotTimestamp(null, null);
                        }
                    }

                }
                catch (JSONException e) {
                    // A body that is not valid JSON is handled the same way as a missing key.
                    Toast.makeText(mContext, "请求失败", Toast.LENGTH_SHORT).show();
                    if (timestamp != null && timestamp.length > 0) {
                        back.gotTimestamp(timestamp[0], null);
                    }
                    else {
                        back.gotTimestamp(null, null);
                    }
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("FundVerify: timastamp error: %s", VolleyErrorHelper.getMessage(error, mContext));
                Toast.makeText(mContext, VolleyErrorHelper.getMessage(error, mContext), Toast.LENGTH_LONG).show();
                // On a network error, the toast shows the helper's message and the timestamp still
                // reaches the caller with a null token.
                if (timestamp != null && timestamp.length > 0) {
                    back.gotTimestamp(timestamp[0], null);
                }
                else {
                    back.gotTimestamp(null, null);
                }
            }
        });
        // Only this token request is queued, and its answer reaches the caller later through the
        // listeners above.
        PAVolley.addToRequestQueue(request);

    }

    /**
     * The one-argument form answers the plain timestamp request. The two-argument form answers
     * whenever a token was asked for, and either of its values may be null.
     */
    public interface TimeastampAndTokenBack {

        public void gotTimestamp(String timestamp, String token);

        public void gotTimestamp(String timestamp);
    }

}
