// Stand-in for the game and Forge's mod loader as the mod's host: it loads the mod on one side, then runs
// a dedicated server, or a client that is in a world, joins that server over loopback TCP and reads
// commands from standard input.
// Usage (with -javaagent: the Mixin agent): standin.Host server <port> | standin.Host client <name> [host:port]
package standin;

import com.mojang.authlib.GameProfile;
import com.toast5.veritybrain.config.BrainConfig;
import com.toast5.veritybrain.gemini.GeminiChatService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import local.verity.client.TitleMenuLayout;
import local.verity.gateway.ClientSessions;
import local.verity.gateway.ServerSessions;
import local.verity.gateway.SessionMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.simple.SimpleChannel;

import varmite.verity.entity.AI.AiAPI;
import varmite.verity.entity.custom.VerityEntity;
import varmite.verity.event.ConfigEventHandler;
import varmite.verity.event.ModEvents;

public final class Host {
    public static void main(String[] args) throws Exception {
        FMLEnvironment.dist = args[0].equals("server") ? Dist.DEDICATED_SERVER : Dist.CLIENT;
        load();
        if (args[0].equals("server")) server(Integer.parseInt(args[1]));
        else client(args[1], args.length > 2 ? args[2] : null);
    }

    /** Constructs the mod, reads its configs from config/ in the game folder, registers the side's subscribers. */
    public static void load() throws IOException {
        new SessionMod();
        // Forge reads SERVER-type configs from the world's serverconfig folder once a world loads;
        // here every registered config is read from config/ at once, whatever its type.
        for (ModConfig config : ModLoadingContext.get().configs) config.getSpec().load(Path.of("config", config.getFileName()));
        // Forge finds annotated subscriber classes by scanning and puts each on the bus its
        // annotation's bus() names; here a fixed list of classes is registered on the game bus
        // only, and bus() is ignored, while value() still selects the side.
        for (Class<?> type : List.of(ClientSessions.class, TitleMenuLayout.class, ServerSessions.class, ModEvents.class, ConfigEventHandler.class))
            if (List.of(type.getAnnotation(Mod.EventBusSubscriber.class).value()).contains(FMLEnvironment.dist))
                MinecraftForge.EVENT_BUS.register(type);
        // Forge posts config events on the mod's own event bus, Loading at startup and Reloading
        // only when a file changes; here a single Reloading is posted on the game bus after
        // loading.
        MinecraftForge.EVENT_BUS.post(new ModConfigEvent.Reloading());
    }

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    static void sendChannels(Connection connection) {
        connection.send("channels", String.join(",", SimpleChannel.CHANNELS.keySet()), new byte[0]);
    }

    static void handle(Connection connection, Connection.Frame frame, Consumer<String> chat) {
        switch (frame.kind()) {
            case "channels" -> connection.remoteChannels.addAll(List.of(frame.text().split(",")));
            case "packet" -> SimpleChannel.CHANNELS.get(frame.text()).receive(connection, frame.data());
            case "chat" -> chat.accept(frame.text());
        }
    }

    /** Handles frames until the connection closes. */
    static void readFrames(Connection connection, Consumer<String> chat) {
        try {
            while (true) handle(connection, connection.read(), chat);
        } catch (IOException closed) {
            connection.close();
        }
    }

    static void server(int port) throws Exception {
        MinecraftServer server = new MinecraftServer();
        // A dedicated server binds to every address unless told otherwise; this one listens on
        // loopback only.
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Server listening on 127.0.0.1:" + listener.getLocalPort());
        daemon(() -> {
            while (true) {
                try {
                    Connection connection = new Connection(listener.accept());
                    daemon(() -> serve(server, connection));
                } catch (IOException e) {
                    return;
                }
            }
        });
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        // Unlike a server console, lines other than stop are read and dropped, not run as
        // commands.
        for (String line; (line = input.readLine()) != null && !line.trim().equals("stop"); ) {}
        CompletableFuture<Void> stopped = new CompletableFuture<>();
        server.execute(() -> {
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
            stopped.complete(null);
        });
        stopped.join();
        // Gives the revocations queued on stopping a moment to reach the gateway, as the game's saving would.
        Thread.sleep(1000);
        System.exit(0);
    }

    static void serve(MinecraftServer server, Connection connection) {
        try {
            // The first frame's text is taken as the player's name, with no handshake or
            // authentication, so the id is always the offline one.
            String name = connection.read().text();
            ServerPlayer player = new ServerPlayer(server, new GameProfile(offlineId(name), name), connection);
            connection.player = player;
            sendChannels(connection);
            System.out.println(name + " joined the game");
            readFrames(connection, text -> server.execute(() -> {
                System.out.println("<" + name + "> " + text);
                MinecraftForge.EVENT_BUS.post(new ServerChatEvent(player, text));
            }));
            server.execute(() -> {
                player.disconnected = true;
                System.out.println(name + " left the game");
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
            });
        } catch (IOException e) {
            connection.close();
        }
    }

    /** Connects to a server, exchanges channel names, then posts LoggingIn on the client thread. */
    public static Connection join(String name, String address) throws IOException {
        String[] hostPort = address.split(":");
        Connection connection = new Connection(new Socket(hostPort[0], Integer.parseInt(hostPort[1])));
        connection.send("login", name, new byte[0]);
        sendChannels(connection);
        handle(connection, connection.read(), text -> {});
        daemon(() -> readFrames(connection, text -> {}));
        Minecraft.m_91087_().execute(() -> {
            Minecraft.m_91087_().connection = new ClientPacketListener(connection);
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        });
        return connection;
    }

    /** Posts LoggingOut on the client thread, then closes the connection. */
    public static void leave(Connection connection) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Minecraft.m_91087_().execute(() -> {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            Minecraft.m_91087_().connection = null;
            done.complete(null);
        });
        done.join();
        if (connection != null) connection.close();
    }

    static void client(String name, String address) throws Exception {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91073_ = new ClientLevel();
        Player player = new Player(new GameProfile(offlineId(name), name));
        VerityEntity verity = new VerityEntity();
        verity.x = 1.5;
        minecraft.execute(() -> {
            TitleScreen screen = new TitleScreen(854, 480);
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen));
            screen.m_6702_().forEach(widget -> System.out.println("Title screen: " + widget));
        });
        daemon(() -> {
            for (boolean was = false, now; ; was = now) {
                now = verity.clientIsTalking;
                if (now != was) System.out.println(now ? "Verity is talking" : "Verity stopped talking");
                try { Thread.sleep(20); } catch (InterruptedException e) { return; }
            }
        });
        Connection connection = address == null ? null : join(name, address);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] command = line.trim().split(" ", 2);
            String argument = command.length > 1 ? command[1] : "";
            try {
                switch (command[0]) {
                    case "ask" -> System.out.println("Verity: " + GeminiChatService.completeStreaming("You are Verity, a companion in Minecraft.",
                            List.of(), argument, null, partial -> System.out.println("Speech partial: " + partial.text())));
                    case "listen" -> {
                        try (AudioInputStream audio = AudioSystem.getAudioInputStream(new File(argument))) {
                            System.out.println("Heard: " + AiAPI.transcribeAudio(audio.readAllBytes(), audio.getFormat()));
                        }
                    }
                    case "speak" -> AiAPI.playTTS(argument, player, verity);
                    case "provider" -> System.out.println("Gemini key: " + BrainConfig.hasGeminiKey() + ", provider: " + BrainConfig.activeProvider());
                    case "say" -> connection.send("chat", argument, new byte[0]);
                    default -> System.out.println("Commands: ask <text>, listen <file.wav>, speak <text>, provider, say <text>, quit");
                }
            } catch (Exception e) {
                System.out.println("Failed: " + e);
            }
        }
        leave(connection);
        System.exit(0);
    }
}
