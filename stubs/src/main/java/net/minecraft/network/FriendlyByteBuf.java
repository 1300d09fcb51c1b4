// Stand-in for Minecraft's FriendlyByteBuf: only what this project calls.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import org.joml.Vector3f;

/** Minecraft's reads and writes over a netty buffer. */
public class FriendlyByteBuf {
    /**
     * Wraps the buffer instead of being one; Minecraft's extends netty's ByteBuf, so it goes
     * wherever one is taken.
     */
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public ByteBuf unwrap() {
        return source;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        int shift = 0;
        byte part;
        do {
            part = source.readByte();
            value |= (part & 127) << shift;
            shift += 7;
            if (shift > 35) throw new IllegalStateException("VarInt too big");
        } while ((part & 128) != 0);
        return value;
    }

    /**
     * No length limit here; Minecraft's caps the text at 32767 characters and throws above it.
     */
    public FriendlyByteBuf writeUtf(String text) {
        return writeByteArray(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads any length unchecked; Minecraft's applies the same 32767 cap.
     */
    public String readUtf() {
        byte[] bytes = new byte[readVarInt()];
        source.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public FriendlyByteBuf writeFloat(float value) {
        source.writeFloat(value);
        return this;
    }

    public float readFloat() {
        return source.readFloat();
    }

    public FriendlyByteBuf writeBytes(ByteBuf bytes) {
        source.writeBytes(bytes);
        return this;
    }

    public ByteBuf readSlice(int length) {
        return source.readSlice(length);
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    /**
     * Not Minecraft's NBT layout: counts and string lengths are varints, list items carry their
     * own type byte and a compound is sized up front, where Minecraft's uses short string lengths,
     * typed int-sized lists and end-tagged compounds; int-array tags throw here.
     */
    public FriendlyByteBuf writeNbt(Tag tag) {
        if (tag == null) {
            source.writeByte(0);
            return this;
        }
        source.writeByte(tag.getId());
        switch (tag) {
            case IntTag value -> source.writeInt(value.value());
            case FloatTag value -> source.writeFloat(value.value());
            case StringTag value -> writeUtf(value.value());
            case ListTag list -> {
                writeVarInt(list.size());
                list.forEach(this::writeNbt);
            }
            case CompoundTag compound -> {
                writeVarInt(compound.size());
                for (String key : compound.getAllKeys()) {
                    writeUtf(key);
                    writeNbt(compound.get(key));
                }
            }
            default -> throw new IllegalArgumentException("Cannot write " + tag);
        }
        return this;
    }

    public CompoundTag readNbt() {
        // A non-compound tag gives null here; Minecraft's throws, and also caps the read at 2 MiB.
        return readTag() instanceof CompoundTag compound ? compound : null;
    }

    private Tag readTag() {
        byte type = source.readByte();
        return switch (type) {
            case 0 -> null;
            case Tag.TAG_INT -> IntTag.valueOf(source.readInt());
            case Tag.TAG_FLOAT -> FloatTag.valueOf(source.readFloat());
            case Tag.TAG_STRING -> StringTag.valueOf(readUtf());
            case Tag.TAG_LIST -> {
                ListTag list = new ListTag();
                for (int i = readVarInt(); i > 0; i--) list.add(readTag());
                yield list;
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (int i = readVarInt(); i > 0; i--) compound.put(readUtf(), readTag());
                yield compound;
            }
            default -> throw new IllegalStateException("Unknown tag type " + type);
        };
    }

    public FriendlyByteBuf skipBytes(int length) {
        source.skipBytes(length);
        return this;
    }

    public FriendlyByteBuf readBytes(byte[] into) {
        source.readBytes(into);
        return this;
    }

    public boolean release() {
        return source.release();
    }

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public byte readByte() {
        return source.readByte();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        // Checks only the character count; Minecraft's also throws when the UTF-8 bytes exceed
        // three times the limit.
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (" + text.length() + " > " + maxLength + ")");
        return writeUtf(text);
    }

    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length < 0 || length > maxLength * 3 || length > source.readableBytes()) {
            throw new IllegalStateException("Bad string length " + length);
        }
        String text = source.readCharSequence(length, StandardCharsets.UTF_8).toString();
        if (text.length() > maxLength) throw new IllegalStateException("String too long (" + text.length() + " > " + maxLength + ")");
        return text;
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public byte[] readByteArray() {
        int length = readVarInt();
        if (length < 0 || length > source.readableBytes()) throw new IllegalStateException("Bad array length " + length);
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    public FriendlyByteBuf writeVector3f(Vector3f v) {
        source.writeFloat(v.x);
        source.writeFloat(v.y);
        source.writeFloat(v.z);
        return this;
    }

    public Vector3f readVector3f() {
        return new Vector3f(source.readFloat(), source.readFloat(), source.readFloat());
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(source.readLong(), source.readLong());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        source.writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(source.readLong());
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return writeUtf(id.toString());
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf(Short.MAX_VALUE));
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    public <T> void writeCollection(Collection<T> values, BiConsumer<? super FriendlyByteBuf, T> writer) {
        writeVarInt(values.size());
        for (T value : values) writer.accept(this, value);
    }

    public <T> List<T> readList(Function<? super FriendlyByteBuf, T> reader) {
        int size = readVarInt();
        List<T> list = new ArrayList<>();
        for (int i = 0; i < size; i++) list.add(reader.apply(this));
        return list;
    }
}
