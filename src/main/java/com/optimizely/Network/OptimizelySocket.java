/*
 * Holds the websocket to the editor host, opened asynchronously by startSocket through the SDK's
 * OkHttp client. The socket reference is set only in onOpen, so sends depend on that callback
 * having run first. Each incoming text frame is parsed as a JSON object, its "action" picks a list
 * from the listeners map, and that list runs in order on the main looper. Any non-null answer is
 * passed to optimizely.sendMap. Outgoing maps are serialized with Gson and sent at once, or held
 * while a batchBegin…batchEnd span is open.
 */
package com.optimizely.Network;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.optimizely.Network.Socket.Listeners.SocketListener;
import com.optimizely.Optimizely;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okio.Buffer;

/**
 * The websocket to the Optimizely editor. Each incoming message reaches, on the main thread, every
 * listener added for its action; their answers go back to the editor.
 */
public class OptimizelySocket implements WebSocketListener {
    private static final String COMPONENT = "OptimizelySocket";
    /**
     * This is read on each startSocket call, so changing it affects only connections opened
     * afterwards.
     */
    public static String SOCKET_HOSTNAME = "editor.optimizely.com";

    @NonNull
    private final String apiToken;
    @NonNull
    private final String deviceId;
    @NonNull
    private final Optimizely optimizely;
    /**
     * Maps an action to its listeners in the order they were added; a listener added twice for the
     * same action runs twice.
     */
    @NonNull
    private final Map<String, List<SocketListener>> listeners = new HashMap<>();
    /**
     * Holds serialized JSON strings; the lock on this list guards both it and the batching flag.
     */
    @NonNull
    private final List<String> batch = new ArrayList<>();
    @NonNull
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    @NonNull
    private final Gson gson = new Gson();
    private boolean batching;
    /**
     * volatile because onOpen writes it on OkHttp's callback thread while senders read it from
     * other threads.
     */
    @Nullable
    private volatile WebSocket webSocket;

    public OptimizelySocket(@NonNull String apiToken, @NonNull String deviceId, @NonNull Optimizely optimizely) {
        this.apiToken = apiToken;
        this.deviceId = deviceId;
        this.optimizely = optimizely;
    }

    public void addListener(@NonNull String action, @NonNull SocketListener listener) {
        List<SocketListener> forAction = listeners.get(action);
        if (forAction == null) {
            forAction = new ArrayList<>();
            listeners.put(action, forAction);
        }
        forAction.add(listener);
    }

    /**
     * Connects to the editor through the SDK's HTTP client.
     */
    public void startSocket() {
        String url = new Uri.Builder().scheme("https").authority(SOCKET_HOSTNAME).appendPath("socket")
                .appendQueryParameter("token", apiToken)
                .appendQueryParameter("device", deviceId)
                .build().toString();
        // enqueue returns at once; the result of the connection attempt arrives later through
        // onOpen or onFailure on OkHttp's thread.
        WebSocketCall.create(optimizely.getHttpClient(), new Request.Builder().url(url).build()).enqueue(this);
    }

    /**
     * Sends a message, or holds it while a batch is open.
     *
     * @throws IllegalStateException when the socket has been closed
     */
    public void sendMap(@NonNull Map<String, Object> message) {
        // Serializing before taking the lock keeps the time spent holding the lock short.
        String json = gson.toJson(message);
        // The flag is checked under the lock, and the send happens after the lock is released, so
        // network IO never holds the batch lock.
        synchronized (batch) {
            if (batching) {
                batch.add(json);
                return;
            }
        }
        sendQuietly(json);
    }

    /**
     * Sends a message now, even while a batch is open.
     */
    public void sendObjectImmediate(@NonNull JsonObject message) {
        // Skips the batching check, so this message can reach the editor ahead of messages still
        // held in the batch.
        sendQuietly(message.toString());
    }

    public void batchBegin() {
        synchronized (batch) {
            batching = true;
        }
    }

    /**
     * Sends the messages held since batchBegin.
     */
    public void batchEnd() throws IOException {
        List<String> held;
        // Copies and clears the batch under the lock, then sends outside it, so sendMap calls made
        // meanwhile go straight out instead of waiting on the network.
        synchronized (batch) {
            batching = false;
            held = new ArrayList<>(batch);
            batch.clear();
        }
        for (String json : held) {
            // Messages go out in the order they were queued. An IOException stops the loop, and
            // the messages after it are not sent, because they were already cleared from batch.
            send(json);
        }
    }

    private void sendQuietly(@NonNull String json) {
        try {
            send(json);
        } catch (IOException e) {
            // Logged as an error; the message itself is dropped and is not retried.
            optimizely.verboseLog(true, COMPONENT, "Could not send to the editor: %s", e.getLocalizedMessage());
        }
    }

    private void send(@NonNull String json) throws IOException {
        // The WebSocket.TEXT media type makes this a text frame.
        webSocket.sendMessage(RequestBody.create(WebSocket.TEXT, json));
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        this.webSocket = webSocket;
        optimizely.verboseLog(COMPONENT, "Connected to the editor");
    }

    @Override
    public void onFailure(IOException e, Response response) {
        optimizely.verboseLog(true, COMPONENT, "Editor connection failed: %s", e.getLocalizedMessage());
    }

    @Override
    public void onMessage(ResponseBody body) throws IOException {
        final JsonObject message;
        try {
            // getAsJsonObject throws IllegalStateException for valid JSON that is not an object,
            // such as an array. That case is logged and dropped together with malformed text.
            message = new JsonParser().parse(body.string()).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            optimizely.verboseLog(true, COMPONENT, "Unreadable editor message: %s", e.getLocalizedMessage());
            return;
        }
        // A message with no "action", or with an action that has no registered listeners, is
        // ignored without any log.
        final List<SocketListener> forAction = message.has("action")
                ? listeners.get(message.get("action").getAsString()) : null;
        if (forAction == null) {
            return;
        }
        // Listeners work on views, so they are posted to the main looper rather than run on
        // OkHttp's reader thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SocketListener listener : forAction) {
                    // A null answer means this listener sends nothing back; the remaining
                    // listeners in the list still run.
                    Map<String, Object> answer = listener.onMessage(message);
                    if (answer != null) {
                        optimizely.sendMap(answer);
                    }
                }
            }
        });
    }

    @Override
    public void onPong(Buffer payload) {
    }

    @Override
    public void onClose(int code, String reason) {
        optimizely.verboseLog(COMPONENT, "Editor closed the connection: %d %s", code, reason);
    }
}
