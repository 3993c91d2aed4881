/*
 * Records goal and visitor events as JSON rows in a local data store, then sends the stored rows
 * to a logging endpoint as HTTP GET requests. Each store method asks goalsData for a goal of the
 * matching type that has at least one active experiment. It then builds an event, reports it
 * through trackGoal and the integration dispatcher, and stores its JSON. flushEvents and
 * flushEventsWithExponentialBackoff read all pending rows and hand them to EventTask, which
 * deletes only the rows the server accepted with a 2xx status. The backoff path shares the
 * eventTask field and a failure counter with EventTask, guarded by this object's lock.
 * startSession and endSession debounce session boundaries through a handler thread, but the
 * runnable they schedule stores nothing.
 */
package com.optimizely.LogAndEvent;

import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.JSON.OptimizelyGoal;
import com.optimizely.LogAndEvent.Data.OptimizelyEvent;
import com.optimizely.LogAndEvent.Data.OptimizelyRevenueEvent;
import com.optimizely.LogAndEvent.Data.OptimizelyVisitorEvent;
import com.optimizely.Optimizely;
import com.optimizely.utils.OptimizelyThreadPoolExecutor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OptimizelyEventsManager stores goal events locally and dispatches them to Optimizely.
 */

public class OptimizelyEventsManager {

    /**
     * Goal types, matched against the type of each goal in the project data.
     */
    public enum OptimizelyEventType {
        /**
         * Each constant carries the wire string that goalsData compares with a goal's type.
         */
        CustomEvent("CUSTOM_EVENT"),
        MobileTap("MOBILE_TAP"),
        MobileView("MOBILE_VIEW"),
        Revenue("REVENUE"),
        MobileSession("MOBILE_SESSION");

        private final String value;

        /**
         * Keeps the wire string that toString returns.
         */
        OptimizelyEventType(@NonNull String value) {
            this.value = value;
        }

        @Override
        @NonNull
        public String toString() {
            // Returns the wire string, not the constant name. For example, Revenue gives
            // "REVENUE", which storeRevenueGoalWithDescription also uses as its default
            // description.
            return value;
        }
    }


    // Session-related goal code is disabled.
    private static final boolean SESSION_GOALS_DISABLED = true;

    @NonNull
    private static final String OPTIMIZELY_EVENTS_MANAGER_COMPONENT = "OptimizelyEventsManager";
    private static final String kOptimizelyBackendClientProtocol = "https";
    private static final String kOptimizelyBackendClientApiHost = "log.optimizely.com";
    private static final String kOptimizelyBackendClientApiPath = "event";

    /**
     * Holds pending events as (row id, JSON string) pairs until they are deleted after a
     * successful send.
     */
    private final OptimizelyDataStore dataStore;
    private ThreadPoolExecutor threadPoolExecutor;
    /**
     * Non-null while a task started by flushEventsWithExponentialBackoff runs, which blocks a
     * second backoff flush. onPostExecute clears it.
     */
    private EventTask eventTask;
    /**
     * Counts backoff flush calls that found pending events since the last 2xx response. Read and
     * written only while holding this object's lock.
     */
    private int exponentialBackoffCallsInFailedState;
    private static final int maxExponentialBackoffs = 64; // 2^6, upper bound for the backoff counter

    @NonNull
    private final Optimizely optimizely;

    /**
     * The handler thread is a field initializer, so it already exists here. It must be started
     * before getLooper, which gives the Handler its looper. The Handler must exist before
     * startSession, because startSession removes callbacks from it.
     */
    public OptimizelyEventsManager(@NonNull Optimizely optimizely, @NonNull OptimizelyDataStore dataStore, @NonNull ThreadPoolExecutor threadPoolExecutor) {
        this.optimizely = optimizely;
        this.dataStore = dataStore;
        this.threadPoolExecutor = threadPoolExecutor;
        dispatchHandlerThread.start();
        dispatchHandler = new Handler(dispatchHandlerThread.getLooper());
        startSession();
    }

    /**
     * Check if there's a goal associated with a certain elementId and eventType.
     *
     * @return OptimizelyGoal that was associated with the given elementId/eventType pair,
     * null if no such goal exists.
     */
    @Nullable
    private OptimizelyGoal goalsData(@Nullable String elementId, @NonNull final OptimizelyEventType eventType) {
        // Experiments are looked up by id so each goal's experiment ids can be checked for
        // activity.
        final Map<String, OptimizelyExperiment> experimentsById = optimizely.getOptimizelyData().getExperimentsById();
        List<OptimizelyGoal> goals = optimizely.getOptimizelyData().getGoals();
        if (goals.isEmpty()) {
            return null;
        }
        for (OptimizelyGoal goal : goals) {
            // A goal matches when its type equals the wire string and its event is null or equals
            // elementId. With a null elementId, as the revenue path passes, only goals with a null
            // event can match.
            if (eventType.toString().equals(goal.getType()) && (goal.getEvent() == null || goal.getEvent().equals(elementId))) {
                // If we match the goal's type and event (if it exists), we should check whether the
                // associated experiment is active (there may be multiple associated experiments, in
                // which case we check if at least one of them is active).

                List<String> experimentIds = goal.getExperimentIds();
                // A matching goal with no experiment id list ends the whole search with null, even
                // if a later goal would match.
                if (experimentIds == null) {
                    return null; // absent experimentIds yields an undefined goal.
                }

                // Returns the goal at the first linked experiment that is active. Unknown ids are
                // logged and skipped, and inactive ones are logged before the loop moves on.
                for (String experimentId : experimentIds) {
                    OptimizelyExperiment experiment = experimentsById.get(experimentId);
                    if (experiment == null) {
                        optimizely.verboseLog(true, OPTIMIZELY_EVENTS_MANAGER_COMPONENT, "Received goal with non-existent experiment id %1$s", experimentId);
                        continue;
                    }

                    if (experiment.isActive()) {
                        return goal;
                    }
                    optimizely.verboseLog(OPTIMIZELY_EVENTS_MANAGER_COMPONENT, "Got %1$s goal for elementId %2$s and experiment %3$s but the experiment is not active.",
                            eventType.toString(), elementId, experiment.getExperimentId());
                }
            }
        }
        // Nothing matched with an active experiment.
        return null;
    }

    @NonNull
    public Result<Long> storeGoalDataForTouchEvent(@NonNull String elementId) {
        // In edit mode, touch events are neither tracked nor stored.
        if (Optimizely.getRunningMode() == Optimizely.OptimizelyRunningMode.EDIT) {
            return Result.FAILURE;
        }
        // Tap goals are keyed by element id plus "#tap", so element "btn" is matched against goal
        // event "btn#tap".
        OptimizelyGoal goal = goalsData(elementId + "#tap", OptimizelyEventType.MobileTap);
        // The goal id becomes the event's goal id string, so a goal without an id cannot be
        // recorded.
        if (goal != null && goal.getId() != null) {
            OptimizelyEvent event = new OptimizelyEvent(optimizely, Long.toString(goal.getId()), goal.getEvent());
            optimizely.trackGoal(OPTIMIZELY_EVENTS_MANAGER_COMPONENT, "Touch event conversion with description: %1$s", goal.getEvent());

            optimizely.getIntegrationEventsDispatcher().sendGoalTriggeredEvent(String.format("Touch Event: %s", goal.getEvent()), event.getAffectedExperimentData());

            // Returns the data store's result for saving the event JSON, which later flushes send.
            return dataStore.storeEvent(event.getJSON());
        }
        return Result.FAILURE;
    }

    @NonNull
    public Result<Long> storeGoalDataForViewEvent(String elementId) {
        if (Optimizely.getRunningMode() == Optimizely.OptimizelyRunningMode.EDIT) {
            return Result.FAILURE;
        }
        // View goals use the "#view" suffix, for example "hero#view".
        OptimizelyGoal goal = goalsData(elementId + "#view", OptimizelyEventType.MobileView);
        if (goal != null && goal.getId() != null) {
            OptimizelyEvent event = new OptimizelyEvent(optimizely, Long.toString(goal.getId()), goal.getEvent());
            optimizely.trackGoal(OPTIMIZELY_EVENTS_MANAGER_COMPONENT, "View event conversion with description: %1$s", goal.getEvent());

            optimizely.getIntegrationEventsDispatcher().sendGoalTriggeredEvent(String.format("View Event: %s", goal.getEvent()), event.getAffectedExperimentData());

            return dataStore.storeEvent(event.getJSON());
        }
        return Result.FAILURE;
    }

    @NonNull
    public Result<Long> storeGoalDataForCustomEvent(String eventTag) {
        // The lookup runs before the mode check, so in edit mode its result goes unused.
        OptimizelyGoal goal = goalsData(eventTag, OptimizelyEventType.CustomEvent);

        // Edit mode only reports the tag through trackGoal and returns FAILURE without storing
        // anything.
        if (Optimizely.getRunningMode() == Optimizely.OptimizelyRunningMode.EDIT) {
            optimizely.trackGoal(OPTIMIZELY_EVENTS_MANAGER_COMPONENT, "Custom event triggered with description %1$s", eventTag);
        } else if (goal != null && goal.getId() != null) {
            OptimizelyEvent event = new OptimizelyEvent(optimizely, Long.toString(goal.getId()), goal.getEvent());
            optimizely.trackGoal(OPTIMIZELY_EVENTS_MANAGER_COMPONENT, "Custom event conversion with description %1$s", eventTag);

            optimizely.getIntegrationEventsDispatcher().sendGoalTriggeredEvent(String.format("Custom Event: %s", goal.getEvent()), event.getAffectedExperimentData());

            return dataStore.storeEvent(event.getJSON());
        } else {
            // Reached when no goal matches or the matching goal has no id, and the method returns
            // FAILURE.
            optimizely.verboseLog(OPTIMIZELY_EVENTS_MANAGER_COMPONENT, "Warning: a custom event has been fired (%1$s) but is not attached to any experiments. In order to track this event, make sure that there is an experiment that will track it as a goal.", eventTag);
        }
        return Result.FAILURE;
    }

    @NonNull
    public Result<Long> storeRevenueGoalWithDescription(int value, String description) {
        // Edit mode reports the revenue value and stores nothing.
        if (Optimizely.getRunningMode() == Optimizely.OptimizelyRunningMode.EDIT) {
            optimizely.trackGoal(OPTIMIZELY_EVENTS_MANAGER_COMPONENT, "Revenue goal triggered with revenue $%d", value);
        } else {
            // With a null element id, only revenue goals that have no event match.
            OptimizelyGoal goal = goalsData(null, OptimizelyEventType.Revenue);
            if (goal != null && goal.getId() != null) {
                // A null description falls back to "REVENUE".
                OptimizelyEvent event = new OptimizelyRevenueEvent(optimizely, Long.toString(goal.getId()), description != null ? description : OptimizelyEventType.Revenue.toString(), value);
                optimizely.trackGoal(OPTIMIZELY_EVENTS_MANAGER_COMPONENT, "Revenue goal conversion with revenue %d", value);

                optimizely.getIntegrationEventsDispatcher().sendGoalTriggeredEvent(String.format("Revenue: %d", value), event.getAffectedExperimentData());

                return dataStore.storeEvent(event.getJSON());
            }
            optimizely.verboseLog(true, OPTIMIZELY_EVENTS_MANAGER_COMPONENT, "Warning: a revenue goal has been fired but no revenue goal was specified for this project. In order to track this event, make sure that there is an experiment that will track it as a goal.");
        }
        return Result.FAILURE;
    }

    @NonNull
    public Result<Long> storeVisitorEventForExperiment(@NonNull OptimizelyExperiment experiment) {
        OptimizelyVisitorEvent event = new OptimizelyVisitorEvent(optimizely, experiment);
        return dataStore.storeEvent(event.getJSON());
    }

    /**
     * Start of the current session and time of the last endSession, both in epoch milliseconds.
     * Both start at 0.
     */
    private long sessionStartTimestamp = 0;
    private long sessionEndTimestamp = 0;
    private static final long DEBOUNCE_THRESHOLD = 30000; // If user returns to the App within 30 seconds, don't create a new session
    @NonNull
    private final Runnable dispatchRunnable = new Runnable() {
        @Override
        public void run() {
            storeSessionEvent();
        }
    };

    @NonNull
    private final HandlerThread dispatchHandlerThread = new HandlerThread("Events Dispatch");
    @NonNull
    private final Handler dispatchHandler;
    /**
     * Called on the dispatch handler thread when the delayed runnable fires.
     */
    private void storeSessionEvent() {
        // Session goals are disabled, so nothing is stored.
    }

    /**
     * Only starts a new session when more than 30000 ms have passed since the last end. For
     * example, ending at 100000 and starting again at 120000 gives 20000, so the old start time is
     * kept. On the first call the end time is 0, so the start is always set.
     */
    public void startSession() {
        if (Optimizely.getRunningMode() != Optimizely.OptimizelyRunningMode.NORMAL) {
            return; // Don't do anything if we're in edit / other mode.
        }
        long currTime = System.currentTimeMillis();
        if (currTime - sessionEndTimestamp > DEBOUNCE_THRESHOLD) {
            sessionStartTimestamp = currTime;
        }
        // Cancels any session-end runnable that endSession posted and that has not run yet.
        dispatchHandler.removeCallbacks(dispatchRunnable);
    }

    /**
     * Records the end time and schedules the runnable 30000 ms later. A startSession in between
     * cancels it.
     */
    public void endSession() {
        if (Optimizely.getRunningMode() != Optimizely.OptimizelyRunningMode.NORMAL) {
            return; // Don't do anything if we're in edit / other mode.
        }
        sessionEndTimestamp = System.currentTimeMillis();
        dispatchHandler.postDelayed(dispatchRunnable, DEBOUNCE_THRESHOLD);
    }


    /**
     * Fetches all events in local storage and dispatches them
     * to the backend.
     */
    @NonNull
    public Result<AsyncTask> flushEvents() {


        // Resolved inside the data store callback, so the caller gets a Result that completes
        // after the pending events are read.
        final Result<AsyncTask> result = new Result<>();
        // before we flush, extract all events from local storage
        // and place in array
        dataStore.getPendingEvents().then(new Result.Handler<ArrayList<Pair<Long, String>>>() {
            @Override
            public void onResolve(boolean success, @Nullable ArrayList<Pair<Long, String>> pendingEvents) {
                // Success is reported even when nothing is pending, and in that case the task
                // value is null.
                if (success && pendingEvents != null && !pendingEvents.isEmpty()) {
                    EventTask task = new EventTask();
                    // Runs on the executor given to the constructor and does not set eventTask, so
                    // it can run alongside a backoff flush.
                    task.executeOnExecutor(threadPoolExecutor, pendingEvents.toArray(new Pair[pendingEvents.size()]));
                    result.resolve(true, task);
                } else {
                    result.resolve(true, null);
                }
            }

            @Override
            public void onCancelled() {
                // A cancelled read of pending events cancels the returned result too.
                result.cancel(true);
            }
        });
        return result;

    }

    /**
     * Fetches all events in local storage and dispatches them
     * to the backend using exponential backoff.
     */
    public void flushEventsWithExponentialBackoff() {
        // Checked before the asynchronous read, so this skips only while a backoff task is already
        // in flight.
        if (eventTask == null) {
            // before we flush, extract all events from local storage
            // and place in array
            dataStore.getPendingEvents().then(new Result.Handler<ArrayList<Pair<Long, String>>>() {
                @Override
                public void onResolve(boolean success, @Nullable ArrayList<Pair<Long, String>> pendingEvents) {
                    if (success && pendingEvents != null && pendingEvents.size() != 0) {
                        synchronized (OptimizelyEventsManager.this) {
                            // The counter value 1 is excluded by hand, because 1 & 0 is 0. So
                            // sends start when the counter is 0, 2, 4, 8, 16, 32 or 64, and the
                            // gaps between attempts double while failures continue. From 0 the
                            // calls that send are the first, third, fifth, ninth and so on.
                            boolean isZeroOrPowerOf2 = exponentialBackoffCallsInFailedState != 1 && (exponentialBackoffCallsInFailedState & (exponentialBackoffCallsInFailedState - 1)) == 0;
                            if (isZeroOrPowerOf2) {
                                eventTask = new EventTask();
                                // Uses the shared OptimizelyThreadPoolExecutor instance, not the
                                // executor passed to the constructor.
                                eventTask.executeOnExecutor(OptimizelyThreadPoolExecutor.instance(), pendingEvents.toArray(new Pair[pendingEvents.size()]));
                            }
                            // The counter rises on every call that finds pending events, whether or
                            // not a send started. It is capped at maxExponentialBackoffs, so it can
                            // never overflow. Only a 2xx response in EventTask sets it back to 0, and
                            // it waits for this block, so a reset is never overwritten by the rise.
                            exponentialBackoffCallsInFailedState = Math.min(exponentialBackoffCallsInFailedState + 1, maxExponentialBackoffs);
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends each (row id, JSON) pair in its own request on a background thread, then deletes the
     * accepted rows in one batch.
     */
    private class EventTask extends AsyncTask<Pair<Long, String>, Integer, Void> {

        @SafeVarargs
        @Override
        @Nullable
        protected final Void doInBackground(@NonNull Pair<Long, String>... events) {
            OkHttpClient httpClient = optimizely.getHttpClient();

            // Collects the row ids the server accepted, so they can be deleted after the loop.
            List<Long> eventsIdsToBeDeleted = new ArrayList<>();

            int status;

            for (Pair<Long, String> event : events) {
                try {

                    Uri.Builder builder = new Uri.Builder();
                    // The host is prefixed with the project id, so each project's events go to its
                    // own subdomain.
                    builder.scheme(kOptimizelyBackendClientProtocol)
                        .authority(optimizely.getProjectId() + "." + kOptimizelyBackendClientApiHost)
                           .appendPath(kOptimizelyBackendClientApiPath);


                    // Each top-level JSON field becomes a query parameter, plus a send timestamp.
                    buildNameValuePairsFromJson(event.second, builder);


                    String getUrl = builder.build().toString();

                    Request.Builder requestBuilder = new Request.Builder().url(getUrl);

                    Response response = httpClient.newCall(requestBuilder.build())
                        .execute();

                    // A null response counts as 400, so the event stays stored.
                    status = response != null ? response.code() : 400;

                    // Only 2xx responses mark an event for deletion. Other statuses leave it
                    // stored for a later flush. The reset takes the same lock as the backoff
                    // check, so it cannot interleave with an increment.
                    if (status >= 200 && status < 300) {
                        eventsIdsToBeDeleted.add(event.first);
                        synchronized (OptimizelyEventsManager.this) {
                            exponentialBackoffCallsInFailedState = 0;
                        }
                    }
                    else {
                        optimizely.verboseLog(true, OPTIMIZELY_EVENTS_MANAGER_COMPONENT, "Error sending log to server. Got status code %1$d", status);
                    }
                    if (response != null) {
                        // Closing the body frees the connection for the next request in the loop.
                        response.body().close();
                    }
                } catch (ParseException e) {
                    // Exceptions are caught per event, so one failure leaves that row stored and
                    // the loop goes on to the rest.
                    optimizely.verboseLog(true, OPTIMIZELY_EVENTS_MANAGER_COMPONENT, "Error parsing server response while sending event: " + e.getLocalizedMessage());
                } catch (IOException e) {
                        optimizely.verboseLog(true, OPTIMIZELY_EVENTS_MANAGER_COMPONENT,
                                "Error receiving server response while sending event. Please check your network connection: " +
                                e.getLocalizedMessage());
                }
            }

            // Deletion happens once after all sends. If it fails, the sent rows stay in storage
            // and a later flush can send them again.
            boolean success = dataStore.deleteEvents(eventsIdsToBeDeleted).getSuccess();
            if (!success) {
                optimizely.verboseLog(true,
                                              OPTIMIZELY_EVENTS_MANAGER_COMPONENT,
                                              "Error clearing events that were sent to the server"
                );
            }
            // Logs how many events were accepted, not how many were attempted.
            optimizely.verboseLog(OPTIMIZELY_EVENTS_MANAGER_COMPONENT, "Sent %d events.", eventsIdsToBeDeleted.size());
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Runs on the main thread after doInBackground and clears the field, so the next
            // backoff flush can start a task.
            eventTask = null;
        }

    }

    /**
     * Adds "tsent", the current time in whole seconds, then copies every JSON field into the
     * builder as a query parameter. For example, 1234567890 ms gives tsent "1234567". A JSON parse
     * error is swallowed, and the builder keeps only the parameters it already had.
     */
    static void buildNameValuePairsFromJson(String jsonString, @NonNull Uri.Builder builder) {
        try {
            JSONObject jsonOb = new JSONObject(jsonString);

            // add time sent
            jsonOb.put("tsent", Long.toString(System.currentTimeMillis() / 1000));

            Iterator<String> keys = jsonOb.keys();

            if (keys != null) {
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString returns the value's string form, so numbers are sent as text.
                    builder.appendQueryParameter(key, jsonOb.getString(key));
                }
            }
        }
        catch (JSONException e) {
        }
    }
}
