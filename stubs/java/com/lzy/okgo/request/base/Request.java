/*
 * Stand-in for OkGo (an HTTP client not served by any registry): a GET request whose answer is
 * downloaded on a worker thread; the callback runs on the main thread.
 */
package com.lzy.okgo.request.base;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.model.Response;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;

public class Request<T, R extends Request> {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final String url;

    public Request(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void execute(final FileCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        callback.onStart((Request) this);
        new Thread(() -> {
            try (okhttp3.Response answer = CLIENT.newCall(new okhttp3.Request.Builder().url(url).build()).execute()) {
                if (!answer.isSuccessful()) {
                    throw new IOException("HTTP " + answer.code());
                }
                // Posts one progress per read chunk; OkGo throttles progress updates to a fixed
                // refresh interval.
                File file = callback.save(answer.body(), progress -> main.post(() -> callback.downloadProgress(progress)));
                main.post(() -> callback.onSuccess(new Response<>(file, null)));
            } catch (IOException e) {
                main.post(() -> callback.onError(new Response<File>(null, e)));
            }
        }).start();
    }
}
