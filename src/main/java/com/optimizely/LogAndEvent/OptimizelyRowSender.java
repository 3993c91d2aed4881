/*
 * Buffers JSON rows in one data store table. When flushed, it reads them back on the database
 * thread and sends them one GET each on the executor, deleting only the rows answered with 2xx.
 * The sending flag allows one send at a time; a flush that finds a send running drops its batch,
 * and the rows wait for a later flush. A failure counter, guarded by this object's monitor, thins
 * out backoff flushes after failures and is reset by any successful response.
 */
package com.optimizely.LogAndEvent;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.optimizely.Build;
import com.optimizely.Optimizely;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores rows in one table of the data store and sends them to the log host as the events manager
 * sends events: one GET a row with its fields as the query, deleted after a 2xx answer, with the
 * same backoff rule.
 */
public class OptimizelyRowSender {
    private static final String kLogHost = "log.optimizely.com";
    private static final int maxExponentialBackoffs = 64;

    @NonNull
    protected final Optimizely optimizely;
    @NonNull
    private final OptimizelyDataStore dataStore;
    @NonNull
    private final ThreadPoolExecutor executor;
    @NonNull
    private final String table;
    @NonNull
    private final String path;
    @NonNull
    private final AtomicBoolean sending = new AtomicBoolean();
    /**
     * Counts backoff flushes since the last success, capped at 64; it is read and raised on the
     * database thread and reset on the executor thread.
     */
    private int exponentialBackoffCallsInFailedState;

    OptimizelyRowSender(@NonNull Optimizely optimizely, @NonNull OptimizelyDataStore dataStore,
                        @NonNull ThreadPoolExecutor executor, @NonNull String table, @NonNull String path) {
        this.optimizely = optimizely;
        this.dataStore = dataStore;
        this.executor = executor;
        this.table = table;
        this.path = path;
    }

    /**
     * Stores a row with the project, platform, SDK version and time added.
     */
    protected void store(@NonNull JSONObject row) {
        // These keys overwrite any keys of the same name that the caller put.
        try {
            row.put("project_id", optimizely.getProjectId());
            row.put("platform", Build.platform);
            row.put("sdk_version", Build.sdkVersion());
            row.put("time", Long.toString(System.currentTimeMillis() / 1000));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // Queued on the database thread; the method returns without waiting for the insert.
        dataStore.store(table, row.toString());
    }

    /**
     * Sends the stored rows in the background, unless a send is already running.
     *
     * @param withBackoff true to skip the calls that the backoff rule skips after failures
     */
    protected void flush(final boolean withBackoff) {
        dataStore.getPending(table).then(new Result.Handler<ArrayList<Pair<Long, String>>>() {
            @Override
            public void onResolve(boolean success, @Nullable final ArrayList<Pair<Long, String>> rows) {
                if (!success || rows == null || rows.isEmpty()) {
                    return;
                }
                boolean isZeroOrPowerOf2;
                synchronized (OptimizelyRowSender.this) {
                    int calls = exponentialBackoffCallsInFailedState;
                    // Sends on counter values 0, 2, 4, 8, 16, 32 and 64. With steady failures,
                    // backoff flushes 1, 3, 5, 9, 17, 33 and 65 send, and after that every flush
                    // sends, because the counter stays at 64.
                    isZeroOrPowerOf2 = calls != 1 && (calls & (calls - 1)) == 0;
                    if (withBackoff) {
                        exponentialBackoffCallsInFailedState = Math.min(calls + 1, maxExponentialBackoffs);
                    }
                }
                // A flush with withBackoff false sends whatever the counter is and leaves the
                // counter unchanged.
                if ((!withBackoff || isZeroOrPowerOf2) && sending.compareAndSet(false, true)) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            send(rows);
                        }
                    });
                }
            }
        });
    }

    private void send(@NonNull List<Pair<Long, String>> rows) {
        List<Long> sent = new ArrayList<>();
        for (Pair<Long, String> row : rows) {
            Uri.Builder builder = new Uri.Builder().scheme("https")
                    .authority(optimizely.getProjectId() + "." + kLogHost).appendPath(path);
            OptimizelyEventsManager.buildNameValuePairsFromJson(row.second, builder);
            try {
                Response response = optimizely.getHttpClient()
                        .newCall(new Request.Builder().url(builder.build().toString()).build()).execute();
                // Closes the body whatever the code, because only the status is used.
                response.body().close();
                if (response.isSuccessful()) {
                    sent.add(row.first);
                    synchronized (this) {
                        exponentialBackoffCallsInFailedState = 0;
                    }
                }
            } catch (IOException e) {
                optimizely.verboseLog(true, path, "Could not send: %s", e.getLocalizedMessage());
            }
        }
        // Waits for the delete to finish before clearing sending, so any batch read while these
        // rows still existed finds a send running and is dropped instead of sending them again.
        dataStore.delete(table, sent).getSuccess();
        sending.set(false);
    }
}
