/*
 * Turns text into speech through the gateway's /audio/speech endpoint on one background thread and
 * hands the WAV to RussianSpeechPlayer. speak bumps a generation counter, drops any pending job
 * and queues synthesize. Each job checks its generation, the captured route,
 * AiAPI.cancelCurrentSpeech and the entity, and gives up as soon as one changes, notifying
 * /verity/cancel if a request is in flight. clearQueue supersedes all work the same way and also
 * stops playback through the shared cancel flag; speak, clearQueue and the start of synthesize
 * share the class lock.
 */
package local.verity.speech;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import local.verity.gateway.GatewayAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import varmite.verity.entity.AI.AiAPI;

public final class RussianTts {

    /**
     * One thread and a one-slot queue, so at most one job runs and one waits; speak empties the
     * slot under the lock before each execute, so its new job always fits.
     */
    private static final ThreadPoolExecutor WORKER = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
            job -> {
                Thread t = new Thread(job, "Verity-Gateway-TTS");
                t.setDaemon(true);
                return t;
            });

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    /**
     * Bumped by every speak and clearQueue; a job carries its own value, and any mismatch marks it
     * superseded.
     */
    private static final AtomicLong GENERATION = new AtomicLong();

    /**
     * Setting the shared flag ends a playing SpeechSound and makes a running synthesize job
     * obsolete.
     */
    public static synchronized void clearQueue() {
        GENERATION.incrementAndGet();
        WORKER.getQueue().clear();
        AiAPI.cancelCurrentSpeech = true;
    }

    public static synchronized void speak(String text, Entity entity) {
        if (text == null || text.isBlank() || entity == null) {
            return;
        }
        long generation = GENERATION.incrementAndGet();
        WORKER.getQueue().clear();
        // A stale interrupt is skipped, because every newer speak queued its own interrupt.
        Minecraft.m_91087_().execute(() -> {
            if (GENERATION.get() == generation) {
                RussianSpeechPlayer.interrupt();
            }
        });
        WORKER.execute(() -> synthesize(text, entity, generation));
    }

    /**
     * Checked before each send, while waiting, after completion and again on the client thread
     * before playback; any single condition ends the request.
     */
    private static boolean obsolete(long generation, Entity entity, GatewayAccess.Route route) {
        return GENERATION.get() != generation || !GatewayAccess.current(route)
                || AiAPI.cancelCurrentSpeech || entity.m_213877_()
                || Minecraft.m_91087_().f_91073_ == null;
    }

    /**
     * Tells the gateway to drop the synthesis with this request id, waits at most 3 s, ignores any
     * failure, then always cancels the local future.
     */
    private static void cancel(GatewayAccess.Route route, String requestId, CompletableFuture<?> future) {
        JsonObject body = new JsonObject();
        body.addProperty("request_id", requestId);
        try {
            HTTP.sendAsync(
                    route.request("/verity/cancel").timeout(Duration.ofSeconds(3))
                            .header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                            .build(),
                    HttpResponse.BodyHandlers.discarding()
            ).get(3, TimeUnit.SECONDS);
        } catch (Exception ignored) {
        } finally {
            future.cancel(true);
        }
    }

    private static void synthesize(String text, Entity entity, long generation) {
        try {
            // Held with clearQueue's lock, so a clear cannot fall between the check and the reset.
            synchronized (RussianTts.class) {
                if (GENERATION.get() != generation || entity.m_213877_() || Minecraft.m_91087_().f_91073_ == null) {
                    return;
                }
                AiAPI.cancelCurrentSpeech = false;
            }
            // The route is captured once; if GatewayAccess.current later rejects it, the job
            // becomes obsolete.
            GatewayAccess.Route route = GatewayAccess.route();
            // Sent as a header with the speech request so cancel can name the same synthesis.
            String requestId = UUID.randomUUID().toString();
            JsonObject json = new JsonObject();
            // Long text is truncated: a 5,000-character reply sends only characters 0 to 1,999.
            json.addProperty("input", text.substring(0, Math.min(2_000, text.length())));
            json.addProperty("model", "verity-hybrid");
            json.addProperty("voice", "am_fenrir");
            json.addProperty("response_format", "wav");
            HttpRequest request = route.request("/audio/speech").timeout(Duration.ofSeconds(160))
                    .header("Content-Type", "application/json")
                    .header("X-Verity-Request-Id", requestId)
                    .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
                    .build();
            HttpResponse<byte[]> response = null;
            // Up to four attempts, retried only on HTTP 503 with a 150 ms pause; any other status,
            // or 503 on attempt index 3, leaves the loop.
            for (int attempt = 0; attempt < 4; attempt++) {
                if (obsolete(generation, entity, route)) {
                    return;
                }
                CompletableFuture<HttpResponse<byte[]>> future = GatewayAccess.track(
                        HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()), route);
                // Polling every 100 ms instead of a blocking get lets cancellation be noticed
                // within about that interval.
                while (!future.isDone()) {
                    if (obsolete(generation, entity, route)) {
                        cancel(route, requestId, future);
                        return;
                    }
                    Thread.sleep(100);
                }
                // The request may finish just as the job goes obsolete, so the state is checked
                // again before the response is used.
                if (obsolete(generation, entity, route)) {
                    cancel(route, requestId, future);
                    return;
                }
                // A failed send surfaces here as an exception and lands in the catch below.
                response = future.get();
                if (response.statusCode() != 503 || attempt == 3) {
                    break;
                }
                Thread.sleep(150);
            }
            // response is non-null here, because every loop path either returns or assigns it
            // before leaving.
            if (response.statusCode() != 200) {
                throw new IOException("TTS HTTP " + response.statusCode());
            }
            byte[] wav = response.body();
            // The cap of 22,000,000 bytes is about 229 s of mono 16-bit audio at 48 kHz (96,000
            // bytes per second).
            if (wav.length > 22_000_000) {
                throw new IOException("TTS audio too large");
            }
            if (obsolete(generation, entity, route)) {
                return;
            }
            // The supplier repeats the obsolescence check on the client thread right before
            // playback starts.
            RussianSpeechPlayer.play(wav, entity, () -> !obsolete(generation, entity, route));
        } catch (Exception exception) {
            // Only the current generation logs errors; superseded jobs fail silently.
            if (GENERATION.get() == generation) {
                System.err.println("[Verity Gateway TTS] " + exception);
            }
        }
    }
}
