/*
 * Starts image downloads for views and keeps every URL requested, in first-request order and
 * without duplicates. loadImage records the URL under a lock on the set. It then fetches and
 * decodes on the shared thread pool and passes a decoded bitmap back to the main thread through
 * the handler, where the view is updated. getAssetUrls reads the same set under the same lock.
 */
package com.optimizely.Assets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.optimizely.Optimizely;
import com.optimizely.utils.OptimizelyThreadPoolExecutor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the images that visual changes name, with the client it is given, and remembers their URLs.
 */
public class OptimizelyAssets {
    @NonNull
    private final Optimizely optimizely;
    @NonNull
    private final OkHttpClient httpClient;
    @NonNull
    private final Set<String> urls = new LinkedHashSet<>();
    @NonNull
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public OptimizelyAssets(@NonNull Optimizely optimizely, @NonNull OkHttpClient httpClient) {
        this.optimizely = optimizely;
        this.httpClient = httpClient;
    }

    /**
     * Downloads an image off the main thread and shows it in the view.
     */
    public void loadImage(@NonNull final String url, @NonNull final ImageView imageView) {
        // The URL is recorded when the load starts, before the download, so it is listed even when
        // the download later fails.
        synchronized (urls) {
            urls.add(url);
        }
        OptimizelyThreadPoolExecutor.instance().execute(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes the response body once decoding is done.
                try (ResponseBody body = httpClient.newCall(new Request.Builder().url(url).build()).execute().body()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(body.byteStream());
                    // decodeStream gives null for data it cannot decode; the view is then left as
                    // it was and nothing is logged.
                    if (bitmap != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (IOException e) {
                    optimizely.verboseLog(true, "OptimizelyAssets", "Could not load %s: %s", url, e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * @return the URLs of the images loaded so far
     */
    @NonNull
    public List<String> getAssetUrls() {
        synchronized (urls) {
            // A copy is returned, so callers can iterate while other loads keep adding URLs.
            return new ArrayList<>(urls);
        }
    }
}
