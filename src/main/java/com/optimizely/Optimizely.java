package com.optimizely;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.google.gson.JsonObject;
import com.optimizely.Assets.OptimizelyAssets;
import com.optimizely.Audiences.DimensionsEvaluatorFactory;
import com.optimizely.Audiences.OptimizelyAudiencesManager;
import com.optimizely.CodeBlocks.OptimizelyCodeBlock;
import com.optimizely.CodeBlocks.OptimizelyCodeBlocks;
import com.optimizely.Core.OptimizelyBucketing;
import com.optimizely.Core.OptimizelyData;
import com.optimizely.Core.OptimizelyStorage;
import com.optimizely.Core.OptimizelyStorageFactory;
import com.optimizely.Core.OptimizelyUtils;
import com.optimizely.Editor.OptimizelyClassLoaderTask;
import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.LogAndEvent.OptimizelyDataStore;
import com.optimizely.LogAndEvent.OptimizelyEventsManager;
import com.optimizely.LogAndEvent.OptimizelyLogManager;
import com.optimizely.LogAndEvent.OptimizelyTimeSeriesEventsManager;
import com.optimizely.LogAndEvent.Result;
import com.optimizely.Network.LoggingInterceptor;
import com.optimizely.Network.OptimizelyDownloader;
import com.optimizely.Network.OptimizelyNetworkResult;
import com.optimizely.Network.OptimizelyPreRunActions;
import com.optimizely.Network.OptimizelyScreenshot;
import com.optimizely.Network.OptimizelySocket;
import com.optimizely.Network.Socket.Listeners.AssetListener;
import com.optimizely.Network.Socket.Listeners.ChangeVariationListener;
import com.optimizely.Network.Socket.Listeners.CodeBlockListener;
import com.optimizely.Network.Socket.Listeners.DeviceInfoListener;
import com.optimizely.Network.Socket.Listeners.EditorClearChangesListener;
import com.optimizely.Network.Socket.Listeners.FontsListener;
import com.optimizely.Network.Socket.Listeners.NoOpListener;
import com.optimizely.Network.Socket.Listeners.RegisterCodeBlockListener;
import com.optimizely.Network.Socket.Listeners.RegisterVariableListener;
import com.optimizely.Network.Socket.Listeners.ScreenshotListener;
import com.optimizely.Network.Socket.Listeners.StartPreviewListener;
import com.optimizely.Network.Socket.Listeners.VariableListener;
import com.optimizely.Network.Socket.Listeners.ViewListener;
import com.optimizely.Network.Socket.Listeners.ViewPropertyListener;
import com.optimizely.Network.Socket.Listeners.ViewsHierarchyListener;
import com.optimizely.Preview.OptimizelyPreview;
import com.optimizely.Preview.PreviewFloatingActionButton;
import com.optimizely.Variable.LiveVariable;
import com.optimizely.Variable.OptimizelyVariables;
import com.optimizely.View.ActiveChangesStack;
import com.optimizely.View.GoalHandler;
import com.optimizely.View.OptimizelyViews;
import com.optimizely.View.idmanager.OptimizelyIdManager;
import com.optimizely.crashreporting.OptimizelyUncaughtExceptionHandler;
import com.optimizely.fonts.OptimizelyFontAnalyzer;
import com.optimizely.fonts.OptimizelyFontsManager;
import com.optimizely.integration.IntegrationEventsDispatcher;
import com.optimizely.integration.OptimizelyEventListener;
import com.optimizely.integration.OptimizelyExperimentData;
import com.optimizely.integration.OptimizelyPlugin;
import com.optimizely.integration.PluginRegistry;
import com.optimizely.utils.OptimizelyLogBuffer;
import com.optimizely.utils.OptimizelySDKVerifier;
import com.optimizely.utils.OptimizelyThreadPoolExecutor;
import com.optimizely.utils.VersionResolver;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.optimizely.LogAndEvent.OptimizelyTimeSeriesEventsManager.OptimizelyTimeSeriesMetric.ERROR_OCCURRED;
import static com.optimizely.LogAndEvent.OptimizelyTimeSeriesEventsManager.OptimizelyTimeSeriesMetric.NO_RUNNING_EXP;
import static com.optimizely.LogAndEvent.OptimizelyTimeSeriesEventsManager.OptimizelyTimeSeriesMetric.START_FAILED;
import static com.optimizely.LogAndEvent.OptimizelyTimeSeriesEventsManager.OptimizelyTimeSeriesMetric.START_SUCCESS;
import static com.optimizely.LogAndEvent.OptimizelyTimeSeriesEventsManager.OptimizelyTimeSeriesMetric.WAIT_FOR_DATA_FILE;

/**
 * The main class for the Optimizely SDK
 */
public class Optimizely {
    private final static String kTokenSeparator = "~";
    private final static int MINIMUM_ANDROID_API_REQUIRED = 14;
    private final static String kOptimizelyDefaultsKey = "OptimizelyUserData";
    private final static String kOptimizelyPPIDKey = "OptimizelyPPID";
    private final static String kOptimizelyDefaultsUserIdKey = "OptimizelyUserId";
    private final static String LOG_TAG = "Optimizely Logging";
    OptimizelySocket socket;
    OptimizelyViews views;
    OptimizelyData data;
    OptimizelyIdManager idManager;
    OptimizelyStartState startState;
    OptimizelyScreenshot screenshot;
    @NonNull
    OptimizelyVariables variables;
    @NonNull
    OptimizelyCodeBlocks codeBlocks;
    OptimizelyTimeSeriesEventsManager tsEventsManager;
    OptimizelyEventsManager eventsManager;
    OptimizelyDownloader cdnDownloader;
    OptimizelyPreview previewManager;
    OptimizelyAssets assets;
    OptimizelyFontsManager fontsManager;
    IntegrationEventsDispatcher integrationEventsDispatcher;
    OptimizelyDataStore sharedDataStore;
    OkHttpClient httpClient;
    SharedPreferences userDefaults;
    @Nullable
    String userId;

    boolean automaticEventSending = true;
    boolean verboseLogging;

    @Nullable public  Application application;

    private OptimizelyAudiencesManager audiencesManager;

    private long dataFileDownloadInterval = 2 * 60 * 1000L;
    private int networkTimeout = 2000;
    private Handler dataDownloadHandler;
    private Handler dispatchHandler;
    private OptimizelyLogManager logManager;
    private boolean shouldReloadExperimentsOnForegrounding = true;
    private boolean appInForeground = false;
    private String apiToken;
    @Nullable
    private LoggingInterceptor networkDebugger;
    private boolean editGestureEnabled = true;
    private boolean visualExperiments = true;
    private boolean eventRecordingEnabled = true;
    String projectId;

    @Nullable
    private OptimizelyLogBuffer logBuffer;

    Context context;

    /**
     * A Singleton instance of the Optimizely class
     */
    @Nullable static Optimizely sharedInstance;

    @NonNull private PluginRegistry pluginRegistry;

    private static Logger logger = Logger.getLogger(LOG_TAG);
    private static boolean checkedForRobo = false;
    private static boolean isRoboTest = false;

    @Nullable
    private OptimizelyStorage centralDictionary;

    /**
     * The Optimizely Running mode
     */
    OptimizelyRunningMode runningMode;

//------------- ---------------------
// region STATIC FACTORY METHODS
//---------------------------------
    protected Optimizely(@NonNull Context context){
        // The protected constructor builds the full set of components against test storage and
        // does not assign the singleton.
        this.context = context;
        runningMode = OptimizelyRunningMode.NORMAL;
        startState = OptimizelyStartState.NOT_STARTED;
        sharedDataStore = new OptimizelyDataStore(this);
        tsEventsManager = new OptimizelyTimeSeriesEventsManager(this, sharedDataStore);
        data = new OptimizelyData(this, new OptimizelyBucketing(this));
        codeBlocks = new OptimizelyCodeBlocks(this);
        variables = new OptimizelyVariables(this);
        idManager = new OptimizelyIdManager(this);
        integrationEventsDispatcher = new IntegrationEventsDispatcher(this);
        pluginRegistry = new PluginRegistry(this);

        centralDictionary = OptimizelyStorageFactory.getTestInstance(this);
    }

    private Optimizely() {
        runningMode = OptimizelyRunningMode.NORMAL;
        startState = OptimizelyStartState.NOT_STARTED;
        data = new OptimizelyData(this, new OptimizelyBucketing(this));
        codeBlocks = new OptimizelyCodeBlocks(this);
        variables = new OptimizelyVariables(this);
        idManager = new OptimizelyIdManager(this);
        integrationEventsDispatcher = new IntegrationEventsDispatcher(this);
        pluginRegistry = new PluginRegistry(this);
    }

    /**
     * Set how frequently the SDK attempts to download a new data file in the background
     * @param dataFileDownloadInterval interval in milliseconds
     */
    public static void setDataFileDownloadInterval(long dataFileDownloadInterval) {
        sharedInstance().dataFileDownloadInterval = dataFileDownloadInterval;
    }

    /**
     * Send any pending events to the server immediately
     */
    public static void sendEvents() {
        // Only active instances flush. Conversion events are sent only in NORMAL mode, while time
        // series events and logs are flushed in every mode.
        Optimizely self = sharedInstance();
        if (!self.isActive()) {
            return;
        }
        if (self.tsEventsManager != null) {
            self.tsEventsManager.flushEvents();
        }
        if (self.logManager != null) {
            self.logManager.flushLogs();
        }
        if (Optimizely.getRunningMode() == OptimizelyRunningMode.NORMAL && self.eventsManager != null) {
            self.eventsManager.flushEvents();
        }
    }


    /**
     *
     * @param value Disables automatic sending of events to the server
     */
    public static void setAutomaticEventSending(boolean value) {
        sharedInstance().automaticEventSending = value;
    }

    /**
     * Modify how long to wait for network requests to timeout
     * @param timeout type:ms
     */
    public static void setNetworkTimeout(int timeout){
        sharedInstance().networkTimeout = timeout;
    }

    /**
     * Returns the current Optimizely Running Mode
     * @return the running mode, can be Normal, Edit, or Preview
     */
    public static OptimizelyRunningMode getRunningMode() {
        return sharedInstance().runningMode;
    }

    /**
     * Returns the state of an Optimizely Instance
     * @return see OptimizelyStartState for valid values
     */
    @NonNull public static OptimizelyStartState getStartState() {
        return sharedInstance().startState;
    }

    /**
     * Get a shared instance of this object in order to make
     * API calls at a later stage (like outside of an Activity or when
     * you forget to pass around the Optimizely object in between activities)
     *
     * @return An instance of Optimizely
     *
     */
    @NonNull private static synchronized Optimizely sharedInstance(){
        // Creates the singleton lazily through the private constructor. That constructor builds no
        // data store or time series manager, so those stay null until start.
        if (sharedInstance != null) {
            return sharedInstance;
        }
        sharedInstance = new Optimizely();
        return sharedInstance;
    }

    /**
     * Starts and initializes an Optimizely instance using the
     * Optimizely API Token provided in the Optimizely dashboard
     *
     * @param optimizelyAPIToken The Optimizely API token required.
     *                           This can be found in the dashboard under Settings -> Implementation.
     * @param application An instance of Application. Get this in your Application class or Activity.
     */
    public static void
    startOptimizelyWithAPIToken(@NonNull String optimizelyAPIToken,
                                @NonNull Application application) {
        sharedInstance().startOptimizelyInstance(optimizelyAPIToken, application, true);
    }

    /**
     * Starts and initializes an Optimizely instance using the
     * Optimizely API Token provided in the Optimizely dashboard
     *
     * @param apiToken The Optimizely API token required.
     *                           This can be found in the dashboard under Settings -> Implementation.
     * @param application An instance of Application. Get this in your Application class or Activity.
     */
    public static void
    startOptimizely(@NonNull String apiToken,
                                @NonNull Application application) {
        sharedInstance().startOptimizelyInstance(apiToken, application, true);
    }

    /**
     * Starts and initializes an Optimizely instance using the
     * Optimizely API Token provided in the Optimizely dashboard.
     * Also adds optimizelyEventListener
     *
     * @param optimizelyAPIToken The Optimizely API token required.
     *                           This can be found in the dashboard under Settings -> Implementation.
     * @param application An instance of Application. Get this in your Application class or Activity.
     * @param optimizelyEventListener Your implementation of OptimizelyEventListener
     **/
    public static void
    startOptimizelyWithAPIToken(@NonNull String optimizelyAPIToken,
                                @NonNull Application application,
                                @Nullable OptimizelyEventListener optimizelyEventListener) {
        Optimizely.addOptimizelyEventListener(optimizelyEventListener);
        sharedInstance().startOptimizelyInstance(optimizelyAPIToken, application, true) ;
    }

    /**
     * Asynchronously starts and initializes an Optimizely instance
     * using the Optimizely API Token provided in the Optimizely dashboard.
     * Also adds optimizelyEventListener
     *
     * @param optimizelyAPIToken The Optimizely API token required.
     *                           This can be found in the dashboard under Settings -> Implementation.
     * @param application An instance of Application. Get this in your Application class or Activity.
     * @param optimizelyEventListener Your implementation of OptimizelyEventListener
     **/
    public static void startOptimizelyAsync(@NonNull String optimizelyAPIToken,
                                            @NonNull Application application,
                                            OptimizelyEventListener optimizelyEventListener)
    {
        if (optimizelyEventListener != null) {
                Optimizely.addOptimizelyEventListener(optimizelyEventListener);
        }
        sharedInstance().startOptimizelyInstance(optimizelyAPIToken, application, false);
    }

    /**
     * Enables the edit mode immediately for the Optimizely SDK.
     * This method is useful if you want to control when edit mode starts.
     * It only has an effect before Optimizely has been started.
     */
    public static void enableEditor() {
        // Has an effect only before start. After that, the mode comes from the persisted flags.
        if (sharedInstance().startState == OptimizelyStartState.NOT_STARTED) {
            sharedInstance().runningMode = OptimizelyRunningMode.EDIT;
        }
    }

    /**
     *
     * Use this method to enable logging events to the Logcat console.
     */
    public static void setVerboseLogging(boolean val) {
        sharedInstance().verboseLogging = val;
    }

    /*
     *
     * Use this method to log the network calls made through the HTTP client
     */
    public static void setDumpNetworkCalls(boolean val) {
        // The interceptor is removed before it is added again so that it appears at most once.
        // Disabling it removes it and drops the reference. It is added to the application
        // interceptors, here as during start.
        Optimizely self = sharedInstance();
        if (val){
            if (self.networkDebugger == null) self.networkDebugger = new LoggingInterceptor();
            if (self.httpClient != null) {
                List<Interceptor> interceptors = self.httpClient.interceptors();
                interceptors.remove(self.networkDebugger);
                interceptors.add(self.networkDebugger);
            }
        }
        else if (self.networkDebugger != null) {
            if (self.httpClient != null) self.httpClient.interceptors().remove(self.networkDebugger);
            self.networkDebugger = null;
        }
    }



    /**
     * This method returns a Map of the Experiment IDs and the Variation IDs
     * that have been marked as currently active for the current Optimizely instance.
     * Experiment IDs and Variation IDs can both be obtained from the Optimizely dashboard.
     *
     * @return Map of the active Experiment IDs as the keys and the Variation IDs as values.
     */
    @NonNull
    public static Map<String,String> getActiveExperiments() {
        Map<String,String> result = new HashMap<>();

        OptimizelyData optimizelyData = Optimizely.sharedInstance().getOptimizelyData();
        if (optimizelyData != null) {
            Map<String, OptimizelyExperiment> experimentsById = optimizelyData.getExperimentsById();
            for (String id : experimentsById.keySet()) {
                // Assumes every entry has an active variation. A null active variation would throw
                // here.
                result.put(id,
                        experimentsById.get(id).getActiveVariation().getVariationId());
            }
        }
        return result;
    }

    @Nullable
    public static OptimizelyExperimentData
    getExperimentDataById(String experimentId) {
        OptimizelyExperimentData experimentData = null;
        // Returns null unless the instance exists and has fully STARTED. Unlike getAllExperiments,
        // this does not create the singleton.
        if(sharedInstance != null &&
                sharedInstance.startState == OptimizelyStartState.STARTED) {
            Map<String, OptimizelyExperiment> experimentsById =
                    sharedInstance.getOptimizelyData().getExperimentsById();

            OptimizelyExperiment optimizelyExperiment = experimentsById.get(experimentId);
            if (optimizelyExperiment != null) {
                experimentData = IntegrationEventsDispatcher.getStateForExperiment
                        (sharedInstance.getOptimizelyData(), optimizelyExperiment);
            }
        }
        return experimentData;
    }

    @NonNull
    public static Map<String, OptimizelyExperimentData> getAllExperiments() {
        Map<String, OptimizelyExperimentData> result = new HashMap<>();
        OptimizelyData data = Optimizely.sharedInstance().getOptimizelyData();
        if (data != null) {
            Map<String, OptimizelyExperiment> experiments = data.getExperimentsById();
            for (String id : experiments.keySet()) {
                OptimizelyExperiment experiment = experiments.get(id);
                if (experiment != null) {
                    OptimizelyExperimentData experimentData =
                            IntegrationEventsDispatcher.getStateForExperiment(data, experiment);
                    result.put(id, experimentData);
                }
            }
        }
        return result;
    }

    @NonNull
    public static Map<String, OptimizelyExperimentData> getVisitedExperiments() {
        Map<String, OptimizelyExperimentData> result = new HashMap<>();
        OptimizelyData data = Optimizely.sharedInstance().getOptimizelyData();
        if (data != null) {
            Map<String, OptimizelyExperiment> experiments = data.getExperimentsById();
            for (String id : experiments.keySet()) {
                OptimizelyExperiment experiment = experiments.get(id);
                if (experiment != null) {
                    OptimizelyExperimentData experimentData =
                            IntegrationEventsDispatcher.getStateForExperiment(data, experiment);
                    // Excludes experiments that have never been visited and experiments in the
                    // disabled state.
                    if (experimentData.visitedEver && !experimentData.state.equals("optimizelyExperimentDataStateDisabled")) {
                        result.put(id, experimentData);
                    }
                }
            }
        }
        return result;
    }

    /**
     *
     * Can be used to force a particular variation of a particular experiment
     * This method guarantees that a specific visitor will not be bucketed to a different
     * variation for a specific experiment.
     * Note that this method must be called before
     * Optimizely.startOptimizelyWithAPIToken(...) in order to be effective.
     *
     * @param variationId An Optimizely variation ID to force
     *
     * @param experimentId The Optimizely experiment ID of the experiment the variation is a part of.
     *
     */
    public static void forceVariation(String variationId, String experimentId) {
        // Forcing applies only in NORMAL mode before start, because bucketing happens during
        // start.
        boolean normalMode = sharedInstance().runningMode == OptimizelyRunningMode.NORMAL;
        boolean notStarted = sharedInstance().startState == OptimizelyStartState.NOT_STARTED;
        if (normalMode && notStarted) {
            sharedInstance().data.forceVariationForExperiment(variationId, experimentId);
        }
    }

    /**
     *
     * Returns a Defined Code Block
     *
     * @param blockName  The name of the Code Block
     * @param branches String of all possible branches this Code Block can take
     *
     * @return Code the Code Block object that runs a certain block dependent on UX implementation of the experiment
     */
    public static OptimizelyCodeBlock codeBlockWithBranchNames(@NonNull String blockName,
                                                               @NonNull String... branches) {
        return Optimizely.sharedInstance().codeBlocks.makeCodeBlock(blockName, branches);
    }

    @NonNull
    public static OptimizelyCodeBlocks.OptimizelyCodeBlockBuilder codeBlock(@NonNull String blockName) {
        return Optimizely.sharedInstance().codeBlocks.blockBuilder(blockName);
    }

    /**
     *
     * String value of variable.
     *
     * @param variableKey the key defined for this variable
     * @param defaultValue the value of the variable if it doesn't exixt
     * @return the string value
     */
    @NonNull
    public static LiveVariable<String> stringForKey(@NonNull String variableKey, @Nullable String defaultValue) {
        return sharedInstance().variables.stringForKey(variableKey, defaultValue, null);
    }

    /**
     * String value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<String> A LiveVariable containing the String value of the key
     */
    @NonNull
    public static LiveVariable<String> stringForKey(@NonNull String variableKey,
                                                    @Nullable String defaultValue,
                                                    @Nullable LiveVariable.Callback<String> liveVariableCallback) {
        return sharedInstance().variables.stringForKey(variableKey, defaultValue, liveVariableCallback);
    }

    /**
     * Boolean value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<String> A LiveVariable containing the String value of the key
     */
    @NonNull
    public static LiveVariable<Boolean> booleanForKey(@NonNull String variableKey,
                                                      @Nullable Boolean defaultValue) {
        return sharedInstance().variables.booleanForKey(variableKey, defaultValue, null);
    }

    /**
     * Boolean value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<String> A LiveVariable containing the String value of the key
     */
    @NonNull
    public static LiveVariable<Boolean> booleanForKey(@NonNull String variableKey,
                                                      @Nullable Boolean defaultValue,
                                                      @Nullable LiveVariable.Callback<Boolean> liveVariableCallback) {
        return sharedInstance().variables.booleanForKey(variableKey, defaultValue, liveVariableCallback);
    }

    /**
     * Integer value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<Integer> A LiveVariable containing the Integer value of the key
     */
    @NonNull public static LiveVariable<Integer> integerForKey(@NonNull String variableKey, int defaultValue) {
        return sharedInstance().variables.integerForKey(variableKey, defaultValue, null);
    }

    /**
     * Integer value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<Integer> A LiveVariable containing the Integer value of the key
     */
    @NonNull public static LiveVariable<Integer> integerForKey(@NonNull String variableKey, int defaultValue,
                                                               @Nullable LiveVariable.Callback<Integer> liveVariableCallback) {
        return sharedInstance().variables.integerForKey(variableKey, defaultValue, liveVariableCallback);
    }

    /**
     * Float value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<Float> A LiveVariable containing the Float value of the key
     */
    @NonNull public static LiveVariable<Float> floatForKey(@NonNull String variableKey, float defaultValue) {
        return sharedInstance().variables.floatForKey(variableKey, defaultValue, null);
    }

    /**
     * Float value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<Float> A LiveVariable containing the Float value of the key
     */
    @NonNull public static LiveVariable<Float> floatForKey(@NonNull String variableKey, float defaultValue,
                                                               @Nullable LiveVariable.Callback<Float> liveVariableCallback) {
        return sharedInstance().variables.floatForKey(variableKey, defaultValue, liveVariableCallback);
    }

    /**
     * Color value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<Integer> A LiveVariable containing the Color value of the key
     */
    @NonNull
    public static LiveVariable<Integer> colorForKey(@NonNull String variableKey, int defaultValue) {
        return sharedInstance().variables.colorForKey(variableKey, defaultValue, null);
    }

    /**
     * Color value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<Integer> A LiveVariable containing the Color value of the key
     */
    @NonNull
    public static LiveVariable<Integer> colorForKey(@NonNull String variableKey, int defaultValue,
                                                    @Nullable LiveVariable.Callback<Integer> liveVariableCallback) {
        return sharedInstance().variables.colorForKey(variableKey, defaultValue, liveVariableCallback);
    }

    /**
     * Point value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<Point> A LiveVariable containing the Point value of the key
     */
    @NonNull
    public static LiveVariable<Point> pointForKey(@NonNull String variableKey, @Nullable Point defaultValue) {
        return sharedInstance().variables.pointForKey(variableKey, defaultValue, null);
    }

    /**
     * Point value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<Point> A LiveVariable containing the Point value of the key
     */
    @NonNull
    public static LiveVariable<Point> pointForKey(@NonNull String variableKey, @Nullable Point defaultValue,
                                                  @Nullable LiveVariable.Callback<Point> callback) {
        return sharedInstance().variables.pointForKey(variableKey, defaultValue, callback);
    }

    /**
     * Rect value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<Rect> A LiveVariable containing the String value of the key
     */
    @NonNull
    public static LiveVariable<Rect> rectForKey(@NonNull String variableKey, @Nullable Rect defaultValue) {
        return sharedInstance().variables.rectForKey(variableKey, defaultValue, null);
    }

    /**
     * Rect value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<Rect> A LiveVariable containing the String value of the key
     */
    @NonNull
    public static LiveVariable<Rect> rectForKey(@NonNull String variableKey, @Nullable Rect defaultValue,
                                                @Nullable LiveVariable.Callback<Rect> callback) {
        return sharedInstance().variables.rectForKey(variableKey, defaultValue, callback);
    }

    /**
     * String value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<String> A LiveVariable containing the String value of the key
     */
    @NonNull
    public static LiveVariable<String> stringVariable(@NonNull String variableKey, @Nullable String defaultValue) {
        return sharedInstance().variables.stringForKey(variableKey, defaultValue, null);
    }

    /**
     * String value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<String> A LiveVariable containing the String value of the key
     */
    @NonNull
    public static LiveVariable<String> stringVariable(@NonNull String variableKey,
                                                      @Nullable String defaultValue,
                                                      @Nullable LiveVariable.Callback<String> liveVariableCallback) {
        return sharedInstance().variables.stringForKey(variableKey, defaultValue, liveVariableCallback);
    }

    /**
     * Boolean value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<String> A LiveVariable containing the String value of the key
     */
    @NonNull
    public static LiveVariable<Boolean> booleanVariable(@NonNull String variableKey,
                                                        @Nullable Boolean defaultValue) {
        return sharedInstance().variables.booleanForKey(variableKey, defaultValue, null);
    }

    /**
     * Boolean value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<String> A LiveVariable containing the String value of the key
     */
    @NonNull
    public static LiveVariable<Boolean> booleanVariable(@NonNull String variableKey,
                                                        @Nullable Boolean defaultValue,
                                                        @Nullable LiveVariable.Callback<Boolean> liveVariableCallback) {
        return sharedInstance().variables.booleanForKey(variableKey, defaultValue, liveVariableCallback);
    }

    /**
     * Integer value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<Integer> A LiveVariable containing the Integer value of the key
     */
    @NonNull public static LiveVariable<Integer> integerVariable(@NonNull String variableKey, int defaultValue) {
        return sharedInstance().variables.integerForKey(variableKey, defaultValue, null);
    }

    /**
     * Integer value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<Integer> A LiveVariable containing the Integer value of the key
     */
    @NonNull public static LiveVariable<Integer> integerVariable(@NonNull String variableKey, int defaultValue,
                                                                 @Nullable LiveVariable.Callback<Integer> liveVariableCallback) {
        return sharedInstance().variables.integerForKey(variableKey, defaultValue, liveVariableCallback);
    }

    /**
     * Float value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<Float> A LiveVariable containing the Float value of the key
     */
    @NonNull public static LiveVariable<Float> floatVariable(@NonNull String variableKey, float defaultValue) {
        return sharedInstance().variables.floatForKey(variableKey, defaultValue, null);
    }

    /**
     * Float value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<Float> A LiveVariable containing the Float value of the key
     */
    @NonNull public static LiveVariable<Float> floatVariable(@NonNull String variableKey, float defaultValue,
                                                             @Nullable LiveVariable.Callback<Float> liveVariableCallback) {
        return sharedInstance().variables.floatForKey(variableKey, defaultValue, liveVariableCallback);
    }

    /**
     * Color value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<Integer> A LiveVariable containing the Color value of the key
     */
    @NonNull
    public static LiveVariable<Integer> colorVariable(@NonNull String variableKey, int defaultValue) {
        return sharedInstance().variables.colorForKey(variableKey, defaultValue, null);
    }

    /**
     * Color value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<Integer> A LiveVariable containing the Color value of the key
     */
    @NonNull
    public static LiveVariable<Integer> colorVariable(@NonNull String variableKey, int defaultValue,
                                                      @Nullable LiveVariable.Callback<Integer> liveVariableCallback) {
        return sharedInstance().variables.colorForKey(variableKey, defaultValue, liveVariableCallback);
    }

    /**
     * Point value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<Point> A LiveVariable containing the Point value of the key
     */
    @NonNull
    public static LiveVariable<Point> pointVariable(@NonNull String variableKey, @Nullable Point defaultValue) {
        return sharedInstance().variables.pointForKey(variableKey, defaultValue, null);
    }

    /**
     * Point value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<Point> A LiveVariable containing the Point value of the key
     */
    @NonNull
    public static LiveVariable<Point> pointVariable(@NonNull String variableKey, @Nullable Point defaultValue,
                                                    @Nullable LiveVariable.Callback<Point> callback) {
        return sharedInstance().variables.pointForKey(variableKey, defaultValue, callback);
    }

    /**
     * Rect value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<Rect> A LiveVariable containing the String value of the key
     */
    @NonNull
    public static LiveVariable<Rect> rectVariable(@NonNull String variableKey, @Nullable Rect defaultValue) {
        return sharedInstance().variables.rectForKey(variableKey, defaultValue, null);
    }

    /**
     * Rect value of variable.
     *
     * @param variableKey  The key to lookup the variable by
     * @param defaultValue The default value of the variable
     * @return LiveVariable<Rect> A LiveVariable containing the String value of the key
     */
    @NonNull
    public static LiveVariable<Rect> rectVariable(@NonNull String variableKey, @Nullable Rect defaultValue,
                                                  @Nullable LiveVariable.Callback<Rect> callback) {
        return sharedInstance().variables.rectForKey(variableKey, defaultValue, callback);
    }

    /**
     * Can be used to track user conversion on events by passing in the event
     * description which is set in the Optimizely editor
     *
     * @param eventDescription The star-separated event description that is associated with the
     *                         conversion
     */
    public static void trackEvent(@Nullable String eventDescription) {
        if (eventDescription == null) {
            return;
        }
        final Optimizely optimizely = Optimizely.sharedInstance();
        // In edit mode the event is also sent to the editor over the socket.
        if (optimizely.isEditorEnabled()) {
            JsonObject payload = new JsonObject();
            payload.addProperty("action", "trackEvent");
            payload.addProperty("description", eventDescription);
            optimizely.sendObjectImmediate(payload);
        }

        if (optimizely.isActive() && optimizely.eventsManager != null) {
            //log goal data for event
            optimizely.getOptimizelyEventsManager()
                    .storeGoalDataForCustomEvent(eventDescription).then
                    (new Result.Handler<Long>() {
                        @Override
                        public void onResolve(boolean didSucceed, Long value) {
                            // Sends events right away only for builds that are not from the app
                            // store. Other builds wait for the normal dispatch.
                            if (!OptimizelyUtils.isAppStoreApp(optimizely.getCurrentContext())) {
                                Optimizely.sendEvents();
                            }
                        }
                    });
        } else {
            optimizely.verboseLog(true,LOG_TAG, "Warning! Optimizely.trackEvent called before" +
                    "Optimizely.startOptimizely. This event will not be tracked.");
        }
    }

    /**
     * @param revenueInCents The amount of the revenue the user has generated at this point in the
     *                       funnel.
     */
    @Deprecated
    public static void trackRevenue(int revenueInCents) {
        trackRevenueWithDescription(revenueInCents, null);
    }

    /**
     * Can be used to track user conversion on events by passing in the event
     * description which is set in the Optimizely editor. Additionally, revenue can
     * be tracked by passing a value (in CENTS) to the method
     *
     * @param revenueInCents The amount of the revenue the user has generated at this point in the
     *                       funnel.
     * @param description    The star-separated event description that is associated with the
     *                       conversion
     */
    public static void trackRevenueWithDescription(final int revenueInCents, final String description) {
        final Optimizely optimizely = Optimizely.sharedInstance();
        if (optimizely.isActive() && optimizely.eventsManager != null) {
            //log goal data for revenue
            optimizely.getOptimizelyEventsManager()
                    .storeRevenueGoalWithDescription(revenueInCents, description).then
                    (new Result.Handler<Long>() {
                        @Override
                        public void onResolve(boolean didSucceed, Long value) {
                            if (!OptimizelyUtils.isAppStoreApp(optimizely.getCurrentContext())) {
                                Optimizely.sendEvents();
                            }
                        }
                    });
        } else {
            optimizely.verboseLog(true,LOG_TAG, "Warning! Optimizely.trackRevenue called before" +
                    "Optimizely.startOptimizely. This event will not be tracked.");
        }
    }

    /**
     * Set a single tag for this visitor.
     *
     * @param tagName  The name of the tag to set
     * @param tagValue The value for the tag
     */
    public static void setCustomTag(@NonNull String tagName, @Nullable String tagValue) {
        Optimizely optimizely = Optimizely.sharedInstance();
        if (optimizely.data != null) {
            optimizely.data.setCustomTag(tagName, tagValue);
        }
    }
    
    /**
     * If a particular project containes a manual activation experiment
     * this method is used to dispatch specific experiments
     * This must be called after Optimizely.startOptimizelyWithAPIToken()
     *
     * @param experimentId The experiment ID string (ie "1232344455")
     *
     * @return true if the experiment was succesfully activated
     *
     */
    public static boolean activateManualExperiment(@Nullable String experimentId) {
        Optimizely optimizely = Optimizely.sharedInstance();

        // Edit mode reports success without activating anything.
        if (optimizely.runningMode == OptimizelyRunningMode.EDIT) {
            return true;
        }
        optimizely.verboseLog(LOG_TAG, "Attempting to manually activate experiment: " + experimentId);

        if (optimizely.startState == OptimizelyStartState.NOT_STARTED) {
            optimizely.verboseLog(true, LOG_TAG, "Optimizely.activateManualExperiment(...) " +
                    "needs to be called after Optimizely.startOptimizely(...)");
            return false;
        }

        // A STOPPED instance refuses activation.
        if (optimizely.startState == OptimizelyStartState.STOPPED) {
            optimizely.verboseLog(LOG_TAG, "Optimizely has stopped and cannot manually activate the experiment");
            return false;
        }

        if (experimentId == null) {
            optimizely.verboseLog(true, LOG_TAG, "Could not activate an experiment with id: " + experimentId + ". " +
                    "It is not a valid experiment id");
            return false;
        }

        Map<String, OptimizelyExperiment> experimentsById = optimizely.data.getExperimentsById();
        OptimizelyExperiment optimizelyExperiment = experimentsById.get(experimentId);

        if (optimizelyExperiment == null) {
            optimizely.verboseLog(true, LOG_TAG, "Could not activate experiment: " + experimentId + ". " +
                    "It could not be found in your data file");
            return false;
        }

        if (!optimizelyExperiment.isActive()) {
            optimizely.verboseLog(true, LOG_TAG, "Could not activate experiment: " + experimentId + ". " +
                    "It has not been started. Please visit the Optimizely editor to start your experiment");
            return false;
        }

        if (!optimizelyExperiment.isManual()) {
            optimizely.verboseLog(true, LOG_TAG, "Could not activate experiment: " + experimentId + ". " +
                    "It is not a manual activation experiment");
            return false;
        }

        // Only experiments still in the pending state can be activated, so a second call for the
        // same experiment returns false.
        if (! optimizelyExperiment.getState().equals("ExperimentStatePending")) {
            optimizely.verboseLog(LOG_TAG, "Could not activate experiment: %s. Expected it to be %s but was %s",
                  experimentId, "ExperimentStatePending", optimizelyExperiment.getState());
            return false;
        }

        // The experiment is set up before it is added to the running experiments, and it is then
        // marked as viewed if needed.
        optimizely.data.setupExperiment(optimizelyExperiment);
        optimizely.data.addExperimentToRunningExperiments(optimizelyExperiment);
        optimizely.variables.notifyChanges();
        OptimizelyData.markExperimentAsViewedIfNecessary(optimizelyExperiment, optimizely);
        return true;
    }

    /**
     * If a particular project containes a manual activation experiment
     * this method is used to dispatch specific experiments
     * This must be called after Optimizely.startOptimizelyWithAPIToken()
     *
     * @return boolean If there are multiple manual activation experiments,
     * returns true if all of these experiments have been activated successfully
     *
     */
    public static boolean activateAllManualExperiments() {
        Optimizely optimizely = Optimizely.sharedInstance();

        if (optimizely.runningMode == OptimizelyRunningMode.EDIT) {
            return true;
        }
        optimizely.verboseLog(LOG_TAG, "Attempting to manually activate all manual experiments");


        if (optimizely.startState == OptimizelyStartState.NOT_STARTED) {
            optimizely.verboseLog(true, LOG_TAG, "Optimizely.activateAllManualExperiments() " +
                    "needs to be called after Optimizely.startOptimizely(...)");
            return false;
        }

        boolean success = true;
        Map<String, OptimizelyExperiment> experimentsById = optimizely.data.getExperimentsById();

        for (OptimizelyExperiment experiment : experimentsById.values()) {
            if (experiment != null && experiment.isManual()) {
                // Every manual experiment is tried, even after one activation fails.
                success = activateManualExperiment(experiment.getExperimentId()) && success;
            }
        }
        return success;
    }

    /**
     * Refreshes the Experiment data
     */
    public static void refreshExperiments() {
        Optimizely sharedInstance = Optimizely.sharedInstance();
        if (sharedInstance.data != null) {
            sharedInstance.data.reloadData();
        }
    }

    /**
     * Refreshes the Experiment data
     */
    public static void refreshExperimentData() {
        refreshExperiments();
    }

    /**
     * Automatically refresh experiment data when backgrounding and foregrounding the app
     */
    public static void setshouldReloadExperimentsOnForegrounding(boolean shouldReloadExperimentsOnForegrounding) {
        sharedInstance().shouldReloadExperimentsOnForegrounding = shouldReloadExperimentsOnForegrounding;
    }

    /**
     * The listener will receive a callback every time we activate a user into a variation or that an
     * experiment has been activated. This allows you to redirect and track information within
     * your apps analytics.
     * @param optimizelyEventListener The experiment or variation data is loaded into experimentData and a listener is added allowing the listener to know what is active.
     */
    public static void addOptimizelyEventListener(@NonNull OptimizelyEventListener optimizelyEventListener) {
        Optimizely instance = Optimizely.sharedInstance();
        instance.integrationEventsDispatcher.addListener(optimizelyEventListener);
    }

    /**
     * Removes an OptimizelyEventListener
     * @param optimizelyEventListener The listener implementation to remove
     */
    public static void removeOptimizelyEventListener(@NonNull OptimizelyEventListener optimizelyEventListener) {
        Optimizely instance = Optimizely.sharedInstance();
        instance.integrationEventsDispatcher.removeListener(optimizelyEventListener);
    }

    /**
     * Registers a plugin implementation.
     * This plugin will only be enabled after you call Optimizely.whitelistPlugin()
     * @param plugin Registers the plugin, called before Optimizely has started
     */
    public static void registerPlugin(@Nullable OptimizelyPlugin plugin) {
        if (plugin != null) {
            PluginRegistry registry = Optimizely.sharedInstance().pluginRegistry;
            // Plugins registered before the instance is active are passed true, which the registry
            // receives as its second argument. startDelayedPlugins later runs in continueStart.
            registry.registerPlugin(plugin, !Optimizely.sharedInstance().isActive());
        }
    }

    /**
     * Enables a plugin implementation.
     * Will do nothing if plugin has not yet been registered
     * @param plugin The optimizely plugin interface
     * @param config Plugin configuration
     */
    public static void whitelistPlugin(@Nullable OptimizelyPlugin plugin, @Nullable JSONObject config) {
        if (plugin != null) {
            PluginRegistry registry = Optimizely.sharedInstance().pluginRegistry;
            registry.enablePlugin(plugin.getPluginId(), config);
        }
    }

    /**
     * Returns the version of the Optimizely SDK
     * @return a string defining the version.
     */
    public static String sdkVersion() {
        return Build.sdkVersion();
    }

    /**
     * Used to manually assign an Optimizely ID to a view
     * or a set of views for use in goal tracking and A/B testing.
     *
     * @param optimizelyId a unique string ID - must be unique for every view
     * @param viewOrParent can be any View subclass.
     *                     If ViewGroup is specified, the optimizely ID will be assigned
     *                     to all of its child views
     */
    public static void setOptimizelyId(@NonNull String optimizelyId, View viewOrParent) {
        Optimizely sharedInstance = Optimizely.sharedInstance();
        if(sharedInstance.idManager != null) {
            sharedInstance.idManager.setOptimizelyId(optimizelyId, viewOrParent);
            if (sharedInstance.views != null && viewOrParent != null) {
                sharedInstance.views.applyRunningChanges(viewOrParent);
            }
        }
    }

    /**
     * Track Goal
     * @param viewId Pass viewId from editiorapp for all the views that are on interested in
     */
    public static void trackViewGoal(@Nullable String viewId) {
        if (viewId == null) {
            return;
        }
        Optimizely sharedInstance = Optimizely.sharedInstance();
        sharedInstance.getViews().getGoalHandler().handleViewGoal(viewId);
    }

    // ---------------------------------
    // endregion
    // ---------------------------------

    /**
     * Implementor should call startOptimizelyInstance
     * @param optimizelyKey the key from Optimizely
     * @param application the application
     *
     *                    Setup the Optimizely Instance
     */
    @TargetApi(11)
    protected boolean  startOptimizelyInstance(@NonNull String optimizelyKey,
                                               @NonNull Application application,
                                               boolean allowHttpOnMainThreadForFirstDownload) {
        
        this.application = application;
        this.context = application;

        // On API levels below 14 the method returns before startState changes, so the instance
        // stays NOT_STARTED and every public call that checks isActive() keeps doing nothing.
        if(! isAndroidSDKSupported()) {
            Log.e(LOG_TAG, "Not initializing OptimizelySDK as this Android API Version is not supported.");
            return false;
        }

        // Repeat starts are no-ops that report success. The application and context fields have
        // already been overwritten by this call, though, so the most recent Application passed in
        // is the one kept.
        if (startState != OptimizelyStartState.NOT_STARTED) {
            return true;
        }

        // The state moves to STARTING before any setup runs. A second call that arrives while
        // setup or the data file download is still in progress then returns true through the check
        // above, instead of building every component a second time.
        startState = OptimizelyStartState.STARTING;
        
        // The token must split on "~" into exactly two parts, and the second part becomes the
        // project ID. For example, "abc~123" gives components {"abc", "123"}, so projectId is
        // "123". Any other count is rejected by validateOptimizelyInstall before index 1 is read,
        // so that check must stay ahead of the projectId assignment.
        String[] tokenComponents = optimizelyKey.split(kTokenSeparator);
        
        //resolve our token
        if(!validateOptimizelyInstall(tokenComponents)) {
            startState = OptimizelyStartState.NOT_STARTED;
            return false;
        }

        apiToken = optimizelyKey;
        projectId = tokenComponents[1];
        
        //Start Setup
        initializeSubComponentsAndSetDefaults(application);
        // Verify SDK setup if app is not app store app
        if(! OptimizelyUtils.isAppStoreApp(application)) {
            OptimizelySDKVerifier.verifySDKInstallation(getProjectId(), Build.sdkVersion(), this);
        }


        // The mode flags live in shared preferences and are read on the SDK thread pool. The
        // calling thread then blocks on get() until they are read, because the choice between
        // edit, preview and normal mode just below depends on runningMode having been updated.
        SetupModeFlagsTask setupModeFlagsAsyncTask = new SetupModeFlagsTask();
        setupModeFlagsAsyncTask.executeOnExecutor(OptimizelyThreadPoolExecutor.instance());

        // If the task fails or is interrupted, runningMode keeps whatever value it had before,
        // which is NORMAL unless enableEditor() was called earlier, and start continues in that
        // mode.
        try {
            setupModeFlagsAsyncTask.get();
        }
        catch (Exception ex) {
            verboseLog(true, LOG_TAG, "Error running async task setupModeFlags. This means we wont get into edit or preview mode. Error: " + ex.getLocalizedMessage());
        }

        // Edit mode never fetches a data file and never reaches continueStart, so startState stays
        // STARTING. isActive() still reports true in that state.
        if (runningMode == OptimizelyRunningMode.EDIT) {
            setupEditMode();
        } else {
            // setupPreviewMode may reset runningMode to NORMAL when the preview data cannot be
            // loaded. In that case the data file steps below still run as in normal mode, but
            // plugins are not loaded through this branch.
            if (runningMode == OptimizelyRunningMode.PREVIEW) {
                setupPreviewMode();
            } else {
                new OptimizelyClassLoaderTask(this)
                        .loadPlugins(true)
                        .executeOnExecutor(OptimizelyThreadPoolExecutor.instance());
            }

            // Check to see if the user forced a bucket value through the API
            if (sharedInstance().data.isImplementorAttemptingToForceBucket()) {
                sharedInstance().userId = null;
                sharedInstance().getUserDefaults(context).edit().remove(kOptimizelyDefaultsUserIdKey).commit();
            }

            // A successfully loaded local data file turns off further data loading right away, so
            // experiments can be served from the cached file while the network fetch is still
            // pending.
            final boolean loadedLocalDataFile = getOptimizelyData().loadLocalDataFile();
            if (loadedLocalDataFile) {
                getOptimizelyData().setShouldLoadData(false);
            }
            // Schedule periodic data file downloads
            startNetworkTimer();

            // Used to measure how long the remote data file takes to arrive. For example, a start
            // at 1000 ms with a download finishing at 1850 ms records 850 for WAIT_FOR_DATA_FILE.
            final Long timeStarted = System.currentTimeMillis();

            // If the pre-run check says the SDK should not run, everything is stopped and
            // listeners get a failure event. The network timer scheduled just above is cancelled
            // by stopOptimizely.
            if(!OptimizelyPreRunActions.checkIfOptimizelyShouldRun(this)) {
                verboseLog(false, LOG_TAG, "Start was cancelled by action endpoint check");
                stopOptimizely();
                integrationEventsDispatcher.sendOptimizelyFailedToStart(
                        "Optimizely start was cancelled by the kill switch");
                return false;
            }

            // A version disabled after a crash resets the state to NOT_STARTED rather than
            // STOPPED, so a later start call goes through setup again instead of returning early.
            // The network timer scheduled just above is cancelled.
            if ( OptimizelyUtils.isDisabled(this, new VersionResolver(this)) ) {
                dataDownloadHandler.removeCallbacksAndMessages(null);
                startState = OptimizelyStartState.NOT_STARTED;
                verboseLog(true, LOG_TAG, "Optimizely is disabled for this version on this device because of a crash.");
                return false;
            }

            // The outcome of start is only decided in continueStart, through one of these
            // callbacks. The true returned below means only that the startup sequence was
            // launched.
            getOptimizelyData().fetchRemoteDataFile(new OptimizelyNetworkResult<String>() {
                @Override
                public void onDownloadFinished(String result) {
                    getOptimizelyTimeSeriesEventManager().trackEventWithMetric(WAIT_FOR_DATA_FILE,
                            System.currentTimeMillis() - timeStarted);
                    // Any successful download counts as having a data file, whether or not a local
                    // copy was loaded earlier.
                    continueStart(true);
                }

                @Override
                public void onDownloadError(int errorStatusCode) {
                    // continue with the local data file unless the error code is 3585
                    continueStart(loadedLocalDataFile && errorStatusCode != 3585);
                }
            }, allowHttpOnMainThreadForFirstDownload);
        }
        return true;
    }

    /**
     * Called exactly once per start, from one of the fetch callbacks, and it turns data loading
     * off in every case. A data file that has no runnable experiments stops the SDK just as a
     * missing data file does. Only the success path sets STARTED and starts the delayed plugins.
     */
    private void continueStart(boolean gotDataFile) {
        // We've either loaded a local data file or downloaded a network data file
        // It's time to see if we should continue
        getOptimizelyData().setShouldLoadData(false);
        if (gotDataFile) {
            if (!getOptimizelyData().hasRunnableExperiments()) {
                getOptimizelyTimeSeriesEventManager().trackEventWithMetric(NO_RUNNING_EXP);
                String failureMessage = "Optimizely shutdown because there are no running experiments.";
                verboseLog(LOG_TAG, failureMessage);
                integrationEventsDispatcher.sendOptimizelyFailedToStart(failureMessage);
                // Don't log the "set verbose logging" prompt if they have it enable
                // but the proect simply has no running experiments
                if (!verboseLogging) {
                    logPrompt();
                }
                stopOptimizely();
            } else {
                // STARTED is set before listeners and plugins are notified, so callbacks that call
                // getExperimentDataById or getAudiences already see the started state.
                startState = OptimizelyStartState.STARTED;
                verboseLog(LOG_TAG, "Optimizely SDK version " + Build.sdkVersion() + " started");
                verboseLog(LOG_TAG, String.format("Running in %s mode.", runningMode));
                if (!verboseLogging) {
                    verboseLog(LOG_TAG, "Set verboseLogging(true) to see debug output");
                }
                getOptimizelyTimeSeriesEventManager().trackEventWithMetric(START_SUCCESS);
                integrationEventsDispatcher.sendOptimizelyStarted();
                // Plugin configs have to be loaded before the delayed plugins start, because those
                // plugins read their configuration when they start.
                getPluginRegistry().loadPluginConfigs();
                getPluginRegistry().startDelayedPlugins();
            }
        } else {
            getOptimizelyTimeSeriesEventManager().trackEventWithMetric(START_FAILED);
            String failureMessage = "Optimizely failed to start because it could not download the data file.";
            verboseLog(true, LOG_TAG, failureMessage);
            integrationEventsDispatcher.sendOptimizelyFailedToStart(failureMessage);
            if (!verboseLogging) {
                logPrompt();
            }
            // One more background fetch is issued without a callback, so the file can be stored
            // for a later launch even though this start has already failed.
            getOptimizelyData().fetchRemoteDataFile(null, false);
            stopOptimizely();
        }
    }

    private void logPrompt() {
        verboseLog(true, LOG_TAG, "Set verboseLogging(true) to see debug output");
    }

    private boolean isAndroidSDKSupported() {
        try {
            int currentSDKVersion = android.os.Build.VERSION.SDK_INT;
            if(currentSDKVersion < MINIMUM_ANDROID_API_REQUIRED) {
                return false;
            }
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Sets STOPPED first, so that dispatchEvents and startNetworkTimer refuse to schedule more
     * work even if the teardown below throws. The views and dataDownloadHandler are assigned only
     * during start, so a stop before setup throws, and the exception is only logged.
     */
    public void stopOptimizely() {
        startState = OptimizelyStartState.STOPPED;
        try {
            views.stop();
            sharedDataStore.getDatabaseRunner().quit();
            if (dispatchHandler != null) {
                dispatchHandler.removeCallbacksAndMessages(null);
            }
            // Removing every callback cancels the periodic data file download.
            dataDownloadHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            verboseLog(true,"Stop Optimizely", "Failed to stop with error %s", e.getLocalizedMessage());
        }
    }

    /**
     * Validate whether the optimizely key is properly formed
     *
     * @param apiTokenComponents
     * @return true if the APIToken is valid
     */
    private boolean validateOptimizelyInstall(@NonNull String[] apiTokenComponents) {
        if (apiTokenComponents.length != 2) {
            verboseLog(LOG_TAG,"Invalid Optimizely API Token");
            return false;
        }
        return true;
    }

    /**
     * Creating a Handler throws on a thread that has no Looper. In that case a Looper is prepared
     * for the current thread and the Handler is created again. That Looper is never looped here.
     */
    private void initializeSubComponentsAndSetDefaults(@NonNull Application application) {
        try {
            dispatchHandler  = new Handler();
        }
        catch (RuntimeException ex) {
            Looper.prepare();
            dispatchHandler  = new Handler();
        }

        // An OkHttpClient supplied through setHttpClient before start is kept as it is. Only the
        // default client gets the HTTP/2 and HTTP/1.1 protocol list and the debug interceptor.
        if (httpClient == null) {
            httpClient = new OkHttpClient();
            httpClient.setProtocols
                    (Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1));
            if (networkDebugger != null) {
                httpClient.interceptors().add(networkDebugger);
            }
        }

        // Replaces the data store and time series manager that the protected constructor created,
        // so events recorded before start stay with the old store and manager objects.
        sharedDataStore = new OptimizelyDataStore(this, true);
        cdnDownloader = new OptimizelyDownloader(this);

        tsEventsManager = new OptimizelyTimeSeriesEventsManager(this, sharedDataStore);
        eventsManager = new OptimizelyEventsManager(this, sharedDataStore, OptimizelyThreadPoolExecutor.instance());
        logManager = new OptimizelyLogManager(this, sharedDataStore, OptimizelyThreadPoolExecutor.instance());
        screenshot = new OptimizelyScreenshot(this);

        views = new OptimizelyViews(application, this,
                new GoalHandler(this), screenshot, new ActiveChangesStack(this));

        previewManager = new OptimizelyPreview(this);
        // Assets use their own OkHttpClient rather than httpClient, so settings and interceptors
        // on the shared client do not apply to asset downloads.
        assets = new OptimizelyAssets(this, new OkHttpClient());
        fontsManager = new OptimizelyFontsManager(this, new OptimizelyFontAnalyzer(this));

        audiencesManager = new OptimizelyAudiencesManager(this, new DimensionsEvaluatorFactory(this));

        // Swaps the test storage from the protected constructor for one backed by shared
        // preferences.
        centralDictionary = OptimizelyStorageFactory.getSharedPreferenceInstance(this);

        OptimizelyUncaughtExceptionHandler.start(this);
    }

    /**
     * Reads the edit and preview flags that were persisted by an earlier launch, and clears each
     * flag it finds so that the mode applies to one launch only. If both flags are set, preview is
     * checked last and wins.
     */
    private class SetupModeFlagsTask extends AsyncTask<Void, Void, Void> {
        @Nullable
        @Override
        @TargetApi(9)
        protected Void doInBackground(Void... params) {
            SharedPreferences userDefaults = getUserDefaults(getCurrentContext());
            Boolean isEditMode = userDefaults.getBoolean("OptimizelyEditMode", false);
            if (isEditMode) {
                //remove editmode default
                userDefaults.edit().putBoolean("OptimizelyEditMode", false).apply();
                runningMode = OptimizelyRunningMode.EDIT;

            }
            Boolean isPreviewMode = userDefaults.getBoolean("OptimizelyPreviewMode", false);
            if (isPreviewMode) {
                userDefaults.edit().putBoolean("OptimizelyPreviewMode", false).apply();
                runningMode = OptimizelyRunningMode.PREVIEW;
            }
            return null;
        }
    }

    /**
     * Registers every editor socket handler before startSocket(), so that no message arrives
     * without its handler. Several listeners share "getAll", and the visual ones are registered
     * only when visual experiments are enabled.
     */
    @TargetApi(11)
    private void setupEditMode() {
        PreviewFloatingActionButton.start(this);
        socket = new OptimizelySocket(apiToken, OptimizelyUtils.deviceId(), this);
        socket.addListener("getAll", new DeviceInfoListener(this));
        if (isVisualExperimentsEnabled()) {
            socket.addListener("getAll", new EditorClearChangesListener(this));
            socket.addListener("getAll", new ViewsHierarchyListener(views, this));
            if (screenshot != null) {
                socket.addListener("getAll", new ScreenshotListener(screenshot));
            }
            socket.addListener("getView", new ViewListener(views, this));
            socket.addListener("setViewProperty", new ViewPropertyListener(views, this));
            socket.addListener("getScreenshot", new ScreenshotListener(screenshot));
            socket.addListener("highlightView", new NoOpListener());
            socket.addListener("getAll", new AssetListener(assets));
            socket.addListener("getAll", new FontsListener(this));
        }
        socket.addListener("changeVariation", new ChangeVariationListener(views, codeBlocks, variables, this));
        socket.addListener("getAll", new CodeBlockListener(codeBlocks));
        socket.addListener("getAll", new VariableListener(variables));
        socket.addListener("setCodeTest", new RegisterCodeBlockListener(codeBlocks, this));
        socket.addListener("setVariable", new RegisterVariableListener(variables, this));
        socket.addListener("startPreview", new StartPreviewListener(this));
        socket.startSocket();
        new OptimizelyClassLoaderTask(this)
                .loadFields(true)
                .loadPlugins(true)
                .executeOnExecutor(OptimizelyThreadPoolExecutor.instance());

        integrationEventsDispatcher.sendOptimizelyEditorEnabled();
    }

    /**
     * Preview mode forces verbose logging on, and it creates the log buffer that verboseLog and
     * trackGoal append to. If the preview data fails to load, the method falls back to NORMAL
     * before any of that is set up.
     */
    @TargetApi(11)
    private void setupPreviewMode() {
        verboseLogging = true;
        boolean loadedPreviewData = getPreviewManager().loadPreviewData();
        if (loadedPreviewData == false) {
            runningMode = OptimizelyRunningMode.NORMAL;
            verboseLog(true, LOG_TAG, "Failed to load preview data");
            //fail gracefully and go to regular mode
            return;
        }

        new OptimizelyClassLoaderTask(this)
                .loadPlugins(true)
                .loadFields(true)
                .executeOnExecutor(OptimizelyThreadPoolExecutor.instance());


        PreviewFloatingActionButton.start(this);

        logBuffer = new OptimizelyLogBuffer();
        Map<String, String> experimentsToVariations = getPreviewManager().getHumanReadableExperimentsToVariations();

        for (Map.Entry<String, String> e : experimentsToVariations.entrySet()) {
            verboseLog(LOG_TAG, "Previewing Experiment %s with Variation %s", e.getKey(), e.getValue());
        }
    }

    /**
     * The handler is created on first use on the calling thread's Looper. Each run re-posts itself
     * only while the app is in the foreground, so the chain ends after backgrounding until
     * setAppInForeground(true) starts it again.
     */
    private void startNetworkTimer() {
        if (dataDownloadHandler == null)
            dataDownloadHandler = new Handler();

        if (dataFileDownloadInterval <= 0 || getStartState().equals(OptimizelyStartState.STOPPED)) return;

        dataDownloadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getRunningMode() == OptimizelyRunningMode.NORMAL) {
                    verboseLog(false, "Optimizely Network Timer", "Downloading data file from CDN");
                    getOptimizelyData().fetchRemoteDataFile(null, false);
                    // if still in foreground, continue
                    if (Optimizely.getAppInForeground()) {
                        // Clears any pending copy first, so a chain already restarted by
                        // setAppInForeground does not end up running twice.
                        dataDownloadHandler.removeCallbacksAndMessages(null);
                        dataDownloadHandler.
                                postDelayed(this,dataFileDownloadInterval);
                    }
                }
            }
        }, dataFileDownloadInterval);
    }

    /**
     * Delay in milliseconds between the last dispatchEvents call and the actual flush.
     */
    private static final long DEBOUNCE_THRESHOLD = 5000;

    /**
     * Flushes time series events and logs in every mode, but flushes conversion events only in
     * NORMAL mode. A run that happens after the app has gone to the background also reloads the
     * experiment data when foreground reloading is enabled.
     */
    @NonNull
    private final Runnable dispatchRunnable = new Runnable() {
        @Override public void run() {
            if (tsEventsManager != null) {
                tsEventsManager.flushEventsWithExponentialBackoff();
            }
            if (logManager != null) {
                logManager.flushLogs();
            }
            if (Optimizely.getRunningMode() == OptimizelyRunningMode.NORMAL) {
                if (eventsManager != null) {
                    eventsManager.flushEventsWithExponentialBackoff();
                }
                if (!appInForeground && shouldReloadExperimentsOnForegrounding) {
                    Optimizely.refreshExperimentData();
                }
            }
        }
    };

    /**
     * Debounces the flush. Each call cancels the pending run and schedules a new one 5000 ms
     * later, so calls at 0 s and 3 s produce a single flush at 8 s.
     */
    public void dispatchEvents() {
        if (!automaticEventSending){
            return;
        }

        // dispatchHandler exists only after start has begun, so events recorded earlier are not
        // scheduled from here.
        if (dispatchHandler == null) return;

        if (getStartState().equals(OptimizelyStartState.STOPPED)) return;

        dispatchHandler.removeCallbacks(dispatchRunnable);
        dispatchHandler.postDelayed(dispatchRunnable, DEBOUNCE_THRESHOLD);
    }

    /**
     * Only a transition from background to foreground restarts the download timer, which keeps
     * repeated true values from stacking timers.
     */
    public static void setAppInForeground(boolean value) {
        Optimizely sharedInstance = sharedInstance();
        if (!sharedInstance.appInForeground && value) {
            sharedInstance.startNetworkTimer();
        }
        sharedInstance.appInForeground = value;
    }

    public static boolean getAppInForeground() {
        return sharedInstance().appInForeground;
    }

    @Nullable
    public OptimizelySocket getSocket() {
        return this.socket;
    }

    /**
     * @see OptimizelyViews
     * @return the current OptimizelyViews object held by this instance
     */
    @NonNull
    public OptimizelyViews getViews() {
        return this.views;
    }

    @NonNull
    public String getProjectId() {
        // Returns an empty string before start instead of null.
        if(projectId == null) {
            verboseLog(true, LOG_TAG, "Tried to access project ID" +
                    " while Optimizely was not initialized. Returning dummy id");
            return "";
        }

        return this.projectId;
    }

    @NonNull
    public String getApiToken() {
        if(apiToken == null) {
            verboseLog(true, LOG_TAG, "Tried to access API token " +
                    "while Optimizely was not initialized. Returning dummy token");
            return "";
        }
        return this.apiToken;
    }

    /**
     *
     * @return Returns the current OptimizelyData object held by this instance
     */
    @NonNull
    public OptimizelyData getOptimizelyData() {
        return this.data;
    }

    /**
     *
     * @return Returns the current OptimizelyTimeSeriesEventsManager object held by this instance
     */
    @NonNull
    public OptimizelyTimeSeriesEventsManager getOptimizelyTimeSeriesEventManager() {
        return tsEventsManager;
    }

    /**
     *
     * @return Returns the current OptimizelyEventsMAnager object held by this instance
     */
    @NonNull public OptimizelyEventsManager getOptimizelyEventsManager() {
        return eventsManager;
    }

    @NonNull
    public IntegrationEventsDispatcher getIntegrationEventsDispatcher() {
        return this.integrationEventsDispatcher;
    }

    @NonNull public OptimizelyDataStore getSharedDataStore() {
        return this.sharedDataStore;
    }

    @NonNull public String instanceGetUserId(@NonNull Context context) {
        if (context == null) {
            verboseLog(true, "User ID", "Context can't be null.");
            return null;
        }
        if (userId != null) {
            return userId;
        }
        String toReturn = getPPID(context);
        if (toReturn == null) {
            toReturn = getRandomUserId(context);
        }
        userId = toReturn;
        return toReturn;
    }

    @Nullable
    public String getPPID(Context context) {
        if (context == null) {
            verboseLog(true, "PPID", "Context can't be null.");
            return null;
        }
        SharedPreferences prefs = getUserDefaults(context);
        return prefs.getString(kOptimizelyPPIDKey, null);
    }

    /**
     * Updates the cached user ID and the stored PPID together. A null ppid clears both, so the
     * next lookup falls back to the random UUID.
     */
    private void setPPID(@NonNull Context context, @Nullable String ppid) {
        if (context == null) {
            verboseLog(true, "PPID", "Context can't be null.");
            return ;
        }
        // update the instance ID
        userId = ppid;

        SharedPreferences prefs = getUserDefaults(context);
        if (ppid == null) {
            prefs.edit().remove(kOptimizelyPPIDKey).commit();
        } else {
            prefs.edit().putString(kOptimizelyPPIDKey, ppid).commit();
        }
    }

    /**
     * The random ID is created once and persisted with commit(), so the same device keeps the same
     * bucketing ID across launches until it is reset.
     */
    @Nullable
    public String getRandomUserId(Context context) {
        if (context == null) {
            verboseLog(true, "User ID", "Context can't be null.");
            return null;
        }

        SharedPreferences prefs = getUserDefaults(context);
        String userId = prefs.getString(kOptimizelyDefaultsUserIdKey, null);
        if (userId == null) {
            // Generate random UUID
            userId = UUID.randomUUID().toString();
            prefs.edit().putString(kOptimizelyDefaultsUserIdKey, userId).commit();
        }
        return userId;
    }

    /**
     * The preferences object is cached on first use, so the context passed to later calls is
     * ignored.
     */
    @NonNull
    public SharedPreferences getUserDefaults(@NonNull Context context){
        if (userDefaults == null) {
            userDefaults = context.getSharedPreferences(kOptimizelyDefaultsKey, Context.MODE_PRIVATE);
        }
        return userDefaults;
    }

    /**
     * Force the user in to re-bucket on the next app launch event. This will remove all of "old"
     * SharedPrefs, and reset the optimizelyUserId
     * @param userContext the context used to access the shared preferences
     */
    public static void resetUserBucketing(@NonNull Context userContext) {
        // Only allowed before start. The context is set temporarily so that getCurrentContext()
        // works, and then set back to null.
        if(getStartState() == OptimizelyStartState.NOT_STARTED) {
            sharedInstance().context = userContext;
            // Clearing the whole preference file also removes the PPID and the mode flags.
            sharedInstance().getCurrentContext().getSharedPreferences(kOptimizelyDefaultsKey, Context.MODE_PRIVATE).edit().clear().commit();
            sharedInstance().getOptimizelyData().removeDataFile();
            sharedInstance().userId = null;
            sharedInstance().getUserDefaults(userContext).edit().remove(kOptimizelyDefaultsUserIdKey).commit();
            sharedInstance().context = null;
        } else  {
            sharedInstance().verboseLog(true, LOG_TAG, "Optimizely.resetUserBucketing() needs to be called before Optimizely.startOptimizelyWithAPIToken(...)");
        }
    }

    @NonNull
    public Context getCurrentContext() {
        return this.context;
    }

    @Nullable
    public Activity getForegroundActivity() {
        return getViews().getCurrentActivity();
    }

    /**
     * Used to figure out if Optimizely is running in edit mode
     * @return bool edit mode enabled
     */
    @NonNull public Boolean isEditorEnabled() {
        return runningMode == OptimizelyRunningMode.EDIT;
    }

    /**
     * Used to figure out if Optimizely is running in preview mode
     * @return bool preview mode enabled
     */
    @NonNull
    public Boolean isPreviewEnabled() {
        return runningMode == OptimizelyRunningMode.PREVIEW;
    }

    /**
     * Whether the gesture that puts the app in to edit mode is enabled
     * @return yes or no.
     */
    public boolean isEditGestureEnabled() {
        return editGestureEnabled && !OptimizelyUtils.isAppStoreApp(getCurrentContext());
    }

    /**
     * When passed false, apps cannot enter edit mode via gesture
     */
    public static void setEditGestureEnabled(boolean flag) {
        sharedInstance().editGestureEnabled = flag;
    }

    /**
     * When passed false, visual experiments are not run
     */
    public static void setVisualExperimentsEnabled(boolean flag) {
        sharedInstance().visualExperiments = flag;
    }

    public boolean isVisualExperimentsEnabled() {
        return visualExperiments;
    }

    public boolean isEventRecordingEnabled() {
        return eventRecordingEnabled;
    }

    public static void setEventRecordingEnabled(boolean flag) {
        sharedInstance().eventRecordingEnabled = flag;
    }

    /**
     * Implementors can set the metadata with a custom ppid. This defaults to a randomly generated UUID
     * @param value The string used to create a ppid
     */
    public static void setUserId(@NonNull Context context, @Nullable String value) {
        sharedInstance().setPPID(context, value);
    }

    /**
     * Returns the user ID, either the custom ppid or a randomly generated UUID
     *
     * @return the user ID
     */
    @NonNull
    public static String getUserId(@NonNull Context context) {
        return sharedInstance().instanceGetUserId(context);
    }

    public int getNetworkTimeout() {
        return networkTimeout;
    }

    @NonNull public Thread.UncaughtExceptionHandler getUncaughtExceptionHandler() {
        return Thread.getDefaultUncaughtExceptionHandler();
    }

    @NonNull
    public Application getApplication() {
        return application;
    }

    /**
     * STARTING counts as active, so events and logs are accepted while the data file is still
     * being downloaded.
     */
    public boolean isActive() {
        return this.startState != OptimizelyStartState.NOT_STARTED
                && this.startState != OptimizelyStartState.STOPPED;
    }

    @NonNull
    public OptimizelyIdManager getIdManager() {
        return idManager;
    }

    @NonNull
    public OptimizelyDownloader getDownloader() { return cdnDownloader; }

    @NonNull
    public OptimizelyAssets  getAssets() {
        return assets;
    }

    @NonNull
    public OptimizelyScreenshot getScreenshot() {
        return screenshot;
    }

    @NonNull
    public OptimizelyFontsManager getFontsManager() {
        return fontsManager;
    }

    @NonNull
    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    @NonNull
    public PluginRegistry getPluginRegistry() {
        return pluginRegistry;
    }

    @Nullable
    public OptimizelyLogBuffer getLogBuffer() {
        return logBuffer;
    }

    public static void setHttpClient(@Nullable OkHttpClient newClient) {
        if (newClient != null)
            sharedInstance().httpClient = newClient;
    }

    static void setSocketHost(@NonNull String webSocketHostname) {
        OptimizelySocket.SOCKET_HOSTNAME = webSocketHostname;
    }

    public OptimizelyAudiencesManager getAudiencesManager() {
        return this.audiencesManager;
    }

    @NonNull
    public static JSONArray getAudiences() {
        JSONArray outputAudiences = new JSONArray();
        if(Optimizely.sharedInstance != null && sharedInstance.startState == OptimizelyStartState.STARTED) {
            Map<String, Object> audiences = sharedInstance.getOptimizelyData().getAudiences();
            for (Map.Entry<String, Object> entry : audiences.entrySet()) {
                try {
                    JSONObject audience = new JSONObject();
                    audience.put("audience_id", entry.getKey());
                    audience.put("name", ((Map) entry.getValue()).get("name"));
                    audience.put("conditions", ((Map) entry.getValue()).get("conditions"));
                    outputAudiences.put(audience);
                } catch (JSONException e) {
                    sharedInstance.verboseLog(true, LOG_TAG, "Error putting Object into audience. Error: %s", e.getLocalizedMessage());
                }
            }
        }
        return outputAudiences;
    }

    /**
     * Unlike getAudiences, this does not check the start state. The audiences manager is created
     * only during start, so before start this returns false.
     */
    public static boolean isUserInAudience(@NonNull String audienceId) {
        Map<String, Object> audiences = sharedInstance().getOptimizelyData().getAudiences();
        OptimizelyAudiencesManager audiencesManager = sharedInstance().getAudiencesManager();
        if(audiencesManager != null) {
            return sharedInstance().getAudiencesManager().checkUserForAudience(audienceId, audiences);
        } else {
            return false;
        }
    }

    // ---------------------------------
    // region Logging
    // ---------------------------------

    /**
     * Records a goal in the preview log buffer and logs it
     * @param component the class or area of code tracking the goal
     * @param descriptionFormatString  the format string
     * @param formatArgs  any placeholder for the format string
     */
    public void trackGoal(@NonNull String component, @NonNull String descriptionFormatString, @NonNull Object... formatArgs) {
        // The preview buffer gets a line formatted as "[component] description". The console copy
        // is formatted again by verboseLog.
        String description = String.format(descriptionFormatString, formatArgs);
        if (logBuffer != null) {
            logBuffer.goal(String.format("[%s] %s", component, description));
        }
        verboseLog(false, component, descriptionFormatString, formatArgs);
    }

    /**
     * Report caught errors using caught exception and a custom reporting
     *
     * @param component  the class or area of code causing the error
     * @param className  the exception triggering the error
     * @param descriptionFormatString  the format string
     * @param formatArgs  any placeholder for the format string
     */
    public void errorInComponent(@NonNull String component, @NonNull String className, @NonNull String descriptionFormatString, @NonNull Object... formatArgs) {
        // Errors go to the log manager and the time series metrics only while the instance is
        // active, but they are always offered to verboseLog.
        String description = String.format(descriptionFormatString, formatArgs);
        String errorMessage = String.format("[%1$s] %2$s", component, description);
        //keyword so that static analysis won't paint everything red
        assert errorMessage != null;
        if (isActive()) {
            if (logManager != null) {
                logManager.log(className, errorMessage);
            }
            if (tsEventsManager != null) {
                tsEventsManager.trackEventWithMetric(ERROR_OCCURRED);
            }
        }
        verboseLog(true, component, "(ERROR) " + descriptionFormatString, formatArgs);
    }

    public void verboseLog(@NonNull String className, @NonNull String descriptionFormatString, @NonNull Object... formatArgs) {
        verboseLog(false, className, descriptionFormatString, formatArgs);
    }

    /**
     * Logs a message when verbose logging is enabled or the app runs in preview mode.
     *
     * @param isError true to log the message as an error
     * @param className the component the message comes from
     * @param descriptionFormatString the format string
     * @param formatArgs any placeholder for the format string
     */
    public void verboseLog(boolean isError, @NonNull String className, @NonNull String descriptionFormatString, @NonNull Object... formatArgs) {
        // Nothing is formatted or printed unless verbose logging is on or the app is in preview
        // mode. Only messages flagged as errors go into the preview log buffer.
        if (verboseLogging || getRunningMode() == OptimizelyRunningMode.PREVIEW) {
            String description = String.format(descriptionFormatString, formatArgs);
            String logString = (String.format("[%1$s] %2$s", className, description));
            if (isError) {
                logError(logString);
                if (logBuffer != null) {
                    logBuffer.error(logString);
                }
            } else {
                logDebug(logString);
            }
        }
    }

    private static void logError(String logString) {
        Log.e(LOG_TAG, logString);
        if (isRoboUnitTest()) {
            logger.log(Level.SEVERE, logString);
        }
    }

    private static void logDebug(String logString) {
        Log.d(LOG_TAG, logString);
        if (isRoboUnitTest()) {
            logger.log(Level.INFO, logString);
        }
    }

    /**
     * The class lookup runs once, and the result is cached in static fields. Under Robolectric,
     * messages are also sent to java.util.logging.
     */
    private static boolean isRoboUnitTest()
    {
        if (checkedForRobo) return isRoboTest;
        try {
            Class.forName("org.robolectric.Robolectric", false, ClassLoader.getSystemClassLoader());
            isRoboTest = true;
        }
        catch (final ClassNotFoundException e) {
            isRoboTest = false;
        }
        checkedForRobo = true;
        return isRoboTest;
    }
    // ---------------------------------
    // endregion
    // ---------------------------------

    // ---------------------------------
    // region Socket Methods
    // ---------------------------------

    public boolean sendMap(@NonNull Map<String, Object> object) {
        // If the socket has been closed, edit mode is dropped and the SDK is stopped. That path
        // still returns true, and only a missing socket returns false.
        if (socket == null) {
            verboseLog(true, LOG_TAG, "Tried to send message when the socket is not ready. Check your network connection and try entering edit mode again.");
            return false;
        }
        try {
            socket.sendMap(object);
        } catch (NullPointerException pointerException) {
            verboseLog(true, LOG_TAG, "Tried to send message when the socket is not ready. Check your network connection and try entering edit mode again.");
            return false;
        } catch (IllegalStateException ex) {
            verboseLog(true, LOG_TAG, "Socket closed due to inactivity. Restart your app and" +
                    "re-enter edit mode when you're ready to continue editing.");
            runningMode = OptimizelyRunningMode.NORMAL;
            stopOptimizely();
        }
        return true;
    }

    public boolean sendObjectImmediate(@NonNull JsonObject object) {
        if (socket == null) {
            verboseLog(true, LOG_TAG, "Tried to send message when the socket is not ready. Check your network connection and try entering edit mode again.");
            return false;
        }

        try {
            socket.sendObjectImmediate(object);
        } catch (NullPointerException pointerException) {
            verboseLog(true,LOG_TAG, "Tried to send message when the socket is not ready. Check your network connection and try entering edit mode again.");
            return false;
        } catch (IllegalStateException ex) {
            verboseLog(true,LOG_TAG, "Socket closed due to inactivity. Restart your app and" +
                    "re-enter edit mode when you're ready to continue editing.");
            runningMode = OptimizelyRunningMode.NORMAL;
            stopOptimizely();
        }
        return true;
    }

    public void socketBatchBegin() {
        if (socket == null){
            verboseLog(true, LOG_TAG, "Tried to send message on null socket");
            return;
        }
        socket.batchBegin();
    }

    /**
     * Flushes messages queued since socketBatchBegin. A closed socket drops edit mode and stops
     * the SDK, the same as the single-message send methods.
     */
    public void socketBatchEnd() {
        if(socket == null) {
            verboseLog(true, LOG_TAG, "Tried to send message when the socket is not ready. Check your network connection and try entering edit mode again.");
            return;
        }
        try {
            socket.batchEnd();
        } catch (IOException e) {
            verboseLog(true,LOG_TAG, "Error sending messages " + e.getLocalizedMessage());
        } catch (NullPointerException pointerException) {
            verboseLog(true,LOG_TAG, "Tried to send message when the socket is not ready. Check your network connection and try entering edit mode again.");
        } catch (IllegalStateException ex) {
            verboseLog(true, LOG_TAG, "Socket closed due to inactivity. Restart your app and" +
                    "re-enter edit mode when you're ready to continue editing.");
            runningMode = OptimizelyRunningMode.NORMAL;
            stopOptimizely();
        }
    }

    // ---------------------------------
    // endregion
    // ---------------------------------

    @NonNull
    public OptimizelyCodeBlocks getOptimizelyCodeBlocks() {
        return this.codeBlocks;
    }

    @NonNull public OptimizelyVariables getOptimizelyVariables() {
        return this.variables;
    }

    @NonNull public OptimizelyPreview getPreviewManager() {
        return this.previewManager;
    }

    /**
     * Enum type to hold the mode
     */
    public enum OptimizelyRunningMode {
        NORMAL("Normal"), EDIT("Edit"), PREVIEW("Preview");

        @NonNull private final String runningModeName;

        OptimizelyRunningMode(@NonNull String string) {
            runningModeName = string;
        }

        @NonNull public String toString() { return runningModeName; }
    }

    /**
     * Enum to hold the start state of optimizely
     */
    public enum OptimizelyStartState {
        NOT_STARTED, STARTING, STARTED, STOPPED
    }

}
