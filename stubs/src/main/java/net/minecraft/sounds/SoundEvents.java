// Stand-in for Minecraft's SoundEvents: only what this project calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/**
 * Apart from ITEM_PICKUP, each id is the field's name in lower case, not the game's dotted name
 * (AXE_STRIP is item.axe.strip in the game), and none is put in the sound registry.
 */
public final class SoundEvents {
    public static final SoundEvent ITEM_PICKUP = SoundEvent.createVariableRangeEvent(
            ResourceLocation.withDefaultNamespace("entity.item.pickup"));

    /**
     * Holder.direct wraps the event with no registry behind it, where the game's holder fields are
     * references registered in the sound registry.
     */
    public static final Holder<SoundEvent> ARMOR_EQUIP_LEATHER = Holder.direct(event("armor_equip_leather"));
    public static final SoundEvent AXE_STRIP = event("axe_strip");
    public static final SoundEvent BAMBOO_HIT = event("bamboo_hit");
    public static final SoundEvent BAMBOO_PLACE = event("bamboo_place");
    public static final SoundEvent BARREL_CLOSE = event("barrel_close");
    public static final SoundEvent BARREL_OPEN = event("barrel_open");
    public static final SoundEvent BOOK_PAGE_TURN = event("book_page_turn");
    public static final SoundEvent BOOK_PUT = event("book_put");
    public static final SoundEvent BOTTLE_FILL = event("bottle_fill");
    public static final SoundEvent BUBBLE_COLUMN_BUBBLE_POP = event("bubble_column_bubble_pop");
    public static final SoundEvent BUCKET_EMPTY = event("bucket_empty");
    public static final SoundEvent BUNDLE_INSERT = event("bundle_insert");
    public static final SoundEvent CAMPFIRE_CRACKLE = event("campfire_crackle");
    public static final SoundEvent CHAIN_HIT = event("chain_hit");
    public static final SoundEvent CHAIN_PLACE = event("chain_place");
    public static final SoundEvent COPPER_HIT = event("copper_hit");
    public static final SoundEvent COPPER_PLACE = event("copper_place");
    public static final SoundEvent COPPER_STEP = event("copper_step");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = event("enchantment_table_use");
    public static final SoundEvent FIRE_EXTINGUISH = event("fire_extinguish");
    public static final SoundEvent GENERIC_SPLASH = event("generic_splash");
    public static final SoundEvent GLASS_BREAK = event("glass_break");
    public static final SoundEvent HONEY_BLOCK_HIT = event("honey_block_hit");
    public static final SoundEvent HONEY_BLOCK_SLIDE = event("honey_block_slide");
    public static final SoundEvent HONEY_BLOCK_STEP = event("honey_block_step");
    public static final SoundEvent HONEY_DRINK = event("honey_drink");
    public static final SoundEvent LANTERN_HIT = event("lantern_hit");
    public static final SoundEvent LANTERN_PLACE = event("lantern_place");
    public static final SoundEvent LANTERN_STEP = event("lantern_step");
    public static final SoundEvent LAVA_POP = event("lava_pop");
    public static final Holder<SoundEvent> NOTE_BLOCK_BASS = Holder.direct(event("note_block_bass"));
    public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = Holder.direct(event("note_block_chime"));
    public static final SoundEvent REDSTONE_TORCH_BURNOUT = event("redstone_torch_burnout");
    public static final SoundEvent SAND_STEP = event("sand_step");
    public static final SoundEvent SHEEP_SHEAR = event("sheep_shear");
    public static final SoundEvent SHOVEL_FLATTEN = event("shovel_flatten");
    public static final SoundEvent STONE_HIT = event("stone_hit");
    public static final SoundEvent TURTLE_EGG_CRACK = event("turtle_egg_crack");
    public static final SoundEvent WOODEN_TRAPDOOR_CLOSE = event("wooden_trapdoor_close");
    public static final SoundEvent WOOD_HIT = event("wood_hit");
    public static final SoundEvent WOOD_PLACE = event("wood_place");
    public static final SoundEvent WOOL_STEP = event("wool_step");

    private SoundEvents() {}

    /** A sound named after its field, in the game's namespace. */
    private static SoundEvent event(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(name));
    }
}
