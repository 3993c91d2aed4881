package com.optimizely.Network;

import android.util.Log;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Logs each request of the HTTP client and its response code, whether or not verbose logging is on.
 */
public class LoggingInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The line is logged after the response arrives, so a request that throws is not logged.
        Response response = chain.proceed(request);
        // The full URL, query included, is logged; for log and metric rows, that includes the
        // row's fields.
        Log.d("Optimizely Logging", String.format("[LoggingInterceptor] %s %s -> %d", request.method(),
                request.urlString(), response.code()));
        return response;
    }
}
