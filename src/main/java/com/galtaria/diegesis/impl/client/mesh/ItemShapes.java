/*
 * Swaps an item's baked model for one built from a mesh shape. register stores a per-item function
 * and sprite id in a concurrent map, and resolve looks up the stack's item and, on a match, asks
 * that item's Entry for a model. Each Entry keys its baked models by the stack's component patch,
 * so the function and the quad bake run only for the first stack with a given patch. The result is
 * a Shaped model that serves those quads and borrows the vanilla model's particle sprite and
 * transforms. clearCache empties every Entry's cache but keeps the registrations, so the next
 * resolve bakes again against the current atlas.
 */
package com.galtaria.diegesis.impl.client.mesh;

import com.galtaria.diegesis.api.client.MeshShape;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A shape swapped in for the vanilla model when a given item is drawn.
 *
 * <p>
 * The function decides the shape from the stack, so a renamed or enchanted
 * item can look different.
 *
 * <p>
 * The shape is baked into quads on the block atlas and drawn through the
 * existing item path. The baked mesh is cached per distinct stack, so when
 * every stack looks alike it is built once.
 */
public final class ItemShapes
{
    /**
     * Upper bound on cached baked models per registered item; a 257th distinct patch evicts the
     * least recently used one, see removeEldestEntry.
     */
    private static final int KEPT_SHAPES = 256;

    /** item to its shape and sprite. Read on every frame. */
    private static final Map<Item, Entry> ITEMS = new ConcurrentHashMap<>();

    private ItemShapes()
    {
    }

    /**
     * Registers a shape for one item.
     *
     * @param item    the item to override.
     * @param shape   the shape to draw instead of the vanilla model, called with
     *                the stack so the shape can depend on its contents.
     * @param texture the sprite the shape maps onto, a block atlas sprite.
     */
    public static void register(final Item item, final Function<ItemStack, MeshShape> shape, final ResourceLocation texture)
    {
        // A second registration for the same item replaces the first, cache included, since a
        // fresh Entry starts with an empty map.
        ITEMS.put(item, new Entry(shape, texture));
    }

    /**
     * The model to render {@code stack} with. The given model when no override
     * is registered, a swapped one otherwise.
     *
     * @param stack    the stack being drawn.
     * @param model    the model the item would render normally.
     * @return the model to render with.
     */
    public static BakedModel resolve(final ItemStack stack, final BakedModel model)
    {
        // The isEmpty check skips the hash lookup when nothing is registered, leaving entry null
        // so the vanilla model passes through untouched.
        final Entry entry = ITEMS.isEmpty() ? null : ITEMS.get(stack.getItem());
        return entry == null ? model : entry.model(stack, model);
    }

    /** Drops every baked shape. For when resource packs have reloaded. */
    public static void clearCache()
    {
        // Registrations survive and only the baked models go, so each stack fetches its sprite
        // from the reloaded atlas on its next resolve.
        ITEMS.values().forEach(entry -> entry.baked.clear());
    }

    /** One registered override. */
    private static final class Entry
    {
        private final Function<ItemStack, MeshShape> shape;
        private final ResourceLocation texture;

        /** The baked mesh of every distinct stack seen, bounded, the least recently used dropped first. */
        private final Map<DataComponentPatch, BakedModel> baked = new LinkedHashMap<>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<DataComponentPatch, BakedModel> eldest)
            {
                // Checked after every put: with 256 kept, inserting a 257th key makes size 257 and
                // drops the head, so the map never holds more than 256.
                return size() > KEPT_SHAPES;
            }
        };

        Entry(final Function<ItemStack, MeshShape> shape, final ResourceLocation texture)
        {
            this.shape = shape;
            this.texture = texture;
        }

        BakedModel model(final ItemStack stack, final BakedModel original)
        {
            // Stacks with equal patches, such as two unmodified stacks, share one key and so one
            // baked model; a renamed or enchanted stack gets its own.
            final DataComponentPatch key = stack.getComponentsPatch();

            BakedModel found = baked.get(key);

            if (found == null)
            {
                // The sprite is looked up on each miss rather than once at registration, so a bake
                // after clearCache sees the atlas as it is then.
                final TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(texture);
                // The shape function runs only here, on a miss, so it sees the first stack with a
                // given patch and its result stands for every later stack with that patch.
                found = new Shaped(original, shape.apply(stack).mesh().quads(sprite));
                baked.put(key, found);
            }

            return found;
        }
    }

    /**
     * The vanilla model with its quads swapped for the shape, keeping the
     * original's particle sprite and transforms.
     */
    private static final class Shaped implements BakedModel
    {
        private final BakedModel original;
        private final List<BakedQuad> quads;

        Shaped(final BakedModel original, final List<BakedQuad> quads)
        {
            this.original = original;
            this.quads = quads;
        }

        @Override
        public List<BakedQuad> getQuads(final BlockState state, final Direction side, final RandomSource random)
        {
            // All quads are served under the null side as unculled geometry; asked for any
            // particular face the model returns nothing, so no quad is emitted twice.
            return side == null ? quads : List.of();
        }

        /**
         * Ambient occlusion is off and block light on whatever the original model reports; only
         * the particle sprite and transforms come from it.
         */
        @Override
        public boolean useAmbientOcclusion()
        {
            return false;
        }

        @Override
        public boolean isGui3d()
        {
            return true;
        }

        @Override
        public boolean usesBlockLight()
        {
            return true;
        }

        @Override
        public boolean isCustomRenderer()
        {
            return false;
        }

        @Override
        public TextureAtlasSprite getParticleIcon()
        {
            return original.getParticleIcon();
        }

        @Override
        public ItemTransforms getTransforms()
        {
            return original.getTransforms();
        }

        @Override
        public ItemOverrides getOverrides()
        {
            // No overrides, so the item pipeline keeps this model as it is instead of resolving it
            // into another variant.
            return ItemOverrides.EMPTY;
        }
    }
}
