/*
 * Registers for the application's activity lifecycle callbacks on construction and tracks the
 * current activity and a resumed-activity count that sets the SDK's foreground flag. On each
 * resume it hooks the window for the edit gesture, then walks the decor view to attach tap-goal
 * delegates and apply the active variations' view changes, matched by Optimizely id. Property
 * changes go through setProperty; in edit mode it first pushes the old value onto the shared
 * ActiveChangesStack, so undoChanges can restore it through applyProperty. The class also
 * describes views and the view tree for the editor, and flushes events on every pause.
 */
package com.optimizely.View;

import android.app.Activity;
import android.app.Application;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.optimizely.Core.OptimizelyData;
import com.optimizely.JSON.OptimizelyExperiment;
import com.optimizely.Network.OptimizelyScreenshot;
import com.optimizely.Optimizely;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Follows the app's activities: keeps the current one, tells the SDK when the app comes to the
 * foreground or goes to the background, applies the running variations' view changes, sends taps
 * on views with an Optimizely id as tap goals and watches for the edit gesture (four fingers).
 * Properties: text, textColor, backgroundColor, visibility, image (URL) and font (asset font name).
 */
public class OptimizelyViews implements Application.ActivityLifecycleCallbacks {
    private static final String COMPONENT = "OptimizelyViews";
    /**
     * A touch with this many pointers or more counts as the edit gesture.
     */
    private static final int kEditGestureFingers = 4;

    @NonNull
    private final Application application;
    @NonNull
    private final Optimizely optimizely;
    @NonNull
    private final GoalHandler goalHandler;
    @NonNull
    private final OptimizelyScreenshot screenshot;
    @NonNull
    private final ActiveChangesStack activeChanges;
    @Nullable
    private Activity currentActivity;
    /**
     * Resumes minus pauses, never below zero. A pause that brings it to zero marks the app as in
     * the background.
     */
    private int resumedActivities;

    public OptimizelyViews(@NonNull Application application, @NonNull Optimizely optimizely,
                           @NonNull GoalHandler goalHandler, @NonNull OptimizelyScreenshot screenshot,
                           @NonNull ActiveChangesStack activeChanges) {
        this.application = application;
        this.optimizely = optimizely;
        this.goalHandler = goalHandler;
        this.screenshot = screenshot;
        this.activeChanges = activeChanges;
        // Callbacks start from construction on; stop() unregisters them.
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * Stops following the activities.
     */
    public void stop() {
        application.unregisterActivityLifecycleCallbacks(this);
    }

    @NonNull
    public GoalHandler getGoalHandler() {
        return goalHandler;
    }

    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
        resumedActivities++;
        // Every resume sets the foreground flag to true, whatever the count was.
        Optimizely.setAppInForeground(true);
        watchEditGesture(activity.getWindow());
        // Null means the whole decor view of the activity just stored as current.
        applyRunningChanges(null);
    }

    /**
     * Gives a view of the current activity and its descendants (the whole window when root is
     * null) the tap-goal hook and, while the SDK is active, the running variations' changes; an
     * experiment whose changes show counts as viewed. Does nothing while no activity is resumed.
     */
    public void applyRunningChanges(@Nullable View root) {
        // With no current activity, for example after its pause and before the next resume, there
        // is no window to walk.
        if (currentActivity == null) {
            return;
        }
        if (root == null) {
            root = currentActivity.getWindow().getDecorView();
        }
        // Tap hooks are attached even when visual experiments are disabled or the SDK is inactive.
        trackTaps(root);
        if (optimizely.isVisualExperimentsEnabled() && optimizely.isActive()) {
            for (OptimizelyExperiment experiment : optimizely.getOptimizelyData().getRunningExperiments()) {
                // An experiment counts as viewed only if some view under root carried one of its
                // ids. Experiments are applied in order, so a later one's value for the same view
                // property overwrites an earlier one's.
                if (applyChanges(experiment.getActiveVariation().getViews(), root)) {
                    OptimizelyData.markExperimentAsViewedIfNecessary(experiment, optimizely);
                }
            }
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Clears the current activity only when that activity is the one pausing, so a late pause
        // of an older activity keeps a newer current one.
        if (currentActivity == activity) {
            currentActivity = null;
        }
        // Clamping keeps an unmatched pause from driving the count negative: a count of 0 stays 0.
        resumedActivities = Math.max(0, resumedActivities - 1);
        if (resumedActivities == 0) {
            Optimizely.setAppInForeground(false);
        }
        // Every pause flushes queued events, not only the pause that sends the app to the
        // background.
        optimizely.dispatchEvents();
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }

    /**
     * Applies view changes (Optimizely id to property to value) to the current activity.
     *
     * @return true if a view of the current activity had one of the ids
     */
    public boolean applyChanges(@NonNull Map<String, Map<String, String>> viewChanges) {
        return currentActivity != null && applyChanges(viewChanges, currentActivity.getWindow().getDecorView());
    }

    /**
     * For each id, every matching view gets every property of that change. applied becomes true
     * once any view matched, even if setProperty then caught and logged a failure.
     */
    private boolean applyChanges(@NonNull Map<String, Map<String, String>> viewChanges, @NonNull View root) {
        boolean applied = false;
        for (Map.Entry<String, Map<String, String>> change : viewChanges.entrySet()) {
            List<View> found = new ArrayList<>();
            collect(root, change.getKey(), found);
            for (View view : found) {
                for (Map.Entry<String, String> property : change.getValue().entrySet()) {
                    setProperty(view, property.getKey(), property.getValue());
                }
                applied = true;
            }
        }
        return applied;
    }

    /**
     * @return the current activity's views with the Optimizely id
     */
    @NonNull
    public List<View> findViewsByOptimizelyId(@NonNull String optimizelyId) {
        List<View> found = new ArrayList<>();
        if (currentActivity != null) {
            collect(currentActivity.getWindow().getDecorView(), optimizelyId, found);
        }
        return found;
    }

    /**
     * Changes a property; in edit mode the replaced value is kept on the changes stack, for the
     * editor to undo.
     */
    public void setProperty(@NonNull View view, @NonNull String property, @Nullable Object value) {
        // The old value is read before the new one is applied, so the stack holds the pre-change
        // value. A getProperty failure, such as a ClassCastException for "text" on a non-TextView,
        // stops before anything is applied and is only logged.
        try {
            if (Optimizely.getRunningMode() == Optimizely.OptimizelyRunningMode.EDIT) {
                activeChanges.push(view, property, getProperty(view, property));
            }
            applyProperty(view, property, value);
        } catch (RuntimeException e) {
            optimizely.verboseLog(true, COMPONENT, "Cannot set %s of %s: %s", property,
                    view.getClass().getSimpleName(), e.getLocalizedMessage());
        }
    }

    /**
     * Undoes the changes made so far, newest first.
     */
    public void undoChanges() {
        activeChanges.undoAll(this);
    }

    /**
     * Sets a property from a data file value (a String) or from a value that getProperty returned.
     */
    void applyProperty(@NonNull View view, @NonNull String property, @Nullable Object value) {
        // Each property takes two value shapes. Strings from the data file are parsed ("#RRGGBB"
        // colors, "gone" or "invisible", an image URL, a font name). Non-String values are the
        // objects getProperty returned, and they are set back directly.
        switch (property) {
            case "text":
                ((TextView) view).setText((CharSequence) value);
                break;
            case "textColor":
                if (value instanceof String) {
                    ((TextView) view).setTextColor(Color.parseColor((String) value));
                } else {
                    ((TextView) view).setTextColor((ColorStateList) value);
                }
                break;
            case "backgroundColor":
                if (value instanceof String) {
                    view.setBackgroundColor(Color.parseColor((String) value));
                } else {
                    // A restored background is the saved Drawable, because getProperty saves
                    // getBackground() rather than a color.
                    view.setBackground((Drawable) value);
                }
                break;
            case "visibility":
                // An Integer is a saved visibility constant. Any String other than "gone" or
                // "invisible" means VISIBLE.
                view.setVisibility(value instanceof Integer ? (Integer) value
                        : "gone".equals(value) ? View.GONE : "invisible".equals(value) ? View.INVISIBLE : View.VISIBLE);
                break;
            case "image":
                if (value instanceof String) {
                    optimizely.getAssets().loadImage((String) value, (ImageView) view);
                } else {
                    ((ImageView) view).setImageDrawable((Drawable) value);
                }
                break;
            case "font":
                ((TextView) view).setTypeface(value instanceof String
                        ? optimizely.getFontsManager().getTypeface((String) value) : (Typeface) value);
                break;
            default:
                // Unknown names throw here; setProperty catches and logs the exception.
                throw new IllegalArgumentException("unknown property " + property);
        }
    }

    /**
     * Returns each value in the shape that applyProperty's non-String branches accept, so an undo
     * passes it straight back.
     */
    @Nullable
    private static Object getProperty(@NonNull View view, @NonNull String property) {
        switch (property) {
            case "text":
                return ((TextView) view).getText();
            case "textColor":
                return ((TextView) view).getTextColors();
            case "backgroundColor":
                return view.getBackground();
            case "visibility":
                return view.getVisibility();
            case "image":
                return ((ImageView) view).getDrawable();
            case "font":
                return ((TextView) view).getTypeface();
            default:
                throw new IllegalArgumentException("unknown property " + property);
        }
    }

    /**
     * @return the view's Optimizely id, class, visibility, frame and text, for the editor
     */
    @NonNull
    public Map<String, Object> describe(@NonNull View view) {
        Map<String, Object> description = new HashMap<>();
        // The id is null for a view with no set id and no resource id.
        description.put("viewId", optimizely.getIdManager().getOptimizelyId(view));
        description.put("className", view.getClass().getName());
        description.put("visibility", view.getVisibility());
        description.put("left", view.getLeft());
        description.put("top", view.getTop());
        description.put("width", view.getWidth());
        description.put("height", view.getHeight());
        if (view instanceof TextView) {
            description.put("text", ((TextView) view).getText().toString());
        }
        return description;
    }

    /**
     * @return the current activity's view tree, each view described with its "children"
     */
    @Nullable
    public Map<String, Object> getViewHierarchy() {
        // Null while no activity is resumed.
        return currentActivity == null ? null : describeTree(currentActivity.getWindow().getDecorView());
    }

    @NonNull
    private Map<String, Object> describeTree(@NonNull View view) {
        Map<String, Object> description = describe(view);
        // Recurses depth-first over the children in index order, so recursion goes as deep as the
        // hierarchy.
        if (view instanceof ViewGroup) {
            List<Map<String, Object>> children = new ArrayList<>();
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                children.add(describeTree(group.getChildAt(i)));
            }
            description.put("children", children);
        }
        return description;
    }

    private void collect(@NonNull View view, @NonNull String optimizelyId, @NonNull List<View> found) {
        // Compares against each view's computed id, which can be a resource entry name. The walk
        // still enters the children of a matching ViewGroup, so nested views that inherited the
        // same id are all found.
        if (optimizelyId.equals(optimizely.getIdManager().getOptimizelyId(view))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), optimizelyId, found);
            }
        }
    }

    private void trackTaps(@NonNull View view) {
        final String optimizelyId = optimizely.getIdManager().getOptimizelyId(view);
        // Views that already have an accessibility delegate, including one set by an earlier pass,
        // are left alone, so repeated walks do not stack hooks. Views without an id are skipped,
        // but their children are still visited.
        if (optimizelyId != null && view.getAccessibilityDelegate() == null) {
            view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void sendAccessibilityEvent(View host, int eventType) {
                    // View.performClick sends TYPE_VIEW_CLICKED, so clicks reach here. The event
                    // still goes on to the default delegate behavior.
                    if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                        goalHandler.handleTapGoal(optimizelyId);
                    }
                    super.sendAccessibilityEvent(host, eventType);
                }
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                trackTaps(group.getChildAt(i));
            }
        }
    }

    /**
     * Wraps the window's callback to see its touches; four fingers set the edit mode flag for the
     * next start.
     */
    private void watchEditGesture(@NonNull Window window) {
        final Window.Callback callback = window.getCallback();
        // A callback of any proxy class is treated as already hooked, so each window is wrapped at
        // most once across resumes. A null callback is left unwrapped.
        if (callback == null || Proxy.isProxyClass(callback.getClass())) {
            return;
        }
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Every callback method passes through here, but only a dispatchTouchEvent
                        // with at least four pointers, while the gesture is enabled, writes the
                        // edit-mode flag to the user defaults.
                        if ("dispatchTouchEvent".equals(method.getName())
                                && ((MotionEvent) args[0]).getPointerCount() >= kEditGestureFingers
                                && optimizely.isEditGestureEnabled()) {
                            optimizely.getUserDefaults(application).edit().putBoolean("OptimizelyEditMode", true).apply();
                            optimizely.verboseLog(COMPONENT, "Edit gesture seen: edit mode starts with the next launch");
                        }
                        try {
                            // Every call, the gesture touch included, is forwarded to the original
                            // callback, so the app still receives its events.
                            return method.invoke(callback, args);
                        } catch (InvocationTargetException e) {
                            // Rethrowing the cause gives callers the original callback's exception
                            // rather than the reflection wrapper.
                            throw e.getCause();
                        }
                    }
                }));
    }
}
