package com.optimizely.Network;

import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.annotation.NonNull;

import com.optimizely.Optimizely;
import com.optimizely.utils.OptimizelyThreadPoolExecutor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Downloads from Optimizely's servers through the SDK's HTTP client, with the SDK's network
 * timeout.
 */
public class OptimizelyDownloader {
    private static final String kDataFileUrl = "https://cdn.optimizely.com/json/%s.json";

    @NonNull
    private final Optimizely optimizely;
    @NonNull
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public OptimizelyDownloader(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    /**
     * GETs a URL in the calling thread.
     */
    @NonNull
    public Response fetch(@NonNull String url) throws IOException {
        // Cloning keeps these timeouts on this call only; the shared client's settings are
        // unchanged.
        OkHttpClient client = optimizely.getHttpClient().clone();
        // The same timeout, in milliseconds, applies to connecting and to reading.
        client.setConnectTimeout(optimizely.getNetworkTimeout(), TimeUnit.MILLISECONDS);
        client.setReadTimeout(optimizely.getNetworkTimeout(), TimeUnit.MILLISECONDS);
        return client.newCall(new Request.Builder().url(url).build()).execute();
    }

    /**
     * Permits network on the calling thread, which may be the main thread.
     *
     * @return the thread's policy, to restore after the call
     */
    @NonNull
    static StrictMode.ThreadPolicy permitNetwork() {
        StrictMode.ThreadPolicy policy = StrictMode.getThreadPolicy();
        // Builds on the current policy and only adds network, so the thread's other checks stay as
        // they were.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(policy).permitNetwork().build());
        return policy;
    }

    /**
     * Downloads the project's data file. The result is delivered in the calling thread when the
     * download runs there, else on the main thread.
     *
     * @param inCallingThread true to download in the calling thread, false on the SDK's executor
     */
    public void downloadDataFile(@NonNull final OptimizelyNetworkResult<String> result, final boolean inCallingThread) {
        // The project id fills the %s of the data file URL.
        final String url = String.format(kDataFileUrl, optimizely.getProjectId());
        Runnable download = new Runnable() {
            @Override
            public void run() {
                // Stays 0 when no answer arrived, and is then reported as status 0.
                int code = 0;
                String body = null;
                try {
                    Response response = fetch(url);
                    code = response.code();
                    body = response.body().string();
                } catch (IOException e) {
                    optimizely.verboseLog(true, "OptimizelyDownloader", "Could not download %s: %s", url,
                            e.getLocalizedMessage());
                }
                final int status = code;
                // Only a 2xx delivers a body; for example, a 404 goes to onDownloadError(404). If
                // reading the body fails after a 200, the error carries 200.
                final String dataFile = code >= 200 && code < 300 ? body : null;
                Runnable deliver = new Runnable() {
                    @Override
                    public void run() {
                        if (dataFile != null) {
                            result.onDownloadFinished(dataFile);
                        } else {
                            result.onDownloadError(status);
                        }
                    }
                };
                // When the download runs on the executor, the result is posted to the main thread.
                if (inCallingThread) {
                    deliver.run();
                } else {
                    mainHandler.post(deliver);
                }
            }
        };
        if (inCallingThread) {
            // Lets a main-thread caller use the network without a StrictMode failure. The finally
            // restores the old policy even if the download throws.
            StrictMode.ThreadPolicy policy = permitNetwork();
            try {
                download.run();
            } finally {
                StrictMode.setThreadPolicy(policy);
            }
        } else {
            // Returns at once; the result arrives later on the main thread.
            OptimizelyThreadPoolExecutor.instance().execute(download);
        }
    }
}
