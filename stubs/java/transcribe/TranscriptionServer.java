/*
 * Stand-in for the app's transcription server, which can't be had here. It listens on 127.0.0.1
 * on a free port and transcribes for real with Debian's pocketsphinx (pocketsphinx_continuous,
 * its default US English model):
 * - WebSocket: {"type":"start","token":...} is answered {"type":"ready"}, or an error whose code is
 *   TOKEN_MALFORMED for an empty token and TOKEN_REUSED for a token that started a session before;
 *   binary frames of 16 kHz s16le PCM are collected, and {"type":"flush"} is answered
 *   {"type":"final","text":...} with the transcription of all that came.
 * - POST of a WAV body with "Authorization: Bearer <token>": {"text":...}, or {"code":...} for a
 *   missing or empty token.
 */
package transcribe;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public final class TranscriptionServer implements Closeable {
    private final MockWebServer server = new MockWebServer();
    private final Set<String> usedTokens = ConcurrentHashMap.newKeySet();

    public TranscriptionServer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
                    return new MockResponse().withWebSocketUpgrade(new StreamSession());
                }
                return new MockResponse().setHeader("Content-Type", "application/json").setBody(post(request));
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + server.getPort() + "/v1/voice/stream";
    }

    public String postUrl() {
        return "http://127.0.0.1:" + server.getPort() + "/v1/voice/transcribe";
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    /** A JSON object of the given names and values, in pairs. */
    private static String json(String... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) object.put(pairs[i], pairs[i + 1]);
        } catch (JSONException impossible) {
            throw new IllegalArgumentException(impossible);
        }
        return object.toString();
    }

    private String post(RecordedRequest request) {
        String auth = request.getHeader("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) return json("code", "TOKEN_MALFORMED");
        try {
            return json("text", transcribe(request.getBody().readByteArray(), ".wav"));
        } catch (IOException | InterruptedException error) {
            return json("code", "TRANSCRIBE_FAILED");
        }
    }

    private final class StreamSession extends WebSocketListener {
        private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        private boolean started;

        @Override
        public void onMessage(WebSocket socket, String text) {
            JSONObject message;
            try {
                message = new JSONObject(text);
            } catch (JSONException notJson) {
                return;
            }
            String type = message.optString("type");
            if (type.equals("start")) {
                String token = message.optString("token", "");
                started = false;
                if (token.isEmpty()) socket.send(json("type", "error", "code", "TOKEN_MALFORMED", "message", "empty token"));
                else if (!usedTokens.add(token)) socket.send(json("type", "error", "code", "TOKEN_REUSED", "message", "token already used"));
                else {
                    started = true;
                    socket.send(json("type", "ready"));
                }
            } else if (type.equals("flush") && started) {
                try {
                    socket.send(json("type", "final", "text", transcribe(pcm.toByteArray(), ".raw")));
                } catch (IOException | InterruptedException error) {
                    socket.send(json("type", "error", "code", "TRANSCRIBE_FAILED", "message", String.valueOf(error)));
                }
            }
        }

        @Override
        public void onMessage(WebSocket socket, ByteString bytes) {
            if (started) pcm.write(bytes.toByteArray(), 0, bytes.size());
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(1000, null);
        }
    }

    /**
     * Runs pocketsphinx on 16 kHz mono 16-bit audio, a WAV for suffix ".wav" and bare PCM for ".raw";
     * it prints one line per utterance.
     */
    static String transcribe(byte[] audio, String suffix) throws IOException, InterruptedException {
        File file = File.createTempFile("utterance", suffix);
        try {
            Files.write(file.toPath(), audio);
            Process process = new ProcessBuilder("pocketsphinx_continuous", "-infile", file.getPath(), "-logfn", "/dev/null")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IOException("pocketsphinx_continuous exited " + process.exitValue());
            List<String> lines = out.lines().map(String::trim).filter(line -> !line.isEmpty()).toList();
            return String.join(" ", lines);
        } finally {
            file.delete();
        }
    }
}
