/*
 * Checks jobs 8 to 10 through the companion's event handlers and settings as woven by the Mixin
 * agent. It covers the brain reporting Gemini while a gateway is enabled, chat from players not
 * allowed being dropped on a dedicated server, and config reloads being skipped there. The tests
 * read stderr through stderrOf to see what the handlers printed. reset() restores the switches and
 * dist that the tests change.
 */
package local.verity.mixin;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import com.toast5.veritybrain.config.AiProvider;
import com.toast5.veritybrain.config.BrainConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import local.verity.gateway.SessionMod;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import varmite.verity.event.ConfigEventHandler;
import varmite.verity.event.ModEvents;

/** Jobs 8 to 10, through the companion's classes as woven by the Mixin agent. */
class MixinJobsTest {
    /**
     * Captures stderr while the action runs and always restores it, even if the action throws.
     */
    static String stderrOf(Runnable action) {
        PrintStream original = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try { action.run(); } finally { System.setErr(original); }
        return captured.toString();
    }

    @AfterEach
    void reset() {
        SessionMod.ENABLED.set(false);
        SessionMod.LOCAL_ENABLED.set(false);
        FMLEnvironment.dist = Dist.CLIENT;
    }

    @Test
    void brainSettingsAnswerGeminiOnlyWhileTheGatewayIsEnabled() {
        // No Gemini key is set, so without a gateway there is no provider.
        assertFalse(BrainConfig.hasGeminiKey());
        assertNull(BrainConfig.activeProvider());
        SessionMod.LOCAL_ENABLED.set(true);
        // Enabling the local gateway alone makes the brain report a key and Gemini.
        assertTrue(BrainConfig.hasGeminiKey());
        assertEquals(AiProvider.GEMINI, BrainConfig.activeProvider());
    }

    @Test
    void chatOfAPlayerNotAllowedNeverReachesTheCompanion(@TempDir Path dir) throws Exception {
        Path credentials = dir.resolve("credentials.json");
        // allowed_players names only Alice, and "alice" below passes, so the match ignores case.
        Files.writeString(credentials, "{\"gateway_url\":\"http://127.0.0.1:1/v1\",\"server_id\":\"srv\",\"admin_token\":\""
                + "a".repeat(32) + "\",\"allowed_players\":[\"Alice\"]}");
        SessionMod.CREDENTIALS.set(credentials.toString());
        SessionMod.ENABLED.set(true);
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        String log = stderrOf(() -> {
            for (String name : new String[] {"alice", "mallory"})
                ModEvents.onPlayerChat(new ServerChatEvent(new ServerPlayer(null, new GameProfile(UUID.randomUUID(), name), null), "hi"));
        });
        assertTrue(log.contains("<alice> hi"), log);
        assertFalse(log.contains("mallory"), log);
    }

    @Test
    void configReloadIsSkippedOnADedicatedServerOnly() {
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        // On a dedicated server the reload handler prints nothing at all.
        assertEquals("", stderrOf(() -> ConfigEventHandler.onConfigReload(new ModConfigEvent.Reloading())));
        FMLEnvironment.dist = Dist.CLIENT;
        // On the client the same event runs and reports the reload.
        assertTrue(stderrOf(() -> ConfigEventHandler.onConfigReload(new ModConfigEvent.Reloading())).contains("reloaded its config"));
    }
}
