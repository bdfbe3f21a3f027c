// Small working replacements, on this machine, for the servers the app talks to and that can't be had
// here: lrclib.net (lyrics), updates.example (release folder), api.lumora.example and
// logs.lumora.example (diagnostic upload), asr-gateway.example and wss asr.cloud.tencent.com (cloud
// speech; its recognizer is a stand-in that hears only what a test's own call gives it). One HTTPS
// server on 127.0.0.1:443 answers every name by its Host header; the JVM reaches it through
// -Djdk.net.hosts.file=stubs/server/hosts and trusts it through the trust store the build makes.
package stubs.servers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServers extends Dispatcher implements AutoCloseable {
    private static final long MAX_UPLOAD_BYTES = 20L * 1024L * 1024L;

    /** Where updates.example's /releases/ files come from; the build writes them there. */
    public final File releaseFolder;
    /** Uploads stored by logs.lumora.example, one file per upload id. */
    public final File uploadFolder;
    /** Registrations the log service holds: upload id → {size, sha256}. */
    public final Map<String, JSONObject> registeredUploads = new ConcurrentHashMap<>();
    /** Host the log service hands out for PUTs (a test may point it elsewhere). */
    public volatile String uploadHost = "logs.lumora.example";
    /** Whether api.lumora.example takes new registrations and logs.lumora.example takes PUTs. */
    public volatile boolean registrationOpen = true;
    public volatile boolean storageOpen = true;
    /** The speech gateway's HTTP status, the websocket host it grants and how long a grant lives. */
    public volatile int asrGatewayStatus = 200;
    public volatile String asrSocketHost = "asr.cloud.tencent.com";
    public volatile long asrGrantLifetimeMs = 5 * 60_000L;
    /** A non-zero code makes the recognizer answer the next audio with that error. */
    public volatile int asrErrorCode;

    private final MockWebServer server = new MockWebServer();
    private volatile String heardPhrase = "";

    private StubServers(File releaseFolder, File uploadFolder) {
        this.releaseFolder = releaseFolder;
        this.uploadFolder = uploadFolder;
    }

    /** Starts the servers on 127.0.0.1:443 with the build's certificate. */
    public static StubServers start() throws Exception {
        String build = System.getProperty("stub.build", "target");
        StubServers servers = new StubServers(new File(build, "stub-releases"), new File(build, "stub-uploads"));
        servers.uploadFolder.mkdirs();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(new File(build, "stub-tls/server.p12"))) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        servers.server.useHttps(tls.getSocketFactory(), false);
        servers.server.setDispatcher(servers);
        servers.server.start(InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 1}), 443);
        return servers;
    }

    /** What the cloud recognizer hears in the audio that follows; only a test calls this. */
    public void hear(String phrase) {
        heardPhrase = phrase == null ? "" : phrase;
    }

    @Override
    public void close() throws Exception {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        MockResponse response = answer(request);
        // No keep-alive: a client must not reuse a connection to a server a test has since stopped.
        return request.getHeader("Upgrade") == null ? response.setHeader("Connection", "close") : response;
    }

    private MockResponse answer(RecordedRequest request) {
        String host = String.valueOf(request.getHeader("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        try {
            switch (host) {
                case "lrclib.net": return lyrics(request);
                case "updates.example": return release(request);
                case "api.lumora.example": return registerUpload(request);
                case "logs.lumora.example": return storeUpload(request);
                case "asr-gateway.example": return grantSpeechSession(request);
                // Any path and query are accepted here; Tencent's service checks the signed
                // parameters in the URL first.
                case "asr.cloud.tencent.com": return new MockResponse().withWebSocketUpgrade(new Recognizer());
                default: return json(404, new JSONObject().put("error", "unknown host " + host));
            }
        } catch (Exception error) {
            return new MockResponse().setResponseCode(400).setBody(String.valueOf(error.getMessage()));
        }
    }

    /** lrclib.net /api/get: the track by name and artist from lrclib/tracks.json, 404 when unknown. */
    private MockResponse lyrics(RecordedRequest request) throws Exception {
        String track = request.getRequestUrl().queryParameter("track_name");
        String artist = request.getRequestUrl().queryParameter("artist_name");
        if (!"/api/get".equals(request.getRequestUrl().encodedPath()) || track == null || artist == null) {
            return json(400, new JSONObject().put("message", "track_name and artist_name are required"));
        }
        JSONArray tracks = new JSONArray(resource("/lrclib/tracks.json"));
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject item = tracks.getJSONObject(i);
            if (item.getString("trackName").equalsIgnoreCase(track.trim())
                    && item.getString("artistName").equalsIgnoreCase(artist.trim())) {
                return json(200, item);
            }
        }
        return json(404, new JSONObject().put("code", 404).put("name", "TrackNotFound")
                .put("message", "Failed to find specified track"));
    }

    /** updates.example: the files of the release folder under /releases/. */
    private MockResponse release(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        File file = new File(releaseFolder, path.replaceFirst("^/releases/", ""));
        if (!path.startsWith("/releases/") || path.contains("..") || !file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())))
                .setHeader("Content-Type", path.endsWith(".json") ? "application/json" : "application/vnd.android.package-archive");
    }

    /** api.lumora.example POST /v1/log-uploads: checks the request and registers size and sha256. */
    private MockResponse registerUpload(RecordedRequest request) throws Exception {
        if (!"POST".equals(request.getMethod()) || !"/v1/log-uploads".equals(request.getPath())) {
            return new MockResponse().setResponseCode(404);
        }
        if (!registrationOpen) return json(503, new JSONObject().put("message", "registration closed"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        long size = body.optLong("size", 0L);
        String sha256 = body.optString("sha256");
        if (!body.optString("installationId").matches("[0-9a-fA-F-]{36}") || body.optString("appPackage").isEmpty()
                || body.optInt("appVersionCode") <= 0 || body.optInt("reportSchemaVersion") <= 0
                || size <= 0 || size > MAX_UPLOAD_BYTES || !sha256.matches("[0-9a-f]{64}")
                || body.optLong("userConsentAt") <= 0) {
            return json(400, new JSONObject().put("message", "invalid upload registration"));
        }
        String uploadId = UUID.randomUUID().toString();
        registeredUploads.put(uploadId, new JSONObject().put("size", size).put("sha256", sha256));
        return json(201, new JSONObject().put("uploadId", uploadId)
                .put("uploadUrl", "https://" + uploadHost + "/diagnostics/" + uploadId + ".zip"));
    }

    /** logs.lumora.example PUT: only a registered upload whose bytes match, never overwritten. */
    private MockResponse storeUpload(RecordedRequest request) throws Exception {
        String path = request.getPath();
        String uploadId = path == null ? "" : path.replaceFirst("^/diagnostics/", "").replaceFirst("\\.zip$", "");
        JSONObject registered = registeredUploads.get(uploadId);
        if (!"PUT".equals(request.getMethod()) || registered == null) return new MockResponse().setResponseCode(404);
        if (!storageOpen) return new MockResponse().setResponseCode(403);
        File target = new File(uploadFolder, uploadId + ".zip");
        if (target.exists()) return new MockResponse().setResponseCode(409);
        byte[] data = request.getBody().readByteArray();
        if (data.length != registered.getLong("size") || !sha256(data).equals(registered.getString("sha256"))) {
            return new MockResponse().setResponseCode(400).setBody("size or sha256 mismatch");
        }
        Files.write(target.toPath(), data);
        return new MockResponse().setResponseCode(200);
    }

    /** asr-gateway.example POST /v1/asr-sessions: a short-lived websocket grant after checking consent. */
    private MockResponse grantSpeechSession(RecordedRequest request) throws Exception {
        if (!"POST".equals(request.getMethod()) || !"/v1/asr-sessions".equals(request.getPath())) {
            return new MockResponse().setResponseCode(404);
        }
        if (asrGatewayStatus != 200) return json(asrGatewayStatus, new JSONObject().put("message", "gateway refused"));
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        if (!body.optBoolean("userConsent") || body.optLong("userConsentAt") <= 0
                || body.optString("installationId").isEmpty() || body.optString("appPackage").isEmpty()) {
            return json(403, new JSONObject().put("message", "consent required"));
        }
        return json(200, new JSONObject()
                .put("websocketUrl", "wss://" + asrSocketHost + "/asr/v2/" + UUID.randomUUID() + "?engine_model_type=16k_zh")
                .put("expiresAt", System.currentTimeMillis() + asrGrantLifetimeMs));
    }

    /**
     * The websocket: a handshake on open, then a partial result once audio arrives after a test gave a
     * phrase, the final result after 0.8 s of audio or on {"type":"end"}, then {"final":1}.
     */
    private final class Recognizer extends WebSocketListener {
        private long audioBytes;
        private boolean partialSent;
        private boolean finalSent;

        @Override public void onOpen(WebSocket socket, Response response) {
            socket.send(message(0, "success", null));
        }

        @Override public void onMessage(WebSocket socket, ByteString bytes) {
            if (asrErrorCode != 0) {
                socket.send(message(asrErrorCode, "recognition failed", null));
                socket.close(1000, "error");
                return;
            }
            String phrase = heardPhrase;
            if (phrase.isEmpty() || finalSent) return;
            audioBytes += bytes.size();
            if (!partialSent) {
                partialSent = true;
                socket.send(message(0, "success", result(1, phrase.substring(0, (phrase.length() + 1) / 2))));
            }
            if (audioBytes >= 16_000 * 2 * 8 / 10) finish(socket);
        }

        @Override public void onMessage(WebSocket socket, String text) {
            if (text.replace(" ", "").contains("\"type\":\"end\"")) finish(socket);
        }

        @Override public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
        }

        private void finish(WebSocket socket) {
            if (!finalSent && audioBytes > 0 && !heardPhrase.isEmpty()) {
                finalSent = true;
                socket.send(message(0, "success", result(2, heardPhrase)));
                heardPhrase = "";
            }
            socket.send("{\"code\":0,\"message\":\"success\",\"final\":1}");
        }

        private String result(int sliceType, String text) {
            return "{\"slice_type\":" + sliceType + ",\"voice_text_str\":" + JSONObject.quote(text) + "}";
        }

        private String message(int code, String text, String result) {
            // voice_id is always stub-voice here; Tencent's service echoes the voice_id the client
            // sent.
            return "{\"code\":" + code + ",\"message\":" + JSONObject.quote(text) + ",\"voice_id\":\"stub-voice\""
                    + (result == null ? "" : ",\"result\":" + result) + "}";
        }
    }

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }

    private static String resource(String name) throws Exception {
        try (InputStream input = StubServers.class.getResourceAsStream(name)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format(Locale.ROOT, "%02x", value));
        }
        return hex.toString();
    }
}
