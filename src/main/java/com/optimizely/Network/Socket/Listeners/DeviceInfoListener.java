/*
 * Ignores the message content and answers with action "deviceInfo". The answer carries the device
 * id, the OS release, the app version, the SDK version and the project id.
 */
package com.optimizely.Network.Socket.Listeners;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.JsonObject;
import com.optimizely.Core.OptimizelyUtils;
import com.optimizely.Optimizely;
import com.optimizely.utils.VersionResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers getAll with the device, its OS, the app and the SDK.
 */
public class DeviceInfoListener implements SocketListener {
    @NonNull
    private final Optimizely optimizely;

    public DeviceInfoListener(@NonNull Optimizely optimizely) {
        this.optimizely = optimizely;
    }

    @Nullable
    @Override
    public Map<String, Object> onMessage(@NonNull JsonObject message) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("action", "deviceInfo");
        answer.put("deviceId", OptimizelyUtils.deviceId());
        // RELEASE is the user-visible version string, such as "6.0", not the numeric API level.
        answer.put("osVersion", Build.VERSION.RELEASE);
        // A new VersionResolver is made for each request instead of being kept as a field.
        answer.put("appVersion", new VersionResolver(optimizely).getAppVersion());
        answer.put("sdkVersion", Optimizely.sdkVersion());
        answer.put("projectId", optimizely.getProjectId());
        return answer;
    }
}
