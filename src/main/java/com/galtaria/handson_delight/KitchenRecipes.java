/*
 * Keeps one view of the kitchen recipes on both sides: on a ServerLevel every lookup goes to the
 * server's recipe manager, elsewhere to the list the server last sent. The server builds a Payload
 * from the recipe types in SYNCED. Its codec writes each recipe as its own length-prefixed entry,
 * and only after checking that the recipe decodes again, so the client can skip any entry it
 * cannot read. The client stores the result through receive, which replaces the list, its name
 * index and a token together. clear empties all three.
 */
package com.galtaria.handson_delight;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCounted;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import vectorwing.farmersdelight.common.registry.ModRecipeTypes;

/**
 * The recipes the kitchen stations work by: the server's own recipe book on the
 * server, and the copy the server sent on the client.
 */
public final class KitchenRecipes {
    public static final ResourceLocation CHANNEL = HandsOnDelight.id("recipes");

    /**
     * The recipe types the server sends to clients.
     */
    private static final List<Supplier<RecipeType<?>>> SYNCED = new ArrayList<>(List.of(
            () -> RecipeType.CAMPFIRE_COOKING,
            () -> RecipeType.SMELTING,
            ModRecipeTypes.COOKING::get,
            FarmersDelightContent.CUTTING));

    /**
     * Whether the recipes left out of the sync have been logged yet; they are
     * logged only once.
     */
    private static final AtomicBoolean UNSENT_LOGGED = new AtomicBoolean();


    /**
     * Recipes received from the server, their index by name, and a token that
     * changes with every delivery.
     */
    private static volatile List<RecipeHolder<?>> received = List.of();
    private static volatile Map<ResourceLocation, RecipeHolder<?>> receivedByName = Map.of();
    /**
     * A new Object each time the received recipes change; source hands it out, so holders of data
     * built from them can compare by identity and rebuild when it differs.
     */
    private static volatile Object receivedSource = new Object();

    /**
     * The recipe list is carried as it is; the readability check and the leaving out of recipes
     * happen only while it is encoded.
     */
    public record Payload(List<RecipeHolder<?>> recipes) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Payload> TYPE = new Type<>(CHANNEL);
        /**
         * write and read frame every recipe separately rather than using a list codec, so one bad
         * recipe costs only itself.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC =
                StreamCodec.of(KitchenRecipes::write, KitchenRecipes::read);

        @Override
        public CustomPacketPayload.Type<Payload> type() {
            return TYPE;
        }
    }


    /** Adds a recipe type to the ones sent to clients. */
    public static void sync(Supplier<RecipeType<?>> type) {
        // The suppliers are resolved only when a payload is built, so a type added here is sent
        // from the next payload on.
        SYNCED.add(type);
    }

    /** Server-side: the server's recipes of the synced types. */
    public static Payload payload(ServerLevel level) {
        // Resolved on every call, not when the type is registered.
        List<RecipeType<?>> types = SYNCED.stream().map(Supplier::get).toList();
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        for (RecipeHolder<?> holder : level.getRecipeManager().getRecipes()) {
            // Recipes keep the manager's iteration order, which is the order the client later
            // stores and searches.
            if (types.contains(holder.value().getType())) recipes.add(holder);
        }
        return new Payload(recipes);
    }

    private static void write(RegistryFriendlyByteBuf buffer, Payload payload) {
        List<ByteBuf> entries = new ArrayList<>();
        List<ResourceLocation> unsent = new ArrayList<>();
        try {
            for (RecipeHolder<?> holder : payload.recipes()) {
                // Each recipe goes into its own buffer first, so the count of entries that
                // survived is known before anything is written to the packet.
                ByteBuf entry = entry(holder, buffer.registryAccess());
                if (entry != null) { entries.add(entry); continue; }
                unsent.add(holder.id());
            }
            // Layout is the entry count, then for each entry its byte length followed by its
            // bytes; read depends on exactly this.
            buffer.writeVarInt(entries.size());
            for (ByteBuf entry : entries) {
                buffer.writeVarInt(entry.readableBytes());
                buffer.writeBytes(entry);
            }
        } finally {
            // Runs even when writing throws, so no entry buffer is left unreleased.
            entries.forEach(ReferenceCounted::release);
        }
        // compareAndSet lets only the first packet that drops recipes log them, even when several
        // are written at once on different threads.
        if (!unsent.isEmpty() && UNSENT_LOGGED.compareAndSet(false, true)) {
            HandsOnDelight.LOGGER.info("Recipes the stations leave out on clients, as they name things no mod adds: {}", unsent);
        }
    }

    /** One recipe encoded and decoded again, or null when that fails, so a recipe
     *  that cannot be read back is left out instead of breaking the packet. */
    private static ByteBuf entry(RecipeHolder<?> holder, RegistryAccess registries) {
        ByteBuf bytes = Unpooled.buffer();
        try {
            // Encoding against the live registries is where recipes naming unregistered content
            // fail; the decode below catches recipes that encode but would not read back.
            RecipeHolder.STREAM_CODEC.encode(new RegistryFriendlyByteBuf(bytes, registries), holder);
            // decode a slice, so the buffer's own reader index stays at the start
            RecipeHolder.STREAM_CODEC.decode(new RegistryFriendlyByteBuf(bytes.slice(), registries));
            // Its reader index is still 0, so write sends every byte.
            return bytes;
        } catch (RuntimeException e) {
            // Released here, since the caller never sees this buffer.
            bytes.release();
            return null;
        }
    }

    /** Client-side. */
    private static Payload read(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        List<RecipeHolder<?>> recipes = new ArrayList<>(count);
        int unread = 0;
        for (int i = 0; i < count; i++) {
            // The slice is cut from the outer buffer before decoding, so the outer position moves
            // past the whole entry even when decoding stops partway or throws. With entries of 40
            // and 60 bytes, a failure inside the first still leaves the second starting at its own
            // length prefix.
            ByteBuf entry = buffer.readSlice(buffer.readVarInt());
            try {
                recipes.add(RecipeHolder.STREAM_CODEC.decode(new RegistryFriendlyByteBuf(entry, buffer.registryAccess())));
            } catch (RuntimeException e) {
                // one unreadable recipe must not take the kitchens with it
                unread++;
            }
        }
        // Logged on every packet with unreadable entries, unlike the once-only server log.
        if (unread > 0) HandsOnDelight.LOGGER.warn("{} of the server's recipes could not be read here and are left out of the stations", unread);
        return new Payload(recipes);
    }

    public static void receive(Payload packet) {
        // List.copyOf leaves the stored list unmodifiable, so callers of recipes cannot change
        // what was received.
        received = List.copyOf(packet.recipes());
        // the index is built once here rather than on every lookup
        receivedByName = byName(received);
        receivedSource = new Object();
    }

    /** Drops the received recipes, so they cannot pass for those of the next
     *  world. */
    public static void clear() {
        // Resetting the token as well makes anything built from the old recipes look stale.
        received = List.of();
        receivedByName = Map.of();
        receivedSource = new Object();
    }

    /**
     * Recipes by name: the memoized index of the server's recipe manager, or the
     * one built from the received recipes.
     */
    public static Map<ResourceLocation, RecipeHolder<?>> byName(Level level) {
        // On the server the index is built on first use per manager and kept until forget is
        // called or the manager is collected.
        return level instanceof ServerLevel server ? byName(server.getRecipeManager())
                : receivedByName;
    }

    /** What the index is built from, so an owner can tell when it is replaced. */
    public static Object source(Level level) {
        // On the server the manager itself is the token, so a different manager instance reads as
        // a different source.
        return level instanceof ServerLevel server ? server.getRecipeManager()
                : receivedSource;
    }

    /** Name indexes memoized per recipe manager, held weakly. */
    private static final Map<RecipeManager, Map<ResourceLocation, RecipeHolder<?>>> BY_NAME =
            new WeakHashMap<>();

    /**
     * Guarded by its own lock because WeakHashMap is not thread-safe. The build runs under the
     * lock, so two threads never index the same manager twice.
     */
    public static Map<ResourceLocation, RecipeHolder<?>> byName(RecipeManager manager) {
        synchronized (BY_NAME) {
            return BY_NAME.computeIfAbsent(manager, key -> byName(key.getRecipes()));
        }
    }

    /** Drops the memoized index of a recipe manager. */
    public static void forget(RecipeManager manager) {
        // The next byName call for this manager rebuilds from its current recipes.
        synchronized (BY_NAME) { BY_NAME.remove(manager); }
    }

    private static Map<ResourceLocation, RecipeHolder<?>> byName(Collection<RecipeHolder<?>> recipes) {
        // LinkedHashMap keeps the input order; when two recipes share an identifier the later one
        // wins.
        Map<ResourceLocation, RecipeHolder<?>> map = new LinkedHashMap<ResourceLocation, RecipeHolder<?>>();
        recipes.forEach(holder -> map.put(holder.id(), holder));
        // A read-only view, so an index shared between callers cannot be changed through it.
        return Collections.unmodifiableMap(map);
    }

    /**
     * Every recipe of one type: from the server's own book on the server, from
     * the received recipes on the client.
     */
    public static <T extends Recipe<?>> List<RecipeHolder<T>> all(Level level, RecipeType<T> type) {
        // A linear scan over every recipe on each call. On the client only synced types are
        // present, so any other type gives an empty list.
        List<RecipeHolder<T>> found = new ArrayList<>();
        for (RecipeHolder<?> holder : recipes(level)) {
            // Compared by identity, since recipe types are single registered instances; this is
            // also what makes the unchecked cast below hold.
            if (holder.value().getType() != type) continue;
            found.add((RecipeHolder<T>) holder);
        }
        return found;
    }

    /**
     * The first recipe of this type that matches `input` here.
     */
    public static <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> find(
            Level level, RecipeType<T> type, I input) {
        if (level instanceof ServerLevel server) {
            return server.getRecipeManager().getRecipeFor(type, input, level);
        }
        // On the client, recipes are tried in the order received and the first match wins.
        return all(level, type).stream()
                .filter(holder -> holder.value().matches(input, level))
                .findFirst();
    }

	/**
     * A recipe by its registry key.
     */
    public static Optional<RecipeHolder<?>> byKey(Level level, ResourceKey<Recipe<?>> id) {
        if (level instanceof ServerLevel server) {
            return server.getRecipeManager().byKey(id.location());
        }
        // Compares the key's id by walking the list rather than using the name index.
        return received.stream().filter(holder -> holder.id().equals(id.location())).findFirst();
    }

    /** Via string id. */
    public static Optional<RecipeHolder<?>> byId(Level level, ResourceLocation id) {
        // The bare id is placed in the recipe registry; byKey compares the key's id with each
        // holder's.
        return byKey(level, ResourceKey.create(Registries.RECIPE, id));
    }

    public static Collection<RecipeHolder<?>> recipes(Level level) {
        // The client list holds only the synced types, so callers see fewer recipes there than on
        // the server.
        return level instanceof ServerLevel server ? server.getRecipeManager().getRecipes() : received;
    }

    private KitchenRecipes() {
    }
}
