/*
 * Stores each metric as a row of the metrics table holding its name and value. It sends the rows
 * through the row sender on the SDK's shared thread pool, either right away or under the backoff
 * rule.
 */
package com.optimizely.LogAndEvent;

import android.support.annotation.NonNull;

import com.optimizely.Optimizely;
import com.optimizely.utils.OptimizelyThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records the SDK's time-series metrics (starts, failures, errors, data file wait) and sends them
 * to the log host's /metric.
 */
public class OptimizelyTimeSeriesEventsManager extends OptimizelyRowSender {

    /**
     * The metrics that the SDK records.
     */
    public enum OptimizelyTimeSeriesMetric {
        ERROR_OCCURRED, NO_RUNNING_EXP, START_FAILED, START_SUCCESS, WAIT_FOR_DATA_FILE
    }

    public OptimizelyTimeSeriesEventsManager(@NonNull Optimizely optimizely, @NonNull OptimizelyDataStore dataStore) {
        super(optimizely, dataStore, OptimizelyThreadPoolExecutor.instance(), OptimizelyDataStore.METRICS_TABLE, "metric");
    }

    public void trackEventWithMetric(@NonNull OptimizelyTimeSeriesMetric metric) {
        // A single occurrence counts as value 1.
        trackEventWithMetric(metric, 1);
    }

    public void trackEventWithMetric(@NonNull OptimizelyTimeSeriesMetric metric, long value) {
        try {
            // The enum constant's name is the metric string, such as START_SUCCESS.
            store(new JSONObject().put("metric", metric.name()).put("value", value));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void flushEvents() {
        flush(false);
    }

    public void flushEventsWithExponentialBackoff() {
        // Skips the send unless the failure counter allows it, so repeated calls after failures
        // send less and less often.
        flush(true);
    }
}
