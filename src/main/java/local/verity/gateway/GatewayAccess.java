package local.verity.gateway;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public final class GatewayAccess {
    public record Route(String base, String token, String serverId, long generation) {
        public HttpRequest.Builder request(String path) {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(base + path));
            if (!token.isEmpty()) builder.header("Authorization", "Bearer " + token);
            if (!serverId.isEmpty()) builder.header("X-Verity-Server-Id", serverId);
            return builder;
        }
    }

    private static volatile Route session;
    private static volatile long expiresAt;
    private static long generation;
    private static final Set<CompletableFuture<?>> ACTIVE = ConcurrentHashMap.newKeySet();

    public static synchronized void setSession(String base, String token, long expires) {
        base = validBase(base);
        // A renewal with the same base and token only moves the expiry; a change clears the old
        // session and cancels its tracked requests.
        if (session == null || !session.base().equals(base) || !session.token().equals(token)) {
            clear();
            session = new Route(base, token, "", ++generation);
        }
        expiresAt = expires;
    }

    public static synchronized void clear() {
        session = null;
        expiresAt = 0L;
        // Bumping the generation makes every route handed out earlier fail current(), even if its
        // future has already completed.
        ++generation;
        for (CompletableFuture<?> future : ACTIVE) future.cancel(true);
        ACTIVE.clear();
    }

    public static boolean enabled() {
        return ServerSessions.enabled() || hasSession() || SessionMod.LOCAL_ENABLED.get();
    }

    public static boolean hasSession() {
        return session != null && System.currentTimeMillis() < expiresAt;
    }

    public static boolean current(Route route) {
        // Negative generations mark local (-1) and server (-2) routes, which never expire through
        // this class.
        Route current = session;
        return route.generation() < 0 || current != null && hasSession() && current.generation() == route.generation();
    }

    public static Route route() {
        if (ServerSessions.enabled()) return ServerSessions.route();
        Route current = session;
        if (current != null) {
            if (!hasSession()) throw new IllegalStateException("Minecraft session expired");
            return current;
        }
        if (!SessionMod.LOCAL_ENABLED.get()) throw new IllegalStateException("No authorized gateway session");
        return new Route(validBase(SessionMod.LOCAL_URL.get()), "", "", -1);
    }

    public static <T> CompletableFuture<T> track(CompletableFuture<T> future, Route route) {
        // Only client lease routes are tracked, so clear() cancels just those; the check after
        // adding catches a clear that ran between route() and track().
        if (route.generation() >= 0) {
            ACTIVE.add(future);
            future.whenComplete((value, error) -> ACTIVE.remove(future));
            if (!current(route)) future.cancel(true);
        }
        return future;
    }

    public static String validBase(String value) {
        String base = value.replaceAll("/+$", "");
        URI uri = URI.create(base);
        // Plain HTTP is accepted only for these three literal loopback host forms.
        boolean loopback = Set.of("127.0.0.1", "localhost", "[::1]").contains(uri.getHost() == null ? "" : uri.getHost());
        if (!("https".equals(uri.getScheme()) || loopback && "http".equals(uri.getScheme())) || uri.getHost() == null
                || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null || !"/v1".equals(uri.getPath()))
            throw new IllegalArgumentException("Gateway must use HTTPS and /v1 (HTTP allowed only on loopback)");
        return base;
    }
}
