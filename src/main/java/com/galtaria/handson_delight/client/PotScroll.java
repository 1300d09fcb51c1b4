/*
 * Animates and decorates the scroll hung on a cooking pot, all on the client. ready takes a silent
 * snapshot of the scroll slot, and refresh compares that slot with the stored copy to start an
 * unroll with sound. frame advances the shared clock each tick, poses the "scroll" node and spawns
 * glints plus the particles of the hung school; boil and the per-school branches read the same
 * cached school and colour. click and opened only send a "hang" action and never change local
 * state, so the displayed scroll changes only when a later refresh sees the slot change. badge
 * blinks using the clock that frame advances, so it stays still unless frame runs.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.DiegesisParticles;
import com.galtaria.diegesis.api.client.NodeView;
import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.diegesis.api.scene.Visual;
import com.galtaria.handson_delight.station.CookingPotStation;
import com.galtaria.handson_delight.station.ScrollPot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * The scroll hung on a cooking pot: its unrolling, sway and the particles of its school.
 */
final class PotScroll {
    /** How long the unrolling takes. */
    private static final float HANG_TIME = 0.45f;

    /** How far below its resting place the unrolling starts. */
    private static final float HANG_FROM = 4f;

    /** Sway amplitude. */
    private static final float SWAY = 12f;

    /** Bob amplitude. */
    private static final float BOB = 0.25f;

    /** Glint motes per second. */
    private static final float GLOW_RATE = 1.6f;

    /** Rim height, and the half-width of the rim square the frost uses. */
    private static final float RIM = 9f, RIM_HALF = 4.6f;

    /** Half-width, extra spread and base height of the flame ring. */
    private static final float FLAME_HALF = 5f + 0.6f, FLAME_SPREAD = 0.7f, FLAME_FROM = 0.2f;

    /** Upward drift of the flames. */
    private static final Vector3f FLAME_UP = new Vector3f(0, 1.6f, 0);

    /** Colour of the frost glints. */
    private static final int FROST = 0xFFDFF6FF;

    /** Colour of the lightning sparks. */
    private static final int SPARK = 0xFFB4ECFF;

    /** Colour of the holy glints. */
    private static final int HOLY = 0xFFFFE07A;

    /** A slow upward drift, and no motion at all. */
    private static final Vector3f SLOW_UP = new Vector3f(0, 1.2f, 0), STILL = new Vector3f();

    /** Boil-rate scale under a gluttony scroll. */
    private static final float GLUTTONY_BOIL = 1.7f;

    /**
     * Copy of the slot stack last seen, held so that refresh can spot any change to the slot
     * through ItemStack.matches.
     */
    private ItemStack shown = ItemStack.EMPTY;

    /** The school of the hung scroll, or null. */
    private ResourceLocation school;

    /**
     * Opaque ARGB glint colour for the school: white when there is no pot or no school.
     */
    private int color = 0xFFFFFFFF;

    /** How far into its unrolling the scroll is, or NaN when it hangs at rest. */
    private float hangAge = Float.NaN;

    /**
     * time is seconds summed in frame and drives sway, bob and the badge blink; glow and effect
     * are fractional spawn counters; sparkWait counts down in seconds to the next lightning spark.
     */
    private float time, glow, effect, sparkWait;

    /** The item shown on the badge, and the school it was chosen for. */
    private Item badgeItem;

    /**
     * Compared with the wanted school in badge, so the badge item is looked up again only when
     * that school changes.
     */
    private ResourceLocation badgeSchool;

    /**
     * Snapshots the current slot with no sound and no unroll, so a scroll already hanging when the
     * view opens appears at rest.
     */
    void ready(StationView view) {
        view.node("badge_scroll").ifPresent(badge -> badge.setOnTop(true));
        this.shown = view.state().getItem(CookingPotStation.SCROLL_SLOT).copy();
        read(view);
        this.hangAge = Float.NaN;
        // The badge is chosen again for whatever hangs now.
        this.badgeItem = null;
        this.badgeSchool = null;
    }

    private void read(StationView view) {
        var pot = ScrollPot.of(view.level().getBlockEntity(view.pos()));
        // school stays null when the slot is empty or the block entity is not a ScrollPot, and
        // every effect checks for that null.
        this.school = pot != null && !shown.isEmpty() ? pot.handson$schoolOf(shown) : null;
        // The OR sets the alpha byte to fully opaque whatever colorOf returns, e.g. 0x3366CC
        // becomes 0xFF3366CC.
        this.color = 0xFF000000 | (pot != null && school != null ? pot.handson$colorOf(school) : 0xFFFFFF);
    }

    /**
     * Re-reads the scroll slot when it changed; a newly hung scroll unrolls with sound
     * unless {@code quiet}.
     */
    void refresh(StationView view, boolean quiet) {
        var now = view.state().getItem(CookingPotStation.SCROLL_SLOT);
        // An unchanged slot returns here, so calling this every tick never restarts the unroll or
        // replays its sounds.
        if (ItemStack.matches(now, shown)) return;
        this.shown = now.copy();
        read(view);
        // Taking a scroll out, or a quiet update, only changes the cached school and colour; only
        // a newly hung, non-quiet scroll restarts hangAge at 0.
        if (!shown.isEmpty() && !quiet) {
            this.hangAge = 0f;
            view.playSound(SoundEvents.BOOK_PAGE_TURN, "scroll", 0.8f, 0.9f);
            view.playSound(SoundEvents.ENCHANTMENT_TABLE_USE, "scroll", 0.25f, 1.4f);
        }
    }

    /** Boil-rate scale for the hung scroll's school. */
    float boil() {
        // Calling equals on the constant means a null school gives the normal scale of 1.
        return ScrollPot.GLUTTONY.equals(school) ? GLUTTONY_BOIL : 1f;
    }

    /** Asks to hang a clicked scroll; {@code true} when the click was used. */
    boolean click(StationView view, ItemStack carried) {
        var pot = ScrollPot.of(view.level().getBlockEntity(view.pos()));
        // Returning false leaves clicks with anything other than a scroll to other handlers.
        if (pot == null || !pot.handson$isScroll(carried)) return false;
        view.sendAction("hang", new CompoundTag());
        return true;
    }

    /**
     * When the pot was opened by using it with a scroll in the main hand and nothing
     * carried, asks to hang that scroll from the hand.
     */
    void opened(StationView view) {
        LocalPlayer player = Minecraft.getInstance().player;
        var pot = ScrollPot.of(view.level().getBlockEntity(view.pos()));
        // Every condition must hold: a player exists, the pot is a ScrollPot, the view was opened
        // by use, the cursor is empty and the main hand holds a scroll.
        if (player == null || pot == null || !view.openedByUse()
                || !player.inventoryMenu.getCarried().isEmpty() || !pot.handson$isScroll(player.getMainHandItem()))
            return;
        var how = new CompoundTag();
        // The from_hand flag separates this request from click's, which sends an empty tag.
        how.putBoolean("from_hand", true);
        view.sendAction("hang", how);
    }

    /**
     * Blinks the badge showing a scroll of the wanted school, choosing the first such
     * scroll's item whenever the wanted school changes.
     */
    void badge(StationView view, boolean shown, ResourceLocation school) {
        view.node("badge_scroll").ifPresent(badge -> {
            // The badge is visible only while sin(time·6) is positive: half of each period of
            // about 1.05 s, so roughly 0.52 s on and 0.52 s off.
            boolean visible = shown && school != null && Mth.sin(time * 6f) > 0f;
            badge.setVisible(visible);
            var pot = ScrollPot.of(view.level().getBlockEntity(view.pos()));
            // badgeItem is cleared before the lookup, so if the school has no scrolls it stays
            // null and the lookup runs again on each visible frame.
            if (visible && pot != null && (badgeItem == null || !school.equals(badgeSchool))) {
                this.badgeSchool = school;
                this.badgeItem = null;
                pot.handson$scrollsOf(school).stream().findFirst()
                        .ifPresent(scroll -> {
                            this.badgeItem = scroll.getItem();
                            badge.setVisual(Visual.ofItem(badgeItem)
                                    .withAnchor(new Vector3f(8, 8, 8)));
                        });
            }
        });
    }

    void frame(StationView view, float dt, boolean lit, boolean hotDish, float liquidY) {
        time += dt;
        // Without a "scroll" node nothing animates, but time has already advanced.
        var scroll = view.node("scroll").orElse(null);
        if (scroll == null) return;

        // The scroll sways and bobs whether or not one hangs.
        float drop = 0, unroll = 1;
        if (!Float.isNaN(hangAge)) {
            hangAge += dt;
            // Worked unroll: at hangAge 0.225, t = 0.5 and eased = 0.5, so drop = −2 and unroll =
            // 0.6; at t = 1, drop is 0 and unroll is 1.
            float t = Math.min(1f, hangAge / HANG_TIME);
            float eased = t * t * (3 - 2 * t); // smoothstep
            drop = (1 - eased) * -HANG_FROM;
            // It widens as it rises into place.
            unroll = Mth.lerp(eased, 0.2f, 1f);
            // Going back to NaN ends the unroll, so ring fires only once for each hanging.
            if (t >= 1f) {
                hangAge = Float.NaN;
                ring(view, scroll);
            }
        }
        // Bob and sway run on different frequencies (1.3 and 0.7), so the two motions do not line
        // up.
        scroll.moveTo(0, drop + Mth.sin(time * 1.3f) * BOB, 0, 0);
        scroll.rotateTo(0, Mth.sin(time * 0.7f) * SWAY, 0, 0);
        scroll.scaleTo(unroll, 0);

        // Motion is applied even for an empty slot; only the particles need a school.
        if (shown.isEmpty() || school == null) return;
        var level = view.level(); var random = level.getRandom();

        // Always: glints in the school's colour from the scroll itself.
        glow += dt * GLOW_RATE;
        // 1.6 per second gives one glint every 0.625 s, and subtracting 1 rather than resetting
        // keeps the leftover fraction.
        if (glow >= 1f) {
            glow -= 1f;
            view.spawnParticles(DiegesisParticles.GLINT, scroll.scenePosition(), SLOW_UP, 1.6f, 1, color);
        }

        school(view, dt, lit, hotDish, liquidY, random);
    }

    /** A burst of glints once the scroll has unrolled. */
    private void ring(StationView view, NodeView scroll) {
        view.spawnParticles(DiegesisParticles.GLINT, scroll.scenePosition(), SLOW_UP, 2.2f, 6, color);
    }

    /** The particles of the hung scroll's school. */
    private void school(StationView view, float dt, boolean lit, boolean hotDish, float liquidY,
            RandomSource random) {
        // The schools are checked in a fixed order, and the empty gluttony branch keeps it out of
        // the heated fallback at the end.
        if (ScrollPot.FIRE.equals(school)) {
            // Flames around the rim, more of them while a dish cooks.
            effect += dt * (hotDish ? 80f : 55f);
            // The loop can spawn several flames in one frame: at 80 per second and dt 0.05, effect
            // gains 4 and four flames spawn.
            while (effect >= 1f) {
                effect -= 1f;
                // Flames sit on a square of half-width 5.6 to 6.3 around the centre, at heights
                // 0.2 to 0.6.
                var at = edge(random, FLAME_HALF + random.nextFloat() * FLAME_SPREAD, FLAME_FROM + random.nextFloat() * 0.4f);
                view.spawnParticles(HandsOnDelightClient.SCROLL_FLAME, at, FLAME_UP, 0.15f, 1, 0);
            }
        } else if (ScrollPot.ICE.equals(school)) {
            // Along the rim: snowflakes in the world, or still frost glints.
            effect += dt * 4f;
            while (effect >= 1f) {
                effect -= 1f;
                // Frost sits on the rim square of half-width 4.6, just above the rim at a height
                // of 9.15.
                var at = edge(random, RIM_HALF, RIM + 0.15f);
                // About half go to the world as snowflakes with no rise, and the rest become still
                // glints in the scene.
                if (random.nextBoolean())
                    world(view, ParticleTypes.SNOWFLAKE, at, 0);
                else
                    view.spawnParticles(DiegesisParticles.GLINT, at, STILL, 0.1f, 2, FROST);
            }
        } else if (ScrollPot.LIGHTNING.equals(school)) {
            // Sparks leap from the surface now and then, with a high crackle.
            sparkWait -= dt;
            if (sparkWait <= 0) {
                // The wait resets only once it reaches zero, to a random 0.5 to 1.6 s.
                sparkWait = 0.5f + random.nextFloat() * 1.1f;
                // Sparks start within ±3 of the pot centre (8, 8), 0.3 above the liquid surface.
                Vector3f at = new Vector3f(8f + (random.nextFloat() - 0.5f) * 6f,
                        liquidY + 0.3f, 8f + (random.nextFloat() - 0.5f) * 6f);
                view.spawnParticles(DiegesisParticles.SPARK, at, new Vector3f(0, 3.0f, 0), 0.8f,
                        3 + random.nextInt(3), SPARK);
                view.playSound(SoundEvents.REDSTONE_TORCH_BURNOUT, "broth", 0.08f, 1.8f + random.nextFloat() * 0.3f);
            }
        } else if (ScrollPot.HOLY.equals(school)) {
            // Golden glints rise from the surface.
            effect += dt * 3f;
            while (effect >= 1f) {
                effect -= 1f;
                Vector3f at = new Vector3f(8f + (random.nextFloat() - 0.5f) * 6.5f,
                        liquidY + 0.2f, 8f + (random.nextFloat() - 0.5f) * 6.5f);
                view.spawnParticles(DiegesisParticles.GLINT, at, new Vector3f(0, 2.0f, 0), 0.2f, 1, HOLY);
            }
        } else if (ScrollPot.GLUTTONY.equals(school)) {
            // Gluttony shows only through its faster boil.
        } else if (lit) {
            // Other schools lift slow glints from the surface while the pot is heated.
            effect += dt * 1.5f;
            while (effect >= 1f) {
                effect -= 1f;
                Vector3f at = new Vector3f(8f + (random.nextFloat() - 0.5f) * 6f, liquidY + 0.3f,
                        8f + (random.nextFloat() - 0.5f) * 6f);
                view.spawnParticles(DiegesisParticles.GLINT, at, SLOW_UP, 0.3f, 1, color);
            }
        }
    }

    /** Spawns a world particle at a scene-units position over the pot. */
    private static void world(StationView view, ParticleOptions particle,
            Vector3f at, double rise) {
        // Scene units are sixteenths of a block measured from the block's corner, so at.x = 8
        // lands at the middle of the block.
        view.level().addParticle(particle,
                view.pos().getX() + at.x / 16.0, view.pos().getY() + at.y / 16.0, view.pos().getZ() + at.z / 16.0,
                0, rise, 0);
    }

    /** A point on the square of the given half-width around the pot's center. */
    private static Vector3f edge(RandomSource random, float half, float y) {
        // along is uniform over ±half; side picks one of two opposite edges, and the second
        // boolean picks whether that edge runs along x or z, giving a point on one of the square's
        // four sides.
        float along = (random.nextFloat() * 2 - 1) * half;
        float side = random.nextBoolean() ? half : -half;
        return random.nextBoolean()
                ? new Vector3f(8f + along, y, 8f + side) : new Vector3f(8f + side, y, 8f + along);
    }
}
