// Stand-in for the Verity gateway server: the JDK's HTTP server on loopback, serving what the mod calls
// under /v1. Started with an admin token it issues player sessions and wants a bearer token on every
// request; started without one it is a local gateway that takes requests without a token.
// Usage: java standin.GatewayServer <port> [admin token]
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class GatewayServer {
    private record Reply(int status, String type, byte[] body) {
        static Reply json(int status, JsonObject body) {
            return new Reply(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private interface Handler { Reply handle(JsonObject body) throws Exception; }

    private record Session(String token, long expiresMillis) {}

    public final HttpServer http;
    /** One line per request: method, path, status and who asked (admin, session, local or none). */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final String adminToken;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public GatewayServer(int port, String adminToken) throws IOException {
        this.adminToken = adminToken;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        for (String action : List.of("create", "renew", "revoke"))
            http.createContext("/v1/sessions/" + action, exchange -> serve(exchange, true, body -> session(action, body)));
        http.createContext("/v1/verity/generate", exchange -> serve(exchange, false, GatewayServer::generate));
        http.createContext("/v1/audio/speech", exchange -> serve(exchange, false,
                body -> new Reply(200, "audio/wav", speech(body.get("input").getAsString()))));
        http.createContext("/v1/audio/transcriptions", exchange -> serve(exchange, false, GatewayServer::transcribe));
        http.createContext("/v1/verity/cancel", exchange -> serve(exchange, false, body -> Reply.json(200, new JsonObject())));
        http.start();
    }

    public static void main(String[] args) throws IOException {
        GatewayServer server = new GatewayServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "");
        System.out.println("Gateway stand-in on http://127.0.0.1:" + server.http.getAddress().getPort() + "/v1"
                + (server.adminToken.isEmpty() ? " (local, no token)" : " (admin token set)"));
    }

    private String caller(HttpExchange exchange) {
        if (adminToken.isEmpty()) return "local";
        String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
        if (token.equals(adminToken)) return "admin";
        return sessions.values().stream().anyMatch(s -> s.token.equals(token) && s.expiresMillis > System.currentTimeMillis()) ? "session" : "none";
    }

    private void serve(HttpExchange exchange, boolean adminOnly, Handler handler) throws IOException {
        String caller = caller(exchange);
        boolean allowed = adminOnly ? caller.equals("admin")
                : !caller.equals("none") && (!caller.equals("admin") || exchange.getRequestHeaders().containsKey("X-Verity-Server-Id"));
        Reply reply;
        String note = "";
        try {
            JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (body.has("request_id")) note = " request " + body.get("request_id").getAsString();
            reply = allowed ? handler.handle(body) : Reply.json(401, error("unauthorized"));
        } catch (Exception e) {
            reply = Reply.json(400, error(e.toString()));
        }
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + reply.status + " " + caller + note;
        log.add(line);
        System.out.println("[Gateway] " + line);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private Reply session(String action, JsonObject body) {
        String id = body.get("session_id").getAsString();
        Session old = sessions.get(id);
        if (!action.equals("create") && (old == null || old.expiresMillis <= System.currentTimeMillis())) return Reply.json(404, error("unknown session"));
        JsonObject answer = new JsonObject();
        if (action.equals("revoke")) {
            sessions.remove(id);
            return Reply.json(200, answer);
        }
        String token = old == null ? UUID.randomUUID().toString().replace("-", "") : old.token;
        Session session = new Session(token, System.currentTimeMillis() + 60_000);
        sessions.put(id, session);
        if (old == null) answer.addProperty("token", token);
        answer.addProperty("expires_at", session.expiresMillis / 1000.0);
        return Reply.json(200, answer);
    }

    /** Answers in the Gemini format: a thought part, then the Verity JSON made from the last user text. */
    private static Reply generate(JsonObject body) {
        String said = "";
        for (JsonElement turn : body.getAsJsonArray("contents"))
            if (turn.getAsJsonObject().get("role").getAsString().equals("user"))
                said = turn.getAsJsonObject().getAsJsonArray("parts").get(0).getAsJsonObject().get("text").getAsString();
        JsonObject verity = new JsonObject();
        verity.addProperty("message", "Ты сказал: " + said);
        verity.addProperty("variant", "default");
        verity.add("actions", new JsonArray());
        JsonArray parts = new JsonArray();
        parts.add(JsonParser.parseString("{\"text\":\"Thinking about the answer\",\"thought\":true}"));
        JsonObject text = new JsonObject();
        text.addProperty("text", verity.toString());
        parts.add(text);
        JsonObject content = new JsonObject();
        content.addProperty("role", "model");
        content.add("parts", parts);
        JsonObject candidate = new JsonObject();
        candidate.add("content", content);
        JsonArray candidates = new JsonArray();
        candidates.add(candidate);
        JsonObject reply = new JsonObject();
        reply.add("candidates", candidates);
        return Reply.json(200, reply);
    }

    /** A mono 16-bit little-endian PCM WAV at 16 kHz, 60 ms of a 220 Hz tone per character of input. */
    public static byte[] speech(String input) throws IOException {
        int frames = 960 * input.length();
        ByteBuffer pcm = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 220 * i / 16000.0)));
        AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()), format, frames), AudioFileFormat.Type.WAVE, wav);
        return wav.toByteArray();
    }

    /** A plain stand-in for a recognizer: it tells what audio it received. */
    private static Reply transcribe(JsonObject body) throws Exception {
        byte[] wav = Base64.getDecoder().decode(body.get("audio").getAsString());
        try (AudioInputStream audio = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav))) {
            AudioFormat format = audio.getFormat();
            JsonObject reply = new JsonObject();
            reply.addProperty("text", String.format(Locale.ROOT, " Heard %.2f s of %d Hz audio in %d channel(s). ",
                    audio.getFrameLength() / format.getFrameRate(), (int) format.getSampleRate(), format.getChannels()));
            return Reply.json(200, reply);
        }
    }
}
