/*
 * Enum singleton holding the Retrofit service; init must run before getService, which returns null
 * until then.
 */
package com.belretra.base.net;

import android.content.Context;

import com.belretra.base.net.request.CheckRequest;

import io.reactivex.Observable;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The SDK's one Retrofit client: JSON request bodies, plain-text answers, RxJava 2 calls.
 */
public enum RetrofitManager {
    INSTANCE;

    private Service service;

    public interface Service {
        @POST
        Observable<String> checkLicense(@Url String url, @Body CheckRequest request);
    }

    public void init(Context context, String baseUrl) {
        // A missing trailing slash is added because Retrofit rejects base URLs without one.
        // Scalars comes before Gson so String answers are read as raw text, while Gson writes the
        // request body.
        service = new Retrofit.Builder()
                .baseUrl(baseUrl.endsWith("/") ? baseUrl : baseUrl + "/")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(Service.class);
    }

    public Service getService() {
        return service;
    }
}
