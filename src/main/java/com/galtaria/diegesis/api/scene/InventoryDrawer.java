/*
 * Describes the on-screen inventory drawer: the edge it sits on and where along it, its icon,
 * hover and timing values, styling, and grid layout. CODEC reads every key as optional, falling
 * back to DEFAULT or to empty for the two Optional components. In code, instances start from
 * at(side) and are refined with chained with*() calls. Each call returns a new record with one
 * component replaced, so shared instances such as DEFAULT are never changed. Two shorter
 * constructors let callers omit trailing components, filling layout with ROWS and carrySize with
 * empty.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.serialization.Codec;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Where and how the inventory drawer appears for a scene.
 */
public record InventoryDrawer(
    Side side,
    float align,
    Item icon,
    Optional<ResourceLocation> iconTexture,
    float hoverZone,
    float openDelay,
    float closeDelay,
    float slideTime,
    float margin,
    Style style,
    int background,
    int slotColor,
    boolean alwaysOpen,
    boolean compact,
    Optional<Float> carrySize,
    Layout layout
) {
    /**
     * DEFAULT supplies the codec's fallbacks and is the base record that at() copies.
     */
    public static final InventoryDrawer DEFAULT = new InventoryDrawer(Side.RIGHT, 0.5F, Items.BUNDLE,
        Optional.empty(), 10F, 0.08F, 0.35F, 0.18F, 4F, Style.PANEL, 0xC0101216, 0x66000000, false, false,
        Optional.empty(), Layout.ROWS);

    /**
     * group yields sixteen values, so InventoryDrawer::new resolves to the full canonical
     * constructor; the field order must match the record components. Ranges are enforced on
     * decode, for example align 0 to 1, close_delay 0 to 5, and carry_size 1 to 64 when present.
     */
    public static final Codec<InventoryDrawer> CODEC =
        StrictCodecs.record(instance -> instance.group(
            StrictCodecs.optional(Side.CODEC, "side", DEFAULT.side()).forGetter(InventoryDrawer::side),
            StrictCodecs.optional(Codec.floatRange(0F, 1F), "align", DEFAULT.align()).forGetter(InventoryDrawer::align),
            StrictCodecs.optional(BuiltInRegistries.ITEM.byNameCodec(), "icon", DEFAULT.icon()).forGetter(InventoryDrawer::icon),
            StrictCodecs.optional(ResourceLocation.CODEC, "icon_texture").forGetter(InventoryDrawer::iconTexture),
            StrictCodecs.optional(Codec.floatRange(0F, 64F), "hover_zone", DEFAULT.hoverZone()).forGetter(InventoryDrawer::hoverZone),
            StrictCodecs.optional(Codec.floatRange(0F, 2F), "open_delay", DEFAULT.openDelay()).forGetter(InventoryDrawer::openDelay),
            StrictCodecs.optional(Codec.floatRange(0F, 5F), "close_delay", DEFAULT.closeDelay()).forGetter(InventoryDrawer::closeDelay),
            StrictCodecs.optional(Codec.floatRange(0F, 2F), "slide_time", DEFAULT.slideTime()).forGetter(InventoryDrawer::slideTime),
            StrictCodecs.optional(Codec.floatRange(0F, 64F), "margin", DEFAULT.margin()).forGetter(InventoryDrawer::margin),
            StrictCodecs.optional(Style.CODEC, "style", DEFAULT.style()).forGetter(InventoryDrawer::style),
            StrictCodecs.optional(Visual.COLOR, "background", DEFAULT.background()).forGetter(InventoryDrawer::background),
            StrictCodecs.optional(Visual.COLOR, "slot_color", DEFAULT.slotColor()).forGetter(InventoryDrawer::slotColor),
            StrictCodecs.optional(Codec.BOOL, "always_open", DEFAULT.alwaysOpen()).forGetter(InventoryDrawer::alwaysOpen),
            StrictCodecs.optional(Codec.BOOL, "compact", DEFAULT.compact()).forGetter(InventoryDrawer::compact),
            StrictCodecs.optional(Codec.floatRange(1F, 64F), "carry_size").forGetter(InventoryDrawer::carrySize),
            StrictCodecs.optional(Layout.CODEC, "layout", DEFAULT.layout()).forGetter(InventoryDrawer::layout)
        ).apply(instance, InventoryDrawer::new));

    /**
     * Fills layout with ROWS and keeps the given carrySize.
     */
    public InventoryDrawer(Side side, float align, Item icon, Optional<ResourceLocation> iconTexture,
                           float hoverZone, float openDelay, float closeDelay, float slideTime, float margin,
                           Style style, int background, int slotColor, boolean alwaysOpen, boolean compact,
                           Optional<Float> carrySize) {
        this(side, align, icon, iconTexture, hoverZone, openDelay, closeDelay, slideTime, margin,
            style, background, slotColor, alwaysOpen, compact, carrySize, Layout.ROWS);
    }

    /**
     * Fills carrySize with empty and layout with ROWS, matching the values DEFAULT uses for those
     * components.
     */
    public InventoryDrawer(Side side, float align, Item icon, Optional<ResourceLocation> iconTexture,
                           float hoverZone, float openDelay, float closeDelay, float slideTime, float margin,
                           Style style, int background, int slotColor, boolean alwaysOpen, boolean compact) {
        this(side, align, icon, iconTexture, hoverZone, openDelay, closeDelay, slideTime, margin,
            style, background, slotColor, alwaysOpen, compact, Optional.empty(), Layout.ROWS);
    }

    /** Anchored at a side with the default settings. Chain with*() to override. */
    public static InventoryDrawer at(Side side) {
        return DEFAULT.withSide(side);
    }

    public InventoryDrawer withSide(Side value) {
        return new InventoryDrawer(value, align, icon, iconTexture, hoverZone, openDelay, closeDelay,
            slideTime, margin, style, background, slotColor, alwaysOpen, compact, carrySize, layout);
    }

    /**
     * Also resets iconTexture to empty, so a texture set earlier is dropped.
     * at(LEFT).withIconTexture(t).withIcon(i) ends with no texture; set the item before the
     * texture to keep both.
     */
    public InventoryDrawer withIcon(Item value) {
        return new InventoryDrawer(side, align, value, Optional.empty(), hoverZone, openDelay, closeDelay,
            slideTime, margin, style, background, slotColor, alwaysOpen, compact, carrySize, layout);
    }

    /**
     * Leaves icon unchanged and stores the texture as present.
     */
    public InventoryDrawer withIconTexture(ResourceLocation value) {
        return new InventoryDrawer(side, align, icon, Optional.of(value), hoverZone, openDelay, closeDelay,
            slideTime, margin, style, background, slotColor, alwaysOpen, compact, carrySize, layout);
    }

    public InventoryDrawer withStyle(Style value) {
        return new InventoryDrawer(side, align, icon, iconTexture, hoverZone, openDelay, closeDelay,
            slideTime, margin, value, background, slotColor, alwaysOpen, compact, carrySize, layout);
    }

    public InventoryDrawer withCompact(boolean value) {
        return new InventoryDrawer(side, align, icon, iconTexture, hoverZone, openDelay, closeDelay,
            slideTime, margin, style, background, slotColor, alwaysOpen, value, carrySize, layout);
    }

    /**
     * Replaces carrySize with a present value. No range check happens here, unlike the codec's 1
     * to 64.
     */
    public InventoryDrawer withCarrySize(float value) {
        return new InventoryDrawer(side, align, icon, iconTexture, hoverZone, openDelay, closeDelay,
            slideTime, margin, style, background, slotColor, alwaysOpen, compact, Optional.of(value), layout);
    }

    public InventoryDrawer withLayout(Layout value) {
        return new InventoryDrawer(side, align, icon, iconTexture, hoverZone, openDelay, closeDelay,
            slideTime, margin, style, background, slotColor, alwaysOpen, compact, carrySize, value);
    }

    /** Whether the drawer uses the hotbar layout. */
    public boolean keepsHotbar() {
        // ROWS gives false; only HOTBAR gives true.
        return layout == Layout.HOTBAR;
    }

    /**
     * Serialized names are the lowercase strings below. fromEnum matches data against
     * getSerializedName, so renaming a string changes the accepted data format.
     */
    public enum Side implements StringRepresentable {
        LEFT("left"),
        RIGHT("right"),
        TOP("top"),
        BOTTOM("bottom");

        public static final Codec<Side> CODEC = StringRepresentable.fromEnum(Side::values);

        private final String name;

        Side(String name) {
            this.name = name;
        }

        /**
         * True for LEFT and RIGHT; TOP and BOTTOM give false.
         */
        public boolean isHorizontal() {
            return this == LEFT || this == RIGHT;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * Data spells these values "panel" and "minimal".
     */
    public enum Style implements StringRepresentable {
        PANEL("panel"),
        MINIMAL("minimal");

        public static final Codec<Style> CODEC = StringRepresentable.fromEnum(Style::values);

        private final String name;

        Style(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /** Drawer item-grid geometry. */
    public enum Layout implements StringRepresentable {
        ROWS("rows"),
        HOTBAR("hotbar");

        public static final Codec<Layout> CODEC = StringRepresentable.fromEnum(Layout::values);

        private final String name;

        Layout(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }
}
