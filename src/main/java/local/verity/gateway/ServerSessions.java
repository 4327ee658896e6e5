package local.verity.gateway;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.PacketDistributor;

@Mod.EventBusSubscriber(modid = "verity_gateway")
public final class ServerSessions {
    private record Config(String base, String id, String token, Set<String> allowed) {}
    /**
     * Config is read lazily once and cached until the server stops; a failed read is retried on
     * the next call.
     */
    private static volatile Config config;

    private static final class Connection {
        final ServerPlayer player; final String id = UUID.randomUUID().toString(); volatile boolean closed; String token = ""; long next;
        Connection(ServerPlayer p) { player = p; }
    }
    private static final Map<UUID, Connection> CONNECTIONS = new HashMap<>();
    private static final ScheduledExecutorService IO = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Verity-session-IO"); t.setDaemon(true); return t;
    });
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();

    public static boolean enabled() { return FMLEnvironment.dist == Dist.DEDICATED_SERVER && SessionMod.ENABLED.get(); }
    private static Config config() {
        if (config != null) return config;
        try {
            JsonObject credentials = JsonParser.parseString(Files.readString(Path.of(SessionMod.CREDENTIALS.get()))).getAsJsonObject();
            HashSet<String> allowed = new HashSet<>();
            if (credentials.has("allowed_players")) for (JsonElement player : credentials.getAsJsonArray("allowed_players"))
                allowed.add(player.getAsString().toLowerCase(Locale.ROOT));
            String secret = credentials.get("admin_token").getAsString();
            // Admin tokens shorter than 32 characters are rejected, and the error message leaves
            // out file contents.
            if (secret.length() < 32) throw new IllegalArgumentException();
            config = new Config(GatewayAccess.validBase(credentials.get("gateway_url").getAsString()), credentials.get("server_id").getAsString(), secret, allowed);
            return config;
        } catch (Exception e) {
            throw new IllegalStateException("Check private Verity gateway server configuration (credentials omitted)");
        }
    }
    /**
     * Generation -2 marks the route as never expiring through the client lease logic.
     */
    public static GatewayAccess.Route route() { Config c = config(); return new GatewayAccess.Route(c.base, c.token, c.id, -2); }

    public static boolean authorized(ServerPlayer player) {
        if (!enabled()) return true;
        // The allow list matches "*", the player UUID, or the lower-cased name; any config failure
        // denies access.
        try { Config c = config(); return c.allowed.contains("*") || c.allowed.contains(player.m_20148_().toString())
                || c.allowed.contains(player.m_36316_().getName().toLowerCase(Locale.ROOT)); }
        catch (Exception e) { return false; }
    }
    public static void hello(ServerPlayer player) {
        // A player who already has a session entry gets no second one from a repeated Hello.
        if (!enabled() || CONNECTIONS.containsKey(player.m_20148_())) return;
        Config c; try { c = config(); } catch (Exception e) { System.err.println(e.getMessage()); return; }
        if (!c.allowed.contains("*") && !c.allowed.contains(player.m_20148_().toString())
                && !c.allowed.contains(player.m_36316_().getName().toLowerCase(Locale.ROOT))) return;
        Connection state = new Connection(player); CONNECTIONS.put(player.m_20148_(), state); schedule(state);
    }
    private static void schedule(Connection state) {
        // The next renewal is due 20 seconds after scheduling, with tick() firing it; e.g.
        // scheduled at t=0, renewed on the first tick at or after t=20000 ms.
        state.next = System.currentTimeMillis() + 20_000;
        IO.execute(() -> {
            try {
                if (state.closed) return;
                // The first call creates a session and later ones renew with the stored token.
                JsonObject result = manage(state, state.token.isEmpty() ? "create" : "renew");
                if (result.has("token")) state.token = result.get("token").getAsString();
                // expires_at is read as seconds and turned into milliseconds, e.g. 1700.5 gives
                // 1700500.
                long expires = (long) (result.get("expires_at").getAsDouble() * 1000);
                MinecraftServer server = state.player.m_20194_();
                if (server == null) { state.closed = true; manage(state, "revoke"); return; }
                // The lease is sent on the server thread; if the player left or the entry was
                // replaced meanwhile, the session is revoked on the IO thread instead.
                server.execute(() -> {
                    if (state.closed || CONNECTIONS.get(state.player.m_20148_()) != state || state.player.m_9232_()) {
                        state.closed = true;
                        IO.execute(() -> revoke(state));
                    } else {
                        SessionNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> state.player),
                                new SessionNetwork.Lease(config().base, state.token, expires));
                    }
                });
            } catch (Exception e) { state.closed = true; revoke(state); System.err.println("[Verity] Gateway session unavailable; reconnect after checking server configuration."); }
        });
    }
    private static JsonObject manage(Connection state, String action) throws Exception {
        Config c = config(); JsonObject body = new JsonObject();
        body.addProperty("server_id", c.id); body.addProperty("session_id", state.id); body.addProperty("player_uuid", state.player.m_20148_().toString());
        // Session calls go to /v1/sessions/ with the admin token, whatever the base ends with.
        HttpRequest request = HttpRequest.newBuilder(URI.create(c.base.replaceAll("/v1$", "") + "/v1/sessions/" + action))
                .timeout(Duration.ofSeconds(5)).header("Authorization", "Bearer " + c.token)
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) throw new IOException("Session HTTP " + response.statusCode());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }
    private static void revoke(Connection c) { try { manage(c, "revoke"); } catch (Exception ignored) {} }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !enabled()) return;
        long now = System.currentTimeMillis();
        // CONNECTIONS is a plain HashMap, so it is touched only from server-thread events and
        // enqueued work.
        for (Connection c : CONNECTIONS.values()) if (!c.closed && c.next <= now) schedule(c);
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Revocation runs on the IO thread so the server tick never waits on HTTP.
        Connection c = CONNECTIONS.remove(e.getEntity().m_20148_()); if (c != null) { c.closed = true; IO.execute(() -> revoke(c)); }
    }
    @SubscribeEvent public static void stop(ServerStoppingEvent e) {
        for (Connection c : CONNECTIONS.values()) { c.closed = true; IO.execute(() -> revoke(c)); }
        // Dropping the cached config makes the next start read the credentials file again.
        CONNECTIONS.clear(); config = null;
    }
}
