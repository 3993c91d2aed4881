package com.optimizely.Core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.optimizely.Audiences.OptimizelyAudiencesManager;
import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.JSON.OptimizelyGoal;
import com.optimizely.JSON.OptimizelyVariation;
import com.optimizely.LogAndEvent.OptimizelyEventsManager;
import com.optimizely.Network.OptimizelyNetworkResult;
import com.optimizely.Optimizely;
import com.optimizely.integration.IntegrationEventsDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the project's data file: its experiments (bucketed, with their states), goals, audiences
 * and plugin configs. Every downloaded file is saved under the app's files dir, and applied only
 * while shouldLoadData is true.
 */
public class OptimizelyData {
    private static final String COMPONENT = "OptimizelyData";
    private static final String kDataFileName = "OptimizelyDataFile.json";
    private static final String kVisitedEverKeyPrefix = "OptimizelyVisitedEver_";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    @NonNull
    private final Optimizely optimizely;
    @NonNull
    private final OptimizelyBucketing bucketing;
    @NonNull
    private final Gson gson = new Gson();
    /**
     * Replaced only by applyDataFile, and only after the whole file has parsed.
     */
    @NonNull
    private Map<String, OptimizelyExperiment> experimentsById = new LinkedHashMap<>();
    @NonNull
    private List<OptimizelyGoal> goals = new ArrayList<>();
    @NonNull
    private Map<String, Object> audiences = new HashMap<>();
    @Nullable
    private JSONObject pluginConfigs;
    /**
     * Copy-on-write, so readers can iterate while applyDataFile clears and refills it.
     */
    @NonNull
    private final List<OptimizelyExperiment> runningExperiments = new CopyOnWriteArrayList<>();
    /**
     * This map and the two below map experiment id to variation id. Reloading the data file clears
     * none of them.
     */
    @NonNull
    private final Map<String, String> forcedVariations = new HashMap<>();
    @NonNull
    private final Map<String, String> previewVariations = new HashMap<>();
    @NonNull
    private final Map<String, String> activatedVariations = new HashMap<>();
    @NonNull
    private final Map<String, String> customTags = new HashMap<>();
    /**
     * Guarded by synchronizing on the set itself. Holds the experiments viewed since this object
     * was made.
     */
    @NonNull
    private final Set<String> visitedThisSession = new HashSet<>();
    /**
     * Volatile because it is set and read on different threads.
     */
    private volatile boolean shouldLoadData = true;

    public OptimizelyData(@NonNull Optimizely optimizely, @NonNull OptimizelyBucketing bucketing) {
        this.optimizely = optimizely;
        this.bucketing = bucketing;
    }

    @NonNull
    public Map<String, OptimizelyExperiment> getExperimentsById() {
        return experimentsById;
    }

    @NonNull
    public List<OptimizelyGoal> getGoals() {
        return goals;
    }

    /**
     * @return audience id to a map with its "name" and "conditions" (a JSONArray)
     */
    @NonNull
    public Map<String, Object> getAudiences() {
        return audiences;
    }

    /**
     * @return plugin id to its config, from the data file's "plugins"
     */
    @Nullable
    public JSONObject getPluginConfigs() {
        return pluginConfigs;
    }

    /**
     * @return the experiments that variables, code blocks and views read, in data file order
     */
    @NonNull
    public List<OptimizelyExperiment> getRunningExperiments() {
        return runningExperiments;
    }

    public void setShouldLoadData(boolean shouldLoadData) {
        this.shouldLoadData = shouldLoadData;
    }

    /**
     * Downloads the data file and saves it; it is applied only while shouldLoadData is true. The
     * callback, if any, hears the outcome on the main thread.
     *
     * @param allowHttpOnMainThread true to download in the calling thread
     */
    public void fetchRemoteDataFile(@Nullable final OptimizelyNetworkResult<String> callback,
                                    boolean allowHttpOnMainThread) {
        optimizely.getDownloader().downloadDataFile(new OptimizelyNetworkResult<String>() {
            @Override
            public void onDownloadFinished(String result) {
                // Saved before the check, so a file that arrives while loading is off can still be
                // applied later by loadLocalDataFile.
                saveDataFile(result);
                if (shouldLoadData) {
                    applyDataFile(result);
                }
                if (callback != null) {
                    callback.onDownloadFinished(result);
                }
            }

            @Override
            public void onDownloadError(int errorStatusCode) {
                optimizely.verboseLog(true, COMPONENT, "Data file download failed with code %d", errorStatusCode);
                if (callback != null) {
                    callback.onDownloadError(errorStatusCode);
                }
            }
        }, allowHttpOnMainThread);
    }

    /**
     * Applies the data file saved by an earlier download.
     *
     * @return true if a saved file was found and applied
     */
    public boolean loadLocalDataFile() {
        String dataFile = readDataFile();
        // False when there is no saved file or it fails to parse.
        return dataFile != null && applyDataFile(dataFile);
    }

    /**
     * Applies the newest saved copy of the data file.
     */
    public void reloadData() {
        loadLocalDataFile();
    }

    public void removeDataFile() {
        // The result of delete is ignored, so a missing file is not an error.
        dataFile().delete();
    }

    /**
     * @return true when at least one experiment is not disabled for this user
     */
    public boolean hasRunnableExperiments() {
        for (OptimizelyExperiment experiment : experimentsById.values()) {
            // A Pending experiment counts as runnable.
            if (!OptimizelyExperiment.STATE_DISABLED.equals(experiment.getState())) {
                return true;
            }
        }
        return false;
    }

    public boolean isImplementorAttemptingToForceBucket() {
        return !forcedVariations.isEmpty();
    }

    public void forceVariationForExperiment(@NonNull String variationId, @NonNull String experimentId) {
        // Note the argument order: the variation id comes first, but the map is keyed by
        // experiment id.
        forcedVariations.put(experimentId, variationId);
    }

    /**
     * Runs the experiment with the variation chosen for preview, whatever its status and audiences.
     */
    public void previewVariationForExperiment(@NonNull String variationId, @NonNull String experimentId) {
        previewVariations.put(experimentId, variationId);
    }

    /**
     * Buckets the user (a forced variation wins) and sets the experiment's state: Disabled when it
     * is not active or the user is in none of its audiences, Pending when it waits for manual
     * activation, Running otherwise. A previewed experiment runs with the previewed variation, and a
     * manual experiment activated in this session keeps its variation.
     */
    public void setupExperiment(@NonNull OptimizelyExperiment experiment) {
        // A preview overrides activation, forcing, bucketing, the experiment's status and its
        // audiences.
        OptimizelyVariation previewed = experiment.getVariation(previewVariations.get(experiment.getExperimentId()));
        if (previewed != null) {
            experiment.setActiveVariation(previewed);
            experiment.setState(OptimizelyExperiment.STATE_RUNNING);
            return;
        }
        String activated = activatedVariations.get(experiment.getExperimentId());
        // A variation activated in this session wins over a forced one.
        OptimizelyVariation forced = experiment.getVariation(activated != null ? activated
                : forcedVariations.get(experiment.getExperimentId()));
        // Bucketing gives null for an experiment without variations.
        experiment.setActiveVariation(forced != null ? forced : bucketing.bucketUser(experiment));
        if (!experiment.isActive() || !isUserInAudiences(experiment)) {
            experiment.setState(OptimizelyExperiment.STATE_DISABLED);
        } else if (experiment.isManual() && activated == null) {
            experiment.setState(OptimizelyExperiment.STATE_PENDING);
        } else {
            experiment.setState(OptimizelyExperiment.STATE_RUNNING);
        }
    }

    /**
     * Runs the experiment unless it is disabled for this user; a manual one counts as activated.
     */
    public void addExperimentToRunningExperiments(@NonNull OptimizelyExperiment experiment) {
        // Promotes Pending to Running; Disabled stays out.
        if (OptimizelyExperiment.STATE_DISABLED.equals(experiment.getState())) {
            return;
        }
        experiment.setState(OptimizelyExperiment.STATE_RUNNING);
        if (experiment.isManual()) {
            // Remembered so that setupExperiment keeps this variation after a reload.
            activatedVariations.put(experiment.getExperimentId(), experiment.getActiveVariation().getVariationId());
        }
        // Prevents duplicates when an experiment is added more than once.
        if (!runningExperiments.contains(experiment)) {
            runningExperiments.add(experiment);
        }
    }

    public void setCustomTag(@NonNull String tagName, @Nullable String tagValue) {
        // Null removes the tag, so custom_tag conditions on it stop matching.
        if (tagValue == null) {
            customTags.remove(tagName);
        } else {
            customTags.put(tagName, tagValue);
        }
    }

    @NonNull
    public Map<String, String> getCustomTags() {
        return customTags;
    }

    /**
     * @return true if the user has viewed the experiment in this or an earlier session
     */
    public boolean isVisitedEver(@NonNull String experimentId) {
        return optimizely.getUserDefaults(optimizely.getCurrentContext())
                .getBoolean(kVisitedEverKeyPrefix + experimentId, false);
    }

    /**
     * The first view of a running experiment in a session of an active SDK stores a visitor event,
     * records that the user visited it and tells the listeners.
     */
    public static void markExperimentAsViewedIfNecessary(@NonNull OptimizelyExperiment experiment,
                                                         @NonNull Optimizely optimizely) {
        // Pending or Disabled experiments, and any experiment while the SDK is inactive, never
        // count as viewed.
        if (!OptimizelyExperiment.STATE_RUNNING.equals(experiment.getState()) || !optimizely.isActive()) {
            return;
        }
        OptimizelyData data = optimizely.getOptimizelyData();
        synchronized (data.visitedThisSession) {
            // The check and the add happen together under the lock, so concurrent views count only
            // once per session.
            if (!data.visitedThisSession.add(experiment.getExperimentId())) {
                return;
            }
        }
        OptimizelyEventsManager eventsManager = optimizely.getOptimizelyEventsManager();
        if (eventsManager != null) {
            eventsManager.storeVisitorEventForExperiment(experiment);
        }
        // apply() writes asynchronously. The flag outlives the session, which is what
        // isVisitedEver reads.
        optimizely.getUserDefaults(optimizely.getCurrentContext()).edit()
                .putBoolean(kVisitedEverKeyPrefix + experiment.getExperimentId(), true).apply();
        optimizely.getIntegrationEventsDispatcher().sendExperimentVisited(
                IntegrationEventsDispatcher.getStateForExperiment(data, experiment));
    }

    private boolean isUserInAudiences(@NonNull OptimizelyExperiment experiment) {
        // An experiment with no audiences includes everyone.
        if (experiment.getAudienceIds().isEmpty()) {
            return true;
        }
        OptimizelyAudiencesManager audiencesManager = optimizely.getAudiencesManager();
        for (String audienceId : experiment.getAudienceIds()) {
            // Any one matching audience is enough. Without an audiences manager, no audience
            // matches.
            if (audiencesManager != null && audiencesManager.checkUserForAudience(audienceId, audiences)) {
                return true;
            }
        }
        return false;
    }

    private boolean applyDataFile(@NonNull String dataFile) {
        try {
            // getAsJsonObject throws IllegalStateException when the root is not an object; it is
            // caught below.
            JsonObject root = new JsonParser().parse(dataFile).getAsJsonObject();
            List<OptimizelyExperiment> experiments = gson.fromJson(root.get("experiments"),
                    new TypeToken<List<OptimizelyExperiment>>() { }.getType());
            List<OptimizelyGoal> newGoals = gson.fromJson(root.get("goals"),
                    new TypeToken<List<OptimizelyGoal>>() { }.getType());
            // Parsed a second time with org.json, so audience conditions stay JSONArrays for
            // OptimizelyAudiencesManager.
            JSONObject raw = new JSONObject(dataFile);
            Map<String, Object> newAudiences = new HashMap<>();
            JSONObject rawAudiences = raw.optJSONObject("audiences");
            if (rawAudiences != null) {
                for (Iterator<String> ids = rawAudiences.keys(); ids.hasNext(); ) {
                    String id = ids.next();
                    // An audience that is not an object fails the whole file.
                    JSONObject audience = rawAudiences.getJSONObject(id);
                    Map<String, Object> entry = new HashMap<>();
                    entry.put("name", audience.optString("name"));
                    entry.put("conditions", audience.optJSONArray("conditions"));
                    newAudiences.put(id, entry);
                }
            }
            // All parsing happens above this point, so a file that fails to parse leaves the
            // earlier data in place.
            audiences = newAudiences;
            pluginConfigs = raw.optJSONObject("plugins");
            // Missing goals become an empty list.
            goals = newGoals == null ? new ArrayList<OptimizelyGoal>() : newGoals;
            // Keeps data file order. A repeated experiment id keeps the later experiment.
            Map<String, OptimizelyExperiment> byId = new LinkedHashMap<>();
            // Cleared before the refill. setupExperiment below already sees the new audiences.
            runningExperiments.clear();
            if (experiments != null) {
                for (OptimizelyExperiment experiment : experiments) {
                    byId.put(experiment.getExperimentId(), experiment);
                    setupExperiment(experiment);
                    if (OptimizelyExperiment.STATE_RUNNING.equals(experiment.getState())) {
                        addExperimentToRunningExperiments(experiment);
                    }
                }
            }
            // Published only after every experiment has been set up.
            experimentsById = byId;
        } catch (JsonParseException | JSONException | IllegalStateException e) {
            optimizely.errorInComponent(COMPONENT, e.getClass().getName(), "Could not parse the data file: %s",
                    String.valueOf(e.getLocalizedMessage()));
            return false;
        }
        // Variables and views are updated only after a successful apply.
        optimizely.getOptimizelyVariables().notifyChanges();
        if (optimizely.getViews() != null) {
            optimizely.getViews().applyRunningChanges(null);
        }
        return true;
    }

    @NonNull
    private File dataFile() {
        return new File(optimizely.getCurrentContext().getFilesDir(), kDataFileName);
    }

    private void saveDataFile(@NonNull String dataFile) {
        // Overwrites the previous copy. Errors are logged, not thrown.
        try (OutputStream out = new FileOutputStream(dataFile())) {
            out.write(dataFile.getBytes(UTF8));
        } catch (IOException e) {
            optimizely.verboseLog(true, COMPONENT, "Could not save the data file: %s", e.getLocalizedMessage());
        }
    }

    @Nullable
    private String readDataFile() {
        File file = dataFile();
        if (!file.exists()) {
            return null;
        }
        // Sized to the file's length. The loop repeats because read may return fewer bytes than
        // asked for, and it stops early at end of file.
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < bytes.length) {
                int count = in.read(bytes, read, bytes.length - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }
            return new String(bytes, 0, read, UTF8);
        } catch (IOException e) {
            optimizely.verboseLog(true, COMPONENT, "Could not read the data file: %s", e.getLocalizedMessage());
            return null;
        }
    }
}
