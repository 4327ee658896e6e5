/*
 * Checks chat completion, speech recognition and speech playback from jobs 5 to 7 against a
 * gateway started in this JVM. Every call reaches the gateway through the route that GatewayAccess
 * picks. With no lease set, that route is the local gateway configured once in start(). Tests that
 * need other replies set a lease to their own HttpServer for that test. reset() clears that lease
 * after each test, so the next test falls back to the local gateway.
 */
package local.verity;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.sun.net.httpserver.HttpServer;
import com.toast5.veritybrain.gemini.GeminiChatService;
import com.toast5.veritybrain.gemini.PartialVerityJson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import local.verity.gateway.GatewayAccess;
import local.verity.gateway.SessionMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.GatewayServer;
import varmite.verity.entity.AI.AiAPI;
import varmite.verity.entity.custom.VerityEntity;

/** Jobs 5 to 7 through the woven companion calls, against the gateway stand-in as a local gateway. */
class GatewayJobsTest {
    /**
     * Shared by all tests and never stopped; the other HTTP servers are started and stopped inside
     * single tests.
     */
    static GatewayServer gateway;
    static final Player PLAYER = new Player(new GameProfile(UUID.randomUUID(), "alice"));

    @BeforeAll
    static void start() throws Exception {
        // Port 0 makes the server bind any free port, which is read back on the next line.
        gateway = new GatewayServer(0, "");
        // With LOCAL_ENABLED set, GatewayAccess.route() falls back to this URL whenever no lease
        // is held.
        SessionMod.LOCAL_URL.set("http://127.0.0.1:" + gateway.http.getAddress().getPort() + "/v1");
        SessionMod.LOCAL_ENABLED.set(true);
        // Gives the client a level, as if it were in a world, before any test runs.
        Minecraft.m_91087_().f_91073_ = new ClientLevel();
    }

    @AfterEach
    void reset() { GatewayAccess.clear(); }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 200 times at 50 ms, about 10 s. The final assert fails the test if the
        // condition never became true.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void chatCompletionReturnsTheGatewayAnswerAndSpeaksItsMessage() throws Exception {
        // A thread-safe list, so partials the consumer adds are safely read here whichever thread
        // adds them.
        List<PartialVerityJson.SpeakablePartial> spoken = new CopyOnWriteArrayList<>();
        // The gateway echoes the user's last line. "как дела?" comes back as the message "Ты
        // сказал: как дела?" with variant "default" and no actions, while the history and image
        // bytes leave no trace in the answer.
        String answer = GeminiChatService.completeStreaming("You are Verity.",
                List.of(new GeminiChatService.ChatMessage("user", "привет"), new GeminiChatService.ChatMessage("model", "здравствуй")),
                "как дела?", new byte[] {1, 2}, spoken::add);
        assertEquals("{\"message\":\"Ты сказал: как дела?\",\"variant\":\"default\",\"actions\":[]}", answer);
        // The consumer is called exactly once, with the whole message as a single partial.
        assertEquals(List.of(new PartialVerityJson.SpeakablePartial("Ты сказал: как дела?")), spoken);
    }

    @Test
    void chatCompletionRefusesAFailedOrStaleReply() throws Exception {
        // This gateway requires a 32-character admin token and rejects the token "not-a-lease"
        // with 401. That status surfaces as an IllegalStateException naming the HTTP code.
        GatewayServer guarded = new GatewayServer(0, "a".repeat(32));
        GatewayAccess.setSession("http://127.0.0.1:" + guarded.http.getAddress().getPort() + "/v1", "not-a-lease", System.currentTimeMillis() + 60_000);
        Exception failed = assertThrows(IllegalStateException.class, () -> GeminiChatService.completeStreaming("", List.of(), "hi", null, null));
        assertEquals("Verity gateway unavailable (HTTP 401)", failed.getMessage());
        guarded.http.stop(0);

        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Waits 1 s before answering 500, so the request is still pending when the lease is
        // cleared 300 ms in.
        slow.createContext("/v1/verity/generate", exchange -> {
            try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        slow.start();
        GatewayAccess.setSession("http://127.0.0.1:" + slow.getAddress().getPort() + "/v1", "lease", System.currentTimeMillis() + 60_000);
        // The call blocks, so it runs on another thread. Any exception is turned into its string
        // so the assertion can look for the type's name.
        CompletableFuture<String> reply = CompletableFuture.supplyAsync(() -> {
            try { return GeminiChatService.completeStreaming("", List.of(), "hi", null, null); }
            catch (Exception e) { return e.toString(); }
        });
        Thread.sleep(300);
        // Clearing cancels the tracked request, so the call ends with a CancellationException
        // before the 500 ever arrives.
        GatewayAccess.clear();
        assertTrue(reply.get().contains("CancellationException"), reply.get());
        slow.stop(0);
    }

    @Test
    void speechRecognitionReturnsTheGatewayText() {
        byte[] pcm = new byte[32000];
        // 32000 bytes of 16-bit mono at 16000 Hz is 32000 / (2 × 1 × 16000) = 1.00 s. An empty
        // clip gives an empty string.
        assertEquals("Heard 1.00 s of 16000 Hz audio in 1 channel(s).", AiAPI.transcribeAudio(pcm, new AudioFormat(16000, 16, 1, true, false)));
        assertEquals("", AiAPI.transcribeAudio(new byte[0], new AudioFormat(16000, 16, 1, true, false)));
    }

    @Test
    void speechIsSynthesizedAndPlayedFollowingTheCompanion() throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The gateway's request log and the sound playback both print to stdout, so it is captured
        // here with autoflush.
        System.setOut(new PrintStream(out, true));
        VerityEntity verity = new VerityEntity();
        try {
            AiAPI.playTTS("Привет", PLAYER, verity);
            // Speech is played asynchronously; clientIsTalking turns true when playback starts and
            // false when it ends.
            await(() -> verity.clientIsTalking);
            await(() -> !verity.clientIsTalking);
        } finally {
            // Restored in finally so a failed await doesn't leave stdout redirected for later
            // tests.
            System.setOut(original);
        }
        assertTrue(out.toString().contains("POST /v1/audio/speech 200 local"), out.toString());
        // The clip is 16 kHz mono 16-bit little-endian. At 32000 bytes per second, 11520 bytes is
        // 0.36 s.
        assertTrue(out.toString().contains("[Sound] playing verity:server_speech: PCM_SIGNED 16000.0 Hz, 16 bit, mono, 2 bytes/frame, little-endian, 11520 bytes"), out.toString());
    }

    @Test
    void speechRetriesA503AndPlaysNothingButMonoPcm16() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        byte[] stereo = stereoWav();
        HttpServer speech = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        speech.createContext("/v1/audio/speech", exchange -> {
            int call = calls.incrementAndGet();
            // Call 1 answers 503 with no body, call 2 answers with the gateway's WAV for "да", and
            // every later call gets the stereo WAV.
            byte[] body = call == 1 ? new byte[0] : call == 2 ? GatewayServer.speech("да") : stereo;
            // A length of -1 tells HttpExchange there is no response body; writing the empty array
            // then sends nothing.
            exchange.sendResponseHeaders(call == 1 ? 503 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        speech.start();
        GatewayAccess.setSession("http://127.0.0.1:" + speech.getAddress().getPort() + "/v1", "lease", System.currentTimeMillis() + 60_000);
        VerityEntity verity = new VerityEntity();
        AiAPI.playTTS("да", PLAYER, verity);
        await(() -> verity.clientIsTalking);
        // Exactly one retry after the 503 came before playback began.
        assertEquals(2, calls.get());
        await(() -> !verity.clientIsTalking);

        PrintStream original = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            // The third call gets the stereo WAV. It is rejected with an error on stderr, and the
            // companion is not left talking.
            AiAPI.playTTS("нет", PLAYER, verity);
            await(() -> err.toString().contains("Cannot play Russian speech: java.io.IOException: Expected mono PCM16 WAV"));
        } finally {
            System.setErr(original);
        }
        assertFalse(verity.clientIsTalking);
        speech.stop(0);
    }

    static byte[] stereoWav() throws Exception {
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        // 16000 bytes at 4 bytes per frame (16-bit, 2 channels) make the 4000 frames given, 0.25
        // s.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), new AudioFormat(16000, 16, 2, true, false), 4000),
                AudioFileFormat.Type.WAVE, wav);
        return wav.toByteArray();
    }
}
