package com.optimizely.Network;

import android.support.annotation.NonNull;

import com.optimizely.Optimizely;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Logs each request of the HTTP client and its response code.
 */
public class LoggingInterceptor implements Interceptor {
    @NonNull
    private final Optimizely optimizely;

    public LoggingInterceptor(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        optimizely.verboseLog("LoggingInterceptor", "%s %s -> %d", request.method(), request.urlString(), response.code());
        return response;
    }
}
