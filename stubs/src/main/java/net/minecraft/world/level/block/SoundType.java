// Stand-in for Minecraft's SoundType: only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** A block's set of sounds; here only its identity is read. */
public class SoundType {
    /**
     * Each constant is an empty object told apart only by identity, unlike Minecraft, whose sound
     * types hold volume, pitch and sound events.
     */
    public static final SoundType AMETHYST = new SoundType();
    public static final SoundType ANVIL = new SoundType();
    public static final SoundType AZALEA_LEAVES = new SoundType();
    public static final SoundType BAMBOO = new SoundType();
    public static final SoundType BAMBOO_WOOD = new SoundType();
    public static final SoundType BASALT = new SoundType();
    public static final SoundType CALCITE = new SoundType();
    public static final SoundType CHAIN = new SoundType();
    public static final SoundType CHERRY_WOOD = new SoundType();
    public static final SoundType COPPER = new SoundType();
    public static final SoundType DEEPSLATE = new SoundType();
    public static final SoundType DEEPSLATE_BRICKS = new SoundType();
    public static final SoundType DRIPSTONE_BLOCK = new SoundType();
    public static final SoundType GILDED_BLACKSTONE = new SoundType();
    public static final SoundType GLASS = new SoundType();
    public static final SoundType GRASS = new SoundType();
    public static final SoundType LANTERN = new SoundType();
    public static final SoundType LODESTONE = new SoundType();
    public static final SoundType METAL = new SoundType();
    public static final SoundType MOSS = new SoundType();
    public static final SoundType MOSS_CARPET = new SoundType();
    public static final SoundType NETHERITE_BLOCK = new SoundType();
    public static final SoundType NETHERRACK = new SoundType();
    public static final SoundType NETHER_BRICKS = new SoundType();
    public static final SoundType NETHER_WOOD = new SoundType();
    public static final SoundType POLISHED_DEEPSLATE = new SoundType();
    public static final SoundType POWDER_SNOW = new SoundType();
    public static final SoundType SCAFFOLDING = new SoundType();
    public static final SoundType SNOW = new SoundType();
    public static final SoundType STONE = new SoundType();
    public static final SoundType TUFF = new SoundType();
    public static final SoundType WOOD = new SoundType();
    public static final SoundType WOOL = new SoundType();

    /**
     * Both sounds are always ITEM_PICKUP here, for every type, unlike Minecraft's per-type sounds.
     */
    public SoundEvent getBreakSound() {
        return SoundEvents.ITEM_PICKUP;
    }

    public SoundEvent getHitSound() {
        return SoundEvents.ITEM_PICKUP;
    }
}
