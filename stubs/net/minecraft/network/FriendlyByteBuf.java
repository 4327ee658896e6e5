// Stand-in for the game's FriendlyByteBuf: strings (length first, UTF-8) and longs over a ByteBuffer.
package net.minecraft.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf {
    private final ByteBuffer buffer;

    public FriendlyByteBuf(ByteBuffer buffer) { this.buffer = buffer; }

    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (" + text.length() + " > " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The byte length goes as a fixed 4-byte int here, where the game's buffer writes a
        // VarInt.
        buffer.putInt(bytes.length).put(bytes);
        return this;
    }

    public String m_130136_(int maxLength) {
        int length = buffer.getInt();
        if (length < 0 || length > maxLength * 3) throw new IllegalArgumentException("String too big (" + length + " bytes)");
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    public FriendlyByteBuf writeLong(long value) { buffer.putLong(value); return this; }

    public long readLong() { return buffer.getLong(); }
}
