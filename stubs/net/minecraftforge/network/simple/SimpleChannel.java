// Stand-in for Forge's SimpleChannel: messages travel as "packet" frames of the loopback Connection,
// the discriminator first, then what the registered encoder wrote.
package net.minecraftforge.network.simple;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

@SuppressWarnings({"rawtypes", "unchecked"})
public class SimpleChannel {
    /** Every channel made on this side, by name; each side tells the other these names on connecting. */
    public static final Map<String, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    private record Message(int index, Class type, BiConsumer encoder, Function decoder, BiConsumer handler) {}

    private final String name;
    private final Map<Integer, Message> messages = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name.toString();
        CHANNELS.put(this.name, this);
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                    Optional<NetworkDirection> direction) {
        // The direction is neither kept nor checked here, so either side may send any message;
        // Forge checks it when a message arrives.
        messages.put(index, new Message(index, type, encoder, decoder, handler));
    }

    public boolean isRemotePresent(Connection connection) { return connection.remoteChannels.contains(name); }

    public void sendToServer(Object message) { send(Minecraft.m_91087_().m_91403_().m_104910_(), message); }

    public void send(PacketDistributor.PacketTarget target, Object message) { send(target.connection(), message); }

    private void send(Connection connection, Object message) {
        Message registered = messages.values().stream().filter(m -> m.type() == message.getClass()).findFirst().orElseThrow();
        // The message must fit in 64 KiB less the discriminator byte, or put throws
        // BufferOverflowException; Forge's buffer grows.
        ByteBuffer buffer = ByteBuffer.allocate(1 << 16).put((byte) registered.index());
        registered.encoder().accept(message, new FriendlyByteBuf(buffer));
        connection.send("packet", name, Arrays.copyOf(buffer.array(), buffer.position()));
    }

    public void receive(Connection connection, byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        Message registered = messages.get((int) buffer.get());
        Object message = registered.decoder().apply(new FriendlyByteBuf(buffer));
        NetworkEvent.Context context = new NetworkEvent.Context(connection);
        registered.handler().accept(message, (Supplier<NetworkEvent.Context>) () -> context);
    }
}
