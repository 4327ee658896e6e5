package local.verity.gateway;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class GatewayStt {
    public static String transcribe(byte[] pcm, AudioFormat format) {
        if (pcm == null || pcm.length == 0) return "";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The frame count is bytes divided by frame size; e.g. 32000 bytes of 16-bit mono give
            // 16000 frames, and a trailing partial frame is dropped.
            try (AudioInputStream stream = new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / format.getFrameSize())) {
                AudioSystem.write(stream, AudioFileFormat.Type.WAVE, out);
            }
            byte[] wav = out.toByteArray();
            GatewayAccess.Route route = GatewayAccess.route();
            JsonObject body = new JsonObject();
            body.addProperty("audio", Base64.getEncoder().encodeToString(wav));
            HttpRequest request = route.request("/audio/transcriptions")
                    .timeout(Duration.ofSeconds(35))
                    .header("Content-Type", "application/json")
                    .header("X-Verity-Request-Id", UUID.randomUUID().toString())
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            // A new client is built per call, unlike the shared client in the text path.
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
            CompletableFuture<HttpResponse<String>> future = GatewayAccess.track(
                    client.sendAsync(request, HttpResponse.BodyHandlers.ofString()), route);
            HttpResponse<String> response = future.get();
            // A reply that arrives after the session changed or cleared is discarded, as is any
            // non-200 status.
            if (!GatewayAccess.current(route) || response.statusCode() != 200) return "";
            return JsonParser.parseString(response.body()).getAsJsonObject().get("text").getAsString().trim();
        } catch (Exception e) {
            System.err.println("[Verity] Speech recognition unavailable (" + e.getClass().getSimpleName() + ")");
            return "";
        }
    }
}
