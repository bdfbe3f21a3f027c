/*
 * Runs one online speech-recognition session: connect asks an HTTPS grant endpoint for a WebSocket
 * address, checks its scheme, host and expiry, then opens the socket on a single background
 * worker. Incoming server messages go to parse, which marks the session ready on the first
 * successful handshake and forwards recognized text to the Listener on the main thread. Audio may
 * be streamed through send and ended with finishAudio only after ready is set; before that both do
 * nothing. close sets closed first so late socket events and queued main-thread posts are dropped,
 * then releases the socket, threads and pooled connections.
 */
package com.zhuge.smartcockpit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

/**
 * 负责联网识别授权、WebSocket 连接、音频发送和关闭。
 */
final class TencentCloudAsrSession implements AutoCloseable {
    interface Listener {
        void onReady();
        void onPartial(String text);
        void onFinal(String text);
        void onError(String message);
    }

    private final Context app;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * A read timeout of 0 disables it, so a quiet WebSocket stays open while the user pauses
     * speaking.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS).build();
    private volatile WebSocket socket;
    /**
     * Set only by parse after the handshake message; gates send and finishAudio and is cleared by
     * close.
     */
    private volatile boolean ready;
    /**
     * Checked by every socket callback and by posted error handlers so nothing reaches the
     * listener after close.
     */
    private volatile boolean closed;

    TencentCloudAsrSession(Context context, Listener listener) {
        this.app = context.getApplicationContext();
        this.listener = listener;
    }

    void connect(long consentAt) {
        worker.execute(() -> {
            try {
                String base = "https://asr-gateway.example";
                while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
                if (!base.startsWith("https://")) throw new SecurityException("联网识别授权服务未配置");
                JSONObject request = new JSONObject()
                        .put("installationId", DiagnosticUploadManager.installationId(app))
                        .put("appPackage", app.getPackageName())
                        .put("appVersionCode", AppUpdateManager.INSTALLED_VERSION_CODE)
                        .put("userConsent", true)
                        .put("userConsentAt", consentAt);
                JSONObject grant = postJson(base + "/v1/asr-sessions", request);
                // java.net.URL has no handler for wss, so the granted address is parsed as a URI.
                URI target = URI.create(grant.getString("websocketUrl"));
                // Both the wss scheme and the exact host must match, otherwise the grant is
                // refused before any socket is opened.
                if (!"wss".equalsIgnoreCase(target.getScheme())
                        || !"asr.cloud.tencent.com".equalsIgnoreCase(target.getHost())) {
                    throw new SecurityException("语音识别地址不受信任");
                }
                // A grant without expiresAt defaults to 0 and is therefore treated as expired.
                if (grant.optLong("expiresAt", 0L) <= System.currentTimeMillis()) {
                    throw new SecurityException("语音识别授权已过期");
                }
                socket = http.newWebSocket(new Request.Builder().url(target.toString()).build(), new WebSocketListener() {
                    @Override public void onOpen(WebSocket webSocket, Response response) {
                        // If close ran while the handshake was in flight, the late-opened socket
                        // is cancelled immediately.
                        if (closed) { webSocket.cancel(); return; }
                        RuntimeReport.event(app, "腾讯云实时语音网络已连接，等待鉴权握手");
                    }
                    @Override public void onMessage(WebSocket webSocket, String text) {
                        if (!closed) parse(text);
                    }
                    @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
                        if (!closed) fail("联网识别中断：" + safe(error));
                    }
                });
            } catch (Exception error) {
                fail("联网识别连接失败：" + safe(error));
            }
        });
    }

    /**
     * Returns false until the handshake has set ready, after close, or for an empty count; the
     * boolean otherwise comes from the socket's send.
     */
    boolean send(short[] data, int count) {
        WebSocket current = socket;
        if (!ready || closed || current == null || count <= 0) return false;
        byte[] chunk = new byte[count * 2];
        // Each 16-bit sample becomes two little-endian bytes; e.g. -2 (0xFFFE) is written as 0xFE
        // then 0xFF.
        for (int i = 0; i < count; i++) {
            int value = data[i];
            chunk[i * 2] = (byte) (value & 0xff);
            chunk[i * 2 + 1] = (byte) ((value >>> 8) & 0xff);
        }
        return current.send(ByteString.of(chunk));
    }

    void finishAudio() {
        WebSocket current = socket;
        // Sends the end-of-stream control message as text, and only while the session is ready and
        // open.
        if (ready && !closed && current != null) current.send("{\"type\":\"end\"}");
    }

    private void parse(String text) {
        try {
            JSONObject object = new JSONObject(text);
            int code = object.optInt("code", -1);
            // Any non-zero or missing code (defaulting to -1) is reported as an error with the
            // server's message.
            if (code != 0) {
                fail("腾讯云识别错误 " + code + "：" + object.optString("message"));
                return;
            }
            JSONObject result = object.optJSONObject("result");
            // The first successful message carrying no result and not flagged final is taken as
            // the handshake reply; later such messages fall through and are ignored.
            if (!ready && result == null && object.optInt("final", 0) != 1) {
                ready = true;
                RuntimeReport.event(app, "腾讯云实时语音鉴权握手成功");
                main.post(listener::onReady);
                return;
            }
            if (result == null) return;
            String value = result.optString("voice_text_str", "").trim();
            if (value.isEmpty()) return;
            // slice_type 2 marks a settled sentence sent to onFinal; any other value, or none
            // (default 1), goes to onPartial.
            int sliceType = result.optInt("slice_type", 1);
            main.post(() -> {
                if (sliceType == 2) listener.onFinal(value); else listener.onPartial(value);
            });
        } catch (Exception error) {
            RuntimeReport.error(app, "腾讯云语音响应解析失败", error);
        }
    }

    private void fail(String message) {
        RuntimeReport.event(app, message);
        // closed is checked again when the post runs, because close may happen between posting and
        // delivery.
        main.post(() -> { if (!closed) listener.onError(message); });
    }

    @Override public void close() {
        // closed is set before the socket is released so in-flight socket callbacks see it and
        // stop.
        closed = true;
        ready = false;
        WebSocket current = socket;
        socket = null;
        if (current != null) try { current.close(1000, "finished"); } catch (Throwable ignored) {}
        worker.shutdownNow();
        // The client's dispatcher and connection pool are owned by this session only, so they are
        // shut down and emptied here.
        http.dispatcher().executorService().shutdown();
        http.connectionPool().evictAll();
        main.removeCallbacksAndMessages(null);
    }

    private static JSONObject postJson(String address, JSONObject body) throws Exception {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Fixed-length streaming sends the exact byte count as Content-Length instead of chunking.
        connection.setFixedLengthStreamingMode(data.length);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream output = connection.getOutputStream()) { output.write(data); }
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) throw new IOException("授权接口返回 " + status);
        try {
            try (InputStream input = new BufferedInputStream(connection.getInputStream()); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                    // The size is checked after each chunk, so a response is rejected once it
                    // exceeds 64 KiB.
                    if (output.size() > 64 * 1024) throw new IOException("授权响应过大");
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String safe(Throwable error) {
        // A null error gives the generic unknown-error text; a blank or missing message falls back
        // to the exception's simple class name.
        String value = error == null ? "" : error.getMessage();
        return value == null || value.trim().isEmpty()
                ? (error == null ? "未知错误" : error.getClass().getSimpleName()) : value;
    }
}
