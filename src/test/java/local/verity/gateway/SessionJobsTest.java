/*
 * Runs jobs 2 to 4 with a dedicated server started in a child JVM, with this JVM acting as its
 * client. startServer writes that server's config and credentials pointing at a GatewayServer in
 * this JVM, starts it with the same agent and waits for its address. The tests then join, check
 * whether a lease arrives, and read the gateway's log to see which calls were made. Servers
 * started in a test are stopped after it.
 */
package local.verity.gateway;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.Connection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.GatewayServer;
import standin.Host;
import varmite.verity.entity.AI.AiAPI;

/** Jobs 2 to 4: a dedicated server started by the host in its own game folder, this JVM its client. */
class SessionJobsTest {
    /**
     * 32 characters long; the second test uses this with its first character cut off, 31
     * characters, which gets no session.
     */
    static final String ADMIN = "0123456789abcdef0123456789abcdef";
    /**
     * Servers started by the current test; stopServers() ends them after each test.
     */
    final List<Process> servers = new ArrayList<>();

    @BeforeAll
    static void load() throws Exception {
        Host.load();
        Minecraft.m_91087_().f_91073_ = new ClientLevel();
    }

    @AfterEach
    void stopServers() throws Exception {
        for (Process server : servers) {
            server.getOutputStream().close();
            // Closes the server's input first, and forcibly kills it only if it is still alive
            // after 10 s.
            if (!server.waitFor(10, TimeUnit.SECONDS)) server.destroyForcibly();
        }
    }

    static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // seconds × 20 polls at 50 ms each; for example, 10 s is 200 polls.
        for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    static String read(Path file) {
        // A log not yet written reads as empty, so await keeps polling instead of failing.
        try { return Files.readString(file); } catch (Exception e) { return ""; }
    }

    String startServer(Path folder, String adminToken, GatewayServer gateway) throws Exception {
        Files.createDirectories(folder.resolve("config"));
        // Enables server sessions and names the credentials file, which is resolved in the
        // server's own folder.
        Files.writeString(folder.resolve("config/verity-gateway-common.toml"),
                "serverSessionsEnabled = true\nserverCredentialsFile = \"credentials.json\"\n");
        // Only Alice is allowed; the tests join as "alice", so that match ignores case.
        Files.writeString(folder.resolve("credentials.json"), "{\"gateway_url\":\"http://127.0.0.1:" + gateway.http.getAddress().getPort()
                + "/v1\",\"server_id\":\"srv\",\"admin_token\":\"" + adminToken + "\",\"allowed_players\":[\"Alice\"]}");
        // The agent property's path has a parent folder holding classes and lib, which together
        // make the child's class path.
        Path target = Path.of(System.getProperty("agent")).getParent(), log = folder.resolve("server.log");
        servers.add(new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-javaagent:" + System.getProperty("agent"),
                "-cp", target.resolve("classes") + File.pathSeparator + target.resolve("lib") + File.separator + "*", "standin.Host", "server", "0")
                .directory(folder.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start());
        await(() -> read(log).contains("listening on"), 20);
        return read(log).replaceAll("(?s).*listening on (\\S+).*", "$1");
    }

    @Test
    void anAllowedPlayerGetsALeaseThatItsRequestsCarryUntilItLeaves(@TempDir Path dir) throws Exception {
        GatewayServer gateway = new GatewayServer(0, ADMIN);
        Connection connection = Host.join("alice", startServer(dir, ADMIN, gateway));
        await(GatewayAccess::hasSession, 10);
        // 16000 bytes of 16-bit mono at 16000 Hz is 0.50 s. The log shows the request carried the
        // session lease.
        assertEquals("Heard 0.50 s of 16000 Hz audio in 1 channel(s).", AiAPI.transcribeAudio(new byte[16000], new AudioFormat(16000, 16, 1, true, false)));
        assertTrue(gateway.log.contains("POST /v1/audio/transcriptions 200 session"), gateway.log.toString());
        // Waits up to 25 s for the server to renew the lease, and the lease is still held after
        // that.
        await(() -> gateway.log.contains("POST /v1/sessions/renew 200 admin"), 25);
        assertTrue(GatewayAccess.hasSession());
        Host.leave(connection);
        // The lease is gone as soon as the player leaves, and the revoke call follows.
        assertFalse(GatewayAccess.hasSession());
        await(() -> gateway.log.contains("POST /v1/sessions/revoke 200 admin"), 10);
    }

    @Test
    void noSessionForAPlayerNotAllowedOrWithAShortAdminToken(@TempDir Path dir) throws Exception {
        GatewayServer gateway = new GatewayServer(0, ADMIN);
        // A player who is not allowed with a valid token, then an allowed player with a
        // 31-character token.
        for (String[] attempt : new String[][] {{ADMIN, "mallory"}, {ADMIN.substring(1), "alice"}}) {
            Connection connection = Host.join(attempt[1], startServer(dir.resolve(attempt[1]), attempt[0], gateway));
            // A lease that never comes can't be polled for, so a fixed wait stands in.
            Thread.sleep(1500);
            assertFalse(GatewayAccess.hasSession());
            Host.leave(connection);
        }
        // Neither attempt reached the gateway at all.
        assertEquals(List.of(), gateway.log);
    }
}
