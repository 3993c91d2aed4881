package com.optimizely.stubs;

import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

/**
 * Stand-in for Optimizely's servers, which can't be had here: the CDN (data file, kill switch), the
 * log host (events, metrics, logs, SDK check) and the editor's websocket, all on one local
 * MockWebServer. client() sends every request there, keeping path and query. It serves the data
 * file and kill switch body it is given (404 otherwise), answers 200 to everything else, records
 * each request, upgrades /socket, sends the editor commands it is given and records what the device
 * sends back.
 */
public class OptimizelyServersStandIn implements WebSocketListener {
    private final MockWebServer server = new MockWebServer();
    private final List<RecordedRequest> requests = new ArrayList<>();
    private final BlockingQueue<String> fromDevice = new LinkedBlockingQueue<>();
    private final CountDownLatch editorConnected = new CountDownLatch(1);
    private volatile String dataFile;
    private volatile String killSwitch;
    private volatile int eventStatus = 200;
    private volatile WebSocket editor;

    public OptimizelyServersStandIn() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (requests) {
                    requests.add(request);
                    requests.notifyAll();
                }
                String path = request.getPath();
                if (path.startsWith("/json/")) {
                    return body(dataFile);
                } else if (path.startsWith("/actions/")) {
                    return body(killSwitch);
                } else if (path.startsWith("/socket")) {
                    return new MockResponse().withWebSocketUpgrade(OptimizelyServersStandIn.this);
                } else if (path.startsWith("/event")) {
                    return new MockResponse().setResponseCode(eventStatus).setBody("OK");
                }
                return new MockResponse();
            }
        });
        server.start();
    }

    private static MockResponse body(String body) {
        return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
    }

    /**
     * @return a client that sends every request to this stand-in, keeping path and query
     */
    public OkHttpClient client() {
        OkHttpClient client = new OkHttpClient();
        client.setConnectionPool(new ConnectionPool(5, 60000));
        client.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl target = server.url(request.httpUrl().encodedPath()).newBuilder()
                        .encodedQuery(request.httpUrl().encodedQuery()).build();
                return chain.proceed(request.newBuilder().url(target).build());
            }
        });
        return client;
    }

    /**
     * @return the stand-in's own address of a path, for content such as images
     */
    public String url(String path) {
        return server.url(path).toString();
    }

    public void setDataFile(String json) {
        dataFile = json;
    }

    public void setKillSwitch(String json) {
        killSwitch = json;
    }

    /**
     * Sets the status that /event requests get.
     */
    public void setEventStatus(int status) {
        eventStatus = status;
    }

    /**
     * Takes the oldest recorded request whose path (with its query) contains the text, waiting for one.
     *
     * @return the request, or null after the timeout
     */
    public RecordedRequest take(String pathPart, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (requests) {
            for (long left = timeoutMillis; left > 0; left = end - System.currentTimeMillis()) {
                for (RecordedRequest request : requests) {
                    if (request.getPath().contains(pathPart)) {
                        requests.remove(request);
                        return request;
                    }
                }
                requests.wait(left);
            }
        }
        return null;
    }

    /**
     * Sends an editor command to the device, once it has connected.
     */
    public void sendToDevice(String json) throws IOException, InterruptedException {
        if (!editorConnected.await(5, TimeUnit.SECONDS)) {
            throw new IOException("the device did not connect");
        }
        editor.sendMessage(RequestBody.create(WebSocket.TEXT, json));
    }

    /**
     * Closes the editor's side of the socket.
     */
    public void closeEditor() throws IOException {
        editor.close(1000, "editor closed");
    }

    /**
     * @return the next message the device sent, or null after the timeout
     */
    public String takeFromDevice(long timeoutMillis) throws InterruptedException {
        return fromDevice.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        editor = webSocket;
        editorConnected.countDown();
    }

    @Override
    public void onMessage(ResponseBody message) throws IOException {
        fromDevice.add(message.string());
    }

    @Override
    public void onFailure(IOException e, Response response) {
    }

    @Override
    public void onPong(Buffer payload) {
    }

    @Override
    public void onClose(int code, String reason) {
    }
}
