/*
 * A plugin starts only when three things hold at once: its id is registered, its id has an entry
 * in configs, and its id is not in delayed. registerPlugin, enablePlugin and startDelayedPlugins
 * each recheck through startIfReady, so registering before or after enabling gives the same
 * result. The started set makes each id start at most once for the registry's lifetime.
 */
package com.optimizely.integration;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.optimizely.Optimizely;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Keeps the registered plugins and starts each enabled one once, with its config. A plugin
 * registered with a delayed start waits for startDelayedPlugins.
 */
public class PluginRegistry {
    @NonNull
    private final Optimizely optimizely;
    @NonNull
    private final Map<String, OptimizelyPlugin> plugins = new HashMap<>();
    /**
     * Presence of the key, not its value, marks a plugin as enabled, because a plugin can be
     * enabled with a null config.
     */
    @NonNull
    private final Map<String, JSONObject> configs = new HashMap<>();
    @NonNull
    private final Set<String> delayed = new HashSet<>();
    @NonNull
    private final Set<String> started = new HashSet<>();

    public PluginRegistry(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    public synchronized void registerPlugin(@NonNull OptimizelyPlugin plugin, boolean delayStart) {
        // Registering again under the same id replaces the stored plugin, but if that id already
        // started, the new object is never started.
        plugins.put(plugin.getPluginId(), plugin);
        if (delayStart) {
            delayed.add(plugin.getPluginId());
        }
        startIfReady(plugin.getPluginId());
    }

    public synchronized void enablePlugin(@NonNull String pluginId, @Nullable JSONObject config) {
        // Enabling again replaces the stored config; an already started plugin is not restarted
        // with it.
        configs.put(pluginId, config);
        startIfReady(pluginId);
    }

    /**
     * Enables the plugins that the data file configures.
     */
    public void loadPluginConfigs() {
        // This method is not synchronized; each enablePlugin call takes the lock on its own, so
        // other calls can interleave between ids.
        JSONObject pluginConfigs = optimizely.getOptimizelyData().getPluginConfigs();
        if (pluginConfigs != null) {
            for (Iterator<String> ids = pluginConfigs.keys(); ids.hasNext(); ) {
                String pluginId = ids.next();
                enablePlugin(pluginId, pluginConfigs.optJSONObject(pluginId));
            }
        }
    }

    public synchronized void startDelayedPlugins() {
        // Lifts the delay for every id. A plugin registered later with delayStart true is delayed
        // again and waits for the next call.
        delayed.clear();
        for (String pluginId : plugins.keySet()) {
            startIfReady(pluginId);
        }
    }

    private void startIfReady(@NonNull String pluginId) {
        OptimizelyPlugin plugin = plugins.get(pluginId);
        // started.add runs last, so an id is marked started only when the other checks pass. Its
        // false result on a later call is what blocks a second start.
        if (plugin != null && configs.containsKey(pluginId) && !delayed.contains(pluginId) && started.add(pluginId)) {
            optimizely.verboseLog("PluginRegistry", "Starting plugin %s", pluginId);
            // The plugin's start runs on the caller's thread while the registry lock is held.
            plugin.start(optimizely, configs.get(pluginId));
        }
    }
}
