/*
 * Stand-in for OkGo (an HTTP client not served by any registry): only the file download the app
 * uses, done for real over OkHttp.
 */
package com.lzy.okgo;

import com.lzy.okgo.request.base.Request;

public class OkGo {

    public static <T> Request<T, Request> get(String url) {
        return new Request<>(url);
    }
}
