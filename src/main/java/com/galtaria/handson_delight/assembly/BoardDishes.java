/*
 * Carries the server's cutting-board dish book, whether crafting keeps those dishes, and the
 * cooking times to clients in one NBT payload. payload() builds it on the server from the config;
 * receive stores it in volatile statics; clear resets them. all() and ids() read what was stored,
 * and all() parses the book again only when a different list object arrives. NoBoard is an empty
 * packet on its own channel.
 */
package com.galtaria.handson_delight.assembly;

import com.galtaria.handson_delight.CookingTimes;
import com.galtaria.handson_delight.HandsOnConfig;
import com.galtaria.handson_delight.HandsOnDelight;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The dishes the cutting board can put together, as sent by the server,
 * along with whether crafting keeps them too and the cooking times.
 */
public final class BoardDishes {
    public static final ResourceLocation CHANNEL = HandsOnDelight.id("board_dishes");
    public static final ResourceLocation NO_BOARD = HandsOnDelight.id("no_board");

    private static final String CRAFTED_TOO = "crafted_too";
    private static final String TIMES = "cooking_times";

    /**
     * Swapped whole, never edited in place, so all() can tell a new arrival by reference; volatile
     * makes a list set by receive or clear visible to other threads.
     */
    private static volatile ListTag received = new ListTag();
    /** Whether the crafting recipes for the board's dishes are kept. */
    private static volatile boolean craftedToo;

    /** The list the parsed dishes were last read from. */
    private static ListTag readFrom = null;
    /**
     * The parsed cache for readFrom, only touched inside the synchronized all().
     */
    private static List<AssemblyRecipes.Assembly> dishes = List.of();

    private BoardDishes() {
    }

    public static Payload payload() {
        CompoundTag payload = new CompoundTag();
        // With the board off, an empty list is sent so clients get no dishes.
        payload.put("dishes", HandsOnConfig.cuttingBoard() ? AssemblyRecipes.book() : new ListTag());
        // Negated: true means the crafting recipes are not removed.
        payload.putBoolean(CRAFTED_TOO, !HandsOnConfig.removeCraftingRecipes());
        payload.put(TIMES, CookingTimes.write());
        return new Payload(payload);
    }

    /** Stores what the server sent. */
    public static void receive(Payload packet) {
        CompoundTag payload = packet.book();
        craftedToo = payload.getBoolean(CRAFTED_TOO);
        // A missing key or a list of another type reads as an empty list.
        received = payload.getList("dishes", Tag.TAG_COMPOUND);
        CookingTimes.receive(payload.getCompound(TIMES));
    }

    /** Forgets what the server sent. */
    public static void clear() {
        // A fresh list, not a cleared one, so all() sees a new reference and parses again to
        // nothing.
        received = new ListTag();
        craftedToo = false;
        CookingTimes.clear();
    }

    /** The received dishes in the book, parsed once per arrival; empty when the cutting board is off. */
    public static synchronized List<AssemblyRecipes.Assembly> all() {
        // The config is checked on every call, ahead of the cache.
        if (!HandsOnConfig.cuttingBoard()) return List.of();
        ListTag book = received;
        // Compared by reference: each receive or clear gives a new list object.
        if (book != readFrom) {
            dishes = AssemblyRecipes.read(book).stream()
                .filter(AssemblyRecipes.Assembly::inBook).toList();
            readFrom = book;
        }
        return dishes;
    }

    /** The ids of the board's dishes, or none when crafting keeps them or the cutting board is off. */
    public static Set<ResourceLocation> ids() {
        // When crafting keeps the dishes, nothing is reported even if dishes were received.
        if (craftedToo || !HandsOnConfig.cuttingBoard()) return Set.of();
        return all().stream().map(AssemblyRecipes.Assembly::id).collect(Collectors.toUnmodifiableSet());
    }

    /** The dishes, whether crafting keeps them, and the cooking times, in one tag. */
    public record Payload(CompoundTag book) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(CHANNEL);

        /**
         * A null read becomes an empty tag, so receive stores no dishes and a false flag.
         */
        public static final StreamCodec<FriendlyByteBuf, Payload> CODEC = StreamCodec.of(
            (buffer, payload) -> buffer.writeNbt(payload.book()),
            buffer -> new Payload(Objects.requireNonNullElseGet(buffer.readNbt(), CompoundTag::new)));

        @Override
        public Type<Payload> type() {
            return TYPE;
        }
    }

    public record NoBoard() implements CustomPacketPayload {
        public static final Type<NoBoard> TYPE = new Type<>(NO_BOARD);

        /**
         * Carries no data, so it encodes to no bytes and always decodes to the same instance.
         */
        public static final StreamCodec<FriendlyByteBuf, NoBoard> CODEC = StreamCodec.unit(new NoBoard());

        @Override
        public Type<NoBoard> type() {
            return TYPE;
        }
    }
}
