// Stand-in for Minecraft's RegistryFriendlyByteBuf: a packet buffer over Netty's ByteBuf, with the
// game's string format (a VarInt length, then UTF-8 bytes) and UUIDs as two longs.
package net.minecraft.network;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * Wraps a Netty buffer rather than being one, and holds no registry access, unlike Minecraft's
 * class, which is itself a ByteBuf through FriendlyByteBuf.
 */
public class RegistryFriendlyByteBuf {
    private final ByteBuf source;

    public RegistryFriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public static RegistryFriendlyByteBuf of(byte[] bytes) {
        return new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
    }

    public static RegistryFriendlyByteBuf empty() {
        return new RegistryFriendlyByteBuf(Unpooled.buffer());
    }

    /** The bytes written and not yet read. */
    public byte[] toBytes() {
        byte[] bytes = new byte[source.readableBytes()];
        source.getBytes(source.readerIndex(), bytes);
        return bytes;
    }

    public int readableBytes() { return source.readableBytes(); }
    public boolean isReadable() { return source.isReadable(); }
    public boolean readBoolean() { return source.readBoolean(); }
    public int readInt() { return source.readInt(); }
    public int readUnsignedShort() { return source.readUnsignedShort(); }
    public long readLong() { return source.readLong(); }
    public double readDouble() { return source.readDouble(); }
    public void readBytes(byte[] bytes) { source.readBytes(bytes); }
    public CharSequence readCharSequence(int length, Charset charset) { return source.readCharSequence(length, charset); }
    public RegistryFriendlyByteBuf writeBoolean(boolean value) { source.writeBoolean(value); return this; }
    public RegistryFriendlyByteBuf writeInt(int value) { source.writeInt(value); return this; }
    public RegistryFriendlyByteBuf writeShort(int value) { source.writeShort(value); return this; }
    public RegistryFriendlyByteBuf writeLong(long value) { source.writeLong(value); return this; }
    public RegistryFriendlyByteBuf writeDouble(double value) { source.writeDouble(value); return this; }
    public RegistryFriendlyByteBuf writeBytes(byte[] bytes) { source.writeBytes(bytes); return this; }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    public RegistryFriendlyByteBuf writeUUID(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    /**
     * Length and character-limit failures throw IllegalArgumentException here, where Minecraft
     * throws Netty's DecoderException.
     */
    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength * 3) {
            throw new IllegalArgumentException("String too long: " + length + " bytes");
        }
        String value = source.readCharSequence(length, StandardCharsets.UTF_8).toString();
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String longer than " + maxLength + " characters");
        }
        return value;
    }

    /**
     * Throws IllegalArgumentException for a string over the limit, where Minecraft throws Netty's
     * EncoderException.
     */
    public RegistryFriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalArgumentException("String longer than " + maxLength + " characters");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    private int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte next = source.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    private void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
    }
}
