/*
 * Checks GatewayAccess: the base URLs it accepts, how a new session keeps or cancels tracked
 * requests, and the order in which route() picks a server, lease or local route. Each test changes
 * static switches, and reset() puts them back so the tests don't depend on order.
 */
package local.verity.gateway;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GatewayAccessTest {
    /**
     * Fixed when the class loads, one minute ahead, so leases set with it stay valid for the whole
     * run.
     */
    static final long LATER = System.currentTimeMillis() + 60_000;

    @AfterEach
    void reset() {
        GatewayAccess.clear();
        SessionMod.LOCAL_ENABLED.set(false);
        SessionMod.ENABLED.set(false);
        FMLEnvironment.dist = Dist.CLIENT;
        // Also stops any server session a test started through the credentials file.
        ServerSessions.stop(new ServerStoppingEvent());
    }

    @Test
    void validBaseAcceptsHttpsAndLoopbackHttpUnderV1Only() {
        // Trailing slashes are trimmed from an accepted base.
        assertEquals("https://gw.example/v1", GatewayAccess.validBase("https://gw.example/v1//"));
        for (String ok : new String[] {"http://127.0.0.1:8880/v1", "http://localhost/v1", "http://[::1]:9/v1"})
            assertEquals(ok, GatewayAccess.validBase(ok));
        // Also refused: a path other than /v1, user info, a query, a fragment and any scheme other
        // than http or https.
        for (String bad : new String[] {"http://gw.example/v1", "http://127.0.0.2/v1", "https://gw.example/v2",
                "https://user@gw.example/v1", "https://gw.example/v1?a=1", "https://gw.example/v1#f", "ftp://localhost/v1"})
            assertThrows(IllegalArgumentException.class, () -> GatewayAccess.validBase(bad), bad);
    }

    @Test
    void renewalKeepsTheSessionAndAChangeCancelsItsRequests() {
        GatewayAccess.setSession("https://gw.example/v1", "t1", LATER);
        GatewayAccess.Route first = GatewayAccess.route();
        CompletableFuture<String> pending = GatewayAccess.track(new CompletableFuture<>(), first);
        // The same token with a base differing only by a trailing slash counts as a renewal. The
        // Route object stays the same and its pending request survives.
        GatewayAccess.setSession("https://gw.example/v1/", "t1", LATER + 1000);
        assertSame(first, GatewayAccess.route());
        assertFalse(pending.isCancelled());
        // A new token cancels requests tracked on the old route and makes that route no longer
        // current.
        GatewayAccess.setSession("https://gw.example/v1", "t2", LATER);
        assertTrue(pending.isCancelled());
        assertFalse(GatewayAccess.current(first));
        assertEquals("t2", GatewayAccess.route().token());
        assertThrows(IllegalArgumentException.class, () -> GatewayAccess.setSession("http://gw.example/v1", "t3", LATER));
    }

    @Test
    void clearCancelsTrackedRequestsAndLaterTracksOfOldRoutes() {
        GatewayAccess.setSession("https://gw.example/v1", "t1", LATER);
        GatewayAccess.Route route = GatewayAccess.route();
        CompletableFuture<String> pending = GatewayAccess.track(new CompletableFuture<>(), route);
        GatewayAccess.clear();
        assertTrue(pending.isCancelled());
        // Tracking on a route that is no longer current cancels the future at once.
        assertTrue(GatewayAccess.track(new CompletableFuture<>(), route).isCancelled());
        assertFalse(GatewayAccess.enabled());
    }

    @Test
    void routePrefersServerThenLeaseThenLocalElseRefuses(@TempDir Path dir) throws Exception {
        // With no lease, no local gateway and no server session, route() refuses.
        assertEquals("No authorized gateway session", assertThrows(IllegalStateException.class, GatewayAccess::route).getMessage());
        SessionMod.LOCAL_ENABLED.set(true);
        GatewayAccess.Route local = GatewayAccess.route();
        assertEquals("http://127.0.0.1:8880/v1", local.base());
        // The local route carries generation -1 and counts as current.
        assertEquals(-1, local.generation());
        assertTrue(GatewayAccess.current(local));

        // A live lease wins over the local gateway.
        GatewayAccess.setSession("https://gw.example/v1", "lease", System.currentTimeMillis() + 200);
        assertEquals("lease", GatewayAccess.route().token());
        Thread.sleep(300);
        // Once the lease has expired, route() refuses instead of falling back to the enabled local
        // gateway.
        assertEquals("Minecraft session expired", assertThrows(IllegalStateException.class, GatewayAccess::route).getMessage());

        Path credentials = dir.resolve("credentials.json");
        Files.writeString(credentials, "{\"gateway_url\":\"https://gw.example/v1\",\"server_id\":\"srv\",\"admin_token\":\"" + "a".repeat(32) + "\"}");
        SessionMod.CREDENTIALS.set(credentials.toString());
        SessionMod.ENABLED.set(true);
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        // On a dedicated server with sessions enabled, the credentials file wins even though the
        // local gateway is still enabled. The route gets generation -2, the admin token as its
        // bearer token and the server id header.
        GatewayAccess.Route server = GatewayAccess.route();
        assertEquals("a".repeat(32), server.token());
        assertEquals(-2, server.generation());
        assertEquals("srv", server.request("/x").build().headers().firstValue("X-Verity-Server-Id").orElseThrow());
        assertEquals("Bearer " + "a".repeat(32), server.request("/x").build().headers().firstValue("Authorization").orElseThrow());
    }
}
