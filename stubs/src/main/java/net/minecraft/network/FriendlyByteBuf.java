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

/** Minecraft's reads and writes over a netty buffer. */
public class FriendlyByteBuf {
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

    public FriendlyByteBuf writeUtf(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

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
}
