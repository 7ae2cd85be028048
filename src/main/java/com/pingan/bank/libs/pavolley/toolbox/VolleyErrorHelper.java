package com.pingan.bank.libs.pavolley.toolbox;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/**
 * A readable message for each kind of Volley error.
 */
public class VolleyErrorHelper {

    public static String getMessage(VolleyError error, Context context) {
        if (error instanceof TimeoutError) {
            return "网络请求超时，请稍后重试";
        }
        if (error instanceof NoConnectionError) {
            return "网络连接失败，请检查网络";
        }
        if (error instanceof AuthFailureError) {
            return "身份验证失败";
        }
        if (error instanceof ServerError) {
            return "服务器错误" + (error.networkResponse != null ? "(" + error.networkResponse.statusCode + ")" : "");
        }
        if (error instanceof NetworkError) {
            return "网络错误，请稍后重试";
        }
        if (error instanceof ParseError) {
            return "数据解析错误";
        }
        return "请求失败，请稍后重试";
    }
}
