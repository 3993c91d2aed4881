/*
 * Runs up to two jobs on an AsyncTask background thread: forcing the app's Application and
 * manifest activity classes to initialise, then finding OptimizelyPlugin implementations through
 * ServiceLoader and registering each one. Chained setters pick the jobs before execute. Both flags
 * start false, so a task executed without setting either does nothing. A class that fails to load
 * is logged and skipped, and the task goes on.
 */
package com.optimizely.Editor;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.optimizely.Optimizely;
import com.optimizely.integration.OptimizelyPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Loads, in the background, the plugins that ServiceLoader finds and registers them, and
 * initialises the app's Application and activity classes so that their static live variables and
 * code blocks exist before the editor asks for them.
 */
public class OptimizelyClassLoaderTask extends AsyncTask<Void, Void, Void> {
    private static final String COMPONENT = "OptimizelyClassLoaderTask";

    @NonNull
    private final Optimizely optimizely;
    private boolean loadPlugins;
    private boolean loadFields;

    public OptimizelyClassLoaderTask(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    /**
     * Returns this so the setters chain; set the flags before execute, because doInBackground
     * reads them on the worker thread.
     */
    @NonNull
    public OptimizelyClassLoaderTask loadPlugins(boolean loadPlugins) {
        this.loadPlugins = loadPlugins;
        return this;
    }

    @NonNull
    public OptimizelyClassLoaderTask loadFields(boolean loadFields) {
        this.loadFields = loadFields;
        return this;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (loadFields) {
            initialiseAppClasses();
        }
        if (loadPlugins) {
            // Uses the plugin interface's own class loader; the iterator creates each provider
            // only when the loop reaches it.
            for (OptimizelyPlugin plugin : ServiceLoader.load(OptimizelyPlugin.class, OptimizelyPlugin.class.getClassLoader())) {
                Optimizely.registerPlugin(plugin);
            }
        }
        return null;
    }

    private void initialiseAppClasses() {
        Context context = optimizely.getCurrentContext();
        List<String> classNames = new ArrayList<>();
        // The Application class goes first, so it is still initialised when the activity list
        // cannot be read.
        classNames.add(optimizely.getApplication().getClass().getName());
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            // activities is null when the manifest declares none.
            if (info.activities != null) {
                for (ActivityInfo activity : info.activities) {
                    classNames.add(activity.name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            optimizely.verboseLog(true, COMPONENT, "Could not list the app's activities");
        }
        for (String className : classNames) {
            try {
                // Passing true runs each class's static initialisers; ExceptionInInitializerError
                // is a LinkageError, so a failing initialiser is logged and the loop moves on to
                // the next class.
                Class.forName(className, true, context.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                optimizely.verboseLog(true, COMPONENT, "Could not load %s", className);
            }
        }
    }
}
