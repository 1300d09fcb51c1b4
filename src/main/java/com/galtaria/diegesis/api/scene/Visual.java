/*
 * Describes how a scene piece is drawn: one base look (a model, a mesh with its texture, an item
 * or a block state), plus an anchor, an ARGB tint and render flags. Instances are immutable. The
 * factories set one base look with defaults, and the with and as methods copy every component and
 * change one, always through the canonical constructor so its adjustments run. CODEC reads colours
 * through COLOR and block states through BLOCK_STATE, which accepts command text or the BlockState
 * codec's own form and always writes command text. It fills a missing anchor according to the base
 * look and rejects a decoded visual that breaks validate's rules.
 */
package com.galtaria.diegesis.api.scene;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.galtaria.diegesis.impl.codec.StrictCodecs;

import java.util.Optional;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * How a scene piece looks. Exactly one of `model`, `mesh` (with its `texture`), `item` or `block`
 * is the base look; the anchor, tint and render flags apply on top of it.
 */
public record Visual(
        Optional<ResourceLocation> model,
        Optional<ResourceLocation> mesh,
        Optional<ResourceLocation> texture,
        Optional<Item> item,
        Optional<BlockState> block,
        Vector3fc anchor,
        int tint,
        boolean translucent,
        boolean emissive,
        boolean doubleSided,
        float glass,
        boolean litAsBlock) {

    /** Bottom centre of a block, in pixels. */
    public static final Vector3fc DEFAULT_ANCHOR = new Vector3f(8f, 0f, 8f);
    /** Meshes default to no anchor shift. */
    public static final Vector3fc MESH_ANCHOR = new Vector3f();
    /**
     * Opaque white in ARGB and the default tint; its alpha byte of 0xFF keeps the constructor from
     * forcing translucency.
     */
    public static final int WHITE = 0xFFFFFFFF;

    public Visual {
        // Copies the anchor into a fresh vector, so later changes to a mutable Vector3f the caller
        // passed in do not reach this record.
        anchor = new Vector3f(anchor);
        // Translucency is forced on when the tint's alpha byte is below 0xFF or glass is above
        // zero; for tint 0x80FFFFFF, the shift gives 0x80, so translucent becomes true. The flag
        // is only ever raised here, and the with methods carry it forward, so a translucent visual
        // stays translucent after withTint with an opaque colour.
        translucent = translucent || (tint >>> 24) < 0xFF || glass > 0;
    }

    /** Without `litAsBlock`, which defaults to false. */
    public Visual(
            Optional<ResourceLocation> model,
            Optional<ResourceLocation> mesh,
            Optional<ResourceLocation> texture,
            Optional<Item> item,
            Optional<BlockState> block,
            Vector3fc anchor,
            int tint,
            boolean translucent,
            boolean emissive,
            boolean doubleSided,
            float glass) {
        this(model, mesh, texture, item, block, anchor, tint, translucent, emissive, doubleSided, glass, false);
    }

    public static Visual ofModel(ResourceLocation model) {
        return new Visual(Optional.of(model), Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.empty(), DEFAULT_ANCHOR, WHITE, false, false, false, 0f);
    }

    /**
     * Meshes take MESH_ANCHOR, the zero vector; the other factories take DEFAULT_ANCHOR.
     */
    public static Visual ofMesh(ResourceLocation mesh, ResourceLocation texture) {
        return new Visual(Optional.empty(), Optional.of(mesh), Optional.of(texture),
                Optional.empty(), Optional.empty(), MESH_ANCHOR, WHITE, false, false, false, 0f);
    }

    public static Visual ofItem(Item item) {
        return new Visual(Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.of(item), Optional.empty(), DEFAULT_ANCHOR, WHITE, false, false, false, 0f);
    }

    public static Visual ofBlock(BlockState block) {
        return new Visual(Optional.empty(), Optional.empty(), Optional.empty(),
                Optional.empty(), Optional.of(block), DEFAULT_ANCHOR, WHITE, false, false, false, 0f);
    }

    /**
     * Each with or as method rebuilds the record through the canonical constructor, so the anchor
     * is copied again and translucency is rechecked against the new tint and glass.
     */
    public Visual withTint(int argb) {
        return new Visual(model, mesh, texture, item, block, anchor, argb, translucent, emissive, doubleSided, glass, litAsBlock);
    }

    public Visual withAnchor(Vector3fc newAnchor) {
        return new Visual(model, mesh, texture, item, block, newAnchor, tint, translucent, emissive, doubleSided, glass, litAsBlock);
    }

    public Visual asTranslucent() {
        return new Visual(model, mesh, texture, item, block, anchor, tint, true, emissive, doubleSided, glass, litAsBlock);
    }

    public Visual asEmissive() {
        return new Visual(model, mesh, texture, item, block, anchor, tint, translucent, true, doubleSided, glass, litAsBlock);
    }

    public Visual asDoubleSided() {
        return new Visual(model, mesh, texture, item, block, anchor, tint, translucent, emissive, true, glass, litAsBlock);
    }

    /** Translucent, with the given glass clarity. */
    public Visual asGlass(float clarity) {
        // Any positive clarity would raise translucency in the constructor anyway; only the codec
        // bounds glass to 0..1.
        return new Visual(model, mesh, texture, item, block, anchor, tint, true, emissive, doubleSided, clarity, litAsBlock);
    }

    /** Marks the visual to be lit as a block. */
    public Visual asLitAsBlock() {
        return new Visual(model, mesh, texture, item, block, anchor, tint, translucent, emissive, doubleSided, glass, true);
    }

    private static DataResult<Visual> validate(Visual visual) {
        // Counts the present base looks. Texture is not counted because it belongs to a mesh and
        // is checked next. A count of zero, or of two or more, is an error.
        int look = (visual.model.isPresent() ? 1 : 0) + (visual.mesh.isPresent() ? 1 : 0)
                + (visual.item.isPresent() ? 1 : 0) + (visual.block.isPresent() ? 1 : 0);
        if (look != 1) {
            return DataResult.error(() -> "A visual needs exactly one of \"model\", \"mesh\", \"item\", \"block\"");
        }
        if (visual.mesh.isPresent() != visual.texture.isPresent()) {
            return DataResult.error(() -> "\"mesh\" and \"texture\" go together: a mesh needs a texture, nothing else takes one");
        }
        return DataResult.success(visual);
    }

    private static DataResult<BlockState> parseBlockState(String text) {
        try {
            // Parses command-style block state text against the block registry; a syntax error
            // becomes a DataResult error carrying the parser's message instead of a thrown
            // exception.
            return DataResult.success(BlockStateParser.parseForBlock(BuiltInRegistries.BLOCK.asLookup(), text, false).blockState());
        } catch (CommandSyntaxException e) {
            return DataResult.error(() -> "Not a block state: " + text + " (" + e.getMessage() + ")");
        }
    }

    /** RRGGBB (alpha defaults opaque) or AARRGGBB, with or without the leading #. */
    private static DataResult<Integer> parseColor(String text) {
        // Strips one leading # and parses the rest as base 16; the length checks after parsing
        // pick the format.
        String body = text.startsWith("#") ? text.substring(1) : text;
        try {
            long value = Long.parseLong(body, 16);
            if (body.length() == 6) {
                // Six digits get full alpha ORed in: "#FF8800" gives 0xFF000000 | 0xFF8800 =
                // 0xFFFF8800.
                return DataResult.success((int) (0xFF000000L | value));
            }
            if (body.length() == 8) {
                // Eight digits are read as AARRGGBB; the int cast keeps the low 32 bits, so
                // "80FFFFFF" becomes the negative int 0x80FFFFFF.
                return DataResult.success((int) value);
            }
            return DataResult.error(() -> "Colour must be #RRGGBB or #AARRGGBB: " + text);
        } catch (NumberFormatException e) {
            return DataResult.error(() -> "Not a colour: " + text);
        }
    }

    /**
     * Decodes either a raw integer, taken as ARGB unchanged, or a string through parseColor.
     * Encoding always writes the eight-digit string form, so 0xFFFF8800 is written as "#FFFF8800".
     */
    public static final Codec<Integer> COLOR = Codec.either(Codec.INT, Codec.STRING)
            .comapFlatMap(
                    either -> either.map(DataResult::success, Visual::parseColor),
                    argb -> Either.right(String.format("#%08X", argb)));

    /** A block state string as commands write it, or the BlockState codec's own form. */
    public static final Codec<BlockState> BLOCK_STATE = Codec.either(
            Codec.STRING.comapFlatMap(Visual::parseBlockState, BlockStateParser::serialize),
            BlockState.CODEC)
            .xmap(
                    either -> either.map(state -> state, state -> state),
                    Either::left);

    /**
     * Builds through the canonical constructor, so a decoded tint with alpha below 0xFF, or a
     * positive glass, still sets translucent. The anchor getter always returns a present copy, so
     * encoding always writes an anchor. On decode, a missing anchor becomes MESH_ANCHOR when a
     * mesh is present and DEFAULT_ANCHOR otherwise. The trailing comapFlatMap runs validate only
     * on decode and passes encoded visuals through as they are.
     */
    public static final Codec<Visual> CODEC = StrictCodecs.record(i -> i.group(
            StrictCodecs.optional(ResourceLocation.CODEC, "model").forGetter(Visual::model),
            StrictCodecs.optional(ResourceLocation.CODEC, "mesh").forGetter(Visual::mesh),
            StrictCodecs.optional(ResourceLocation.CODEC, "texture").forGetter(Visual::texture),
            StrictCodecs.optional(BuiltInRegistries.ITEM.byNameCodec(), "item").forGetter(Visual::item),
            StrictCodecs.optional(BLOCK_STATE, "block").forGetter(Visual::block),
            StrictCodecs.optional(StrictCodecs.VEC3, "anchor")
                    .forGetter(v -> Optional.of(new Vector3f(v.anchor))),
            StrictCodecs.optional(COLOR, "tint", WHITE).forGetter(Visual::tint),
            StrictCodecs.optional(Codec.BOOL, "translucent", false).forGetter(Visual::translucent),
            StrictCodecs.optional(Codec.BOOL, "emissive", false).forGetter(Visual::emissive),
            StrictCodecs.optional(Codec.BOOL, "double_sided", false).forGetter(Visual::doubleSided),
            StrictCodecs.optional(Codec.floatRange(0f, 1f), "glass", 0f).forGetter(Visual::glass),
            StrictCodecs.optional(Codec.BOOL, "lit_as_block", false).forGetter(Visual::litAsBlock)
    ).apply(i, (model, mesh, texture, item, block, anchor, tint, tr, em, ds, glass, lab) -> new Visual(
            model, mesh, texture, item, block,
            anchor.map(a -> (Vector3fc) a).orElse(mesh.isPresent() ? MESH_ANCHOR : DEFAULT_ANCHOR),
            tint, tr, em, ds, glass, lab
    ))).comapFlatMap(Visual::validate, visual -> visual);
}
