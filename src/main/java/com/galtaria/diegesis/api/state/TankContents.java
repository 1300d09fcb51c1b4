/*
 * Immutable mixture of liquids, each a Portion of a liquid id and an amount in millibuckets, with
 * the total summed once at construction. Every operation (plus, take, minus) builds a new
 * instance, so values can be shared and compared freely; equality is the ordered portion list.
 * save/load give an NBT form and write/read a varint network form, which StationState uses to
 * persist, patch and trim its tanks.
 */
package com.galtaria.diegesis.api.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * What is in a tank: a few liquids at once, each with an amount in millibuckets.
 */
public final class TankContents {

    /**
     * Shared empty value; an instance built from an empty list equals it, and isEmpty checks the
     * total rather than identity.
     */
    public static final TankContents EMPTY = new TankContents(List.of());

    private final List<Portion> portions;
    private final int total;

    /**
     * Wraps the list as unmodifiable and sums its amounts once; every caller here passes a freshly
     * built list.
     */
    private TankContents(List<Portion> portions) {
        this.portions = Collections.unmodifiableList(portions);
        this.total = portions.stream().mapToInt(Portion::amount).sum();
    }

    public static TankContents of(ResourceLocation liquid, int amount) {
        // A non-positive amount gives EMPTY instead of a zero or negative portion.
        return amount <= 0 ? EMPTY : new TankContents(List.of(new Portion(liquid, amount)));
    }

    /** The portions. Unmodifiable. */
    public List<Portion> portions() {
        return portions;
    }

    /** The total, in mb. */
    public int amount() {
        return total;
    }

    public boolean isEmpty() {
        return total <= 0;
    }

    /** The liquid of the largest portion, or {@code null} when empty. */
    public ResourceLocation main() {
        // Ties go to the earlier portion, since Stream.max keeps the first of equal elements.
        return portions.stream().max(Comparator.comparingInt(Portion::amount)).map(Portion::liquid).orElse(null);
    }

    /** How much of a specific liquid is in there somewhere. */
    public int amountOf(ResourceLocation liquid) {
        // Sums every matching portion; 0 when the liquid is absent.
        return portions.stream().filter(p -> p.liquid.equals(liquid)).mapToInt(Portion::amount).sum();
    }

    /** Adds, merging with a portion of the same liquid instead of stacking duplicates. */
    public TankContents plus(TankContents other) {
        // Existing order is kept and new liquids are appended: [water 300] plus [lava 100, water
        // 200] gives [water 500, lava 100]. No capacity limit applies here.
        var list = new ArrayList<>(portions);
        for (var part : other.portions) {
            boolean merged = false;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).liquid.equals(part.liquid)) {
                    list.set(i, new Portion(part.liquid, list.get(i).amount + part.amount));
                    merged = true;
                    break;
                }
            }
            if (!merged) list.add(part);
        }
        return new TankContents(list);
    }

    /**
     * Keeps only {@code amount} mb, proportionally: a mixed tank emptied by a third keeps a third of
     * every portion.
     */
    public TankContents take(int amount) {
        // Non-positive requests and empty tanks give EMPTY; a request at or over the total returns
        // this instance unchanged.
        if (amount <= 0 || isEmpty()) return EMPTY;
        if (amount >= total) return this;
        var out = new ArrayList<Portion>();
        int left = amount;
        // Each share is its rounded proportion, capped by what is left. Example: water 600 and
        // lava 300 (900 total), take(300): water gets round(600*300/900)=200, leaving 100, and
        // lava as the last portion takes those 100.
        for (int i = 0; i < portions.size(); i++) {
            var p = portions.get(i);
            // last one takes the remainder, and earlier portions take what it cannot hold, so
            // rounding losses never strand a single mb
            int share = i == portions.size() - 1 ? left : Math.min(left, Math.round((float) p.amount * amount / total));
            // Keeps a share from exceeding what that liquid holds; zero shares are dropped from
            // the result.
            share = Math.min(share, p.amount);
            out.add(new Portion(p.liquid, share));
            left -= share;
        }
        for (int i = 0; i < out.size() && left > 0; i++) {
            int extra = Math.min(left, portions.get(i).amount - out.get(i).amount);
            out.set(i, new Portion(out.get(i).liquid, out.get(i).amount + extra));
            left -= extra;
        }
        out.removeIf(p -> p.amount <= 0);
        return new TankContents(out);
    }

    /** What is left after removing {@code part} (never negative amounts). */
    public TankContents minus(TankContents part) {
        // Liquids only present in part are ignored, and portions reduced to zero or below
        // disappear: [water 500, lava 100] minus [water 200, oil 50] gives [water 300, lava 100].
        var out = new ArrayList<Portion>();
        for (var p : portions) {
            int left = p.amount - part.amountOf(p.liquid);
            if (left > 0) out.add(new Portion(p.liquid, left));
        }
        return new TankContents(out);
    }

    public record Portion(ResourceLocation liquid, int amount) {
    }

    // --- NBT ---

    public CompoundTag save() {
        var list = new ListTag();
        for (var p : portions) {
            var entry = new CompoundTag();
            entry.putString("Liquid", p.liquid.toString());
            entry.putInt("Amount", p.amount);
            list.add(entry);
        }
        var tag = new CompoundTag();
        tag.put("Portions", list);
        return tag;
    }

    public static TankContents load(CompoundTag tag) {
        var list = new ArrayList<Portion>();
        var portions = tag.getList("Portions", Tag.TAG_COMPOUND);
        for (int i = 0; i < portions.size(); i++) {
            var entry = portions.getCompound(i);
            // Entries with an unparsable liquid id or a non-positive amount are skipped.
            var liquid = ResourceLocation.tryParse(entry.getString("Liquid"));
            int amount = entry.getInt("Amount");
            if (liquid != null && amount > 0) list.add(new Portion(liquid, amount));
        }
        return new TankContents(list);
    }

    // --- Networking ---

    public void write(FriendlyByteBuf buf) {
        // Portion count, then id and amount per portion; read expects exactly this order.
        buf.writeVarInt(portions.size());
        for (var p : portions) {
            buf.writeResourceLocation(p.liquid);
            buf.writeVarInt(p.amount);
        }
    }

    public static TankContents read(FriendlyByteBuf buf) {
        // At most 64 portions are read; amounts are taken as sent.
        int count = Math.min(buf.readVarInt(), 64);
        var list = new ArrayList<Portion>(count);
        for (int i = 0; i < count; i++) list.add(new Portion(buf.readResourceLocation(), buf.readVarInt()));
        return new TankContents(list);
    }

    @Override
    public boolean equals(Object other) {
        // Order-sensitive: the same liquids listed in another order are not equal.
        return other instanceof TankContents t && t.portions.equals(portions);
    }

    @Override
    public int hashCode() {
        return portions.hashCode();
    }

    @Override
    public String toString() {
        return portions.toString();
    }
}
