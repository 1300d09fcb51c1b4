// Stand-in for Minecraft's BlockStateParser: only what this project calls.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Reads block states written as in commands, "id[name=value,...]". */
public final class BlockStateParser {
    private BlockStateParser() {}

    /**
     * allowNbt is ignored, unlike Minecraft, where true lets NBT follow the properties.
     */
    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        int open = text.indexOf('[');
        ResourceLocation id = ResourceLocation.tryParse(open < 0 ? text : text.substring(0, open));
        Block block = id == null ? null : blocks.getOptional(id).orElse(null);
        if (block == null) throw new CommandSyntaxException("Unknown block type '" + text + "'");
        BlockState state = block.defaultBlockState();
        if (open < 0) return new BlockResult(state);
        if (!text.endsWith("]")) throw new CommandSyntaxException("Expected closing ] for block state properties");
        String body = text.substring(open + 1, text.length() - 1);
        for (String pair : body.isEmpty() ? new String[0] : body.split(",")) {
            String[] kv = pair.split("=", 2);
            Property<?> property = block.getStateDefinition().getProperty(kv[0].trim());
            if (property == null || kv.length < 2) throw new CommandSyntaxException("Block " + id + " does not have property '" + kv[0] + "'");
            // A property named twice just keeps its last value here, where Minecraft throws a
            // duplicate-property error.
            state = with(state, property, kv[1].trim(), id);
        }
        return new BlockResult(state);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String text,
            ResourceLocation id) throws CommandSyntaxException {
        T value = property.getValue(text).orElse(null);
        if (value == null) throw new CommandSyntaxException("Block " + id + " does not accept '" + text + "' for " + property.getName());
        return state.setValue(property, value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String serialize(BlockState state) {
        StringBuilder b = new StringBuilder(String.valueOf(BuiltInRegistries.BLOCK.getKey(state.getBlock())));
        String sep = "[";
        for (Property<?> p : state.getProperties()) {
            b.append(sep).append(p.getName()).append('=').append(((Property) p).getName(state.getValue((Property) p)));
            sep = ",";
        }
        return state.getProperties().isEmpty() ? b.toString() : b.append(']').toString();
    }

    /** A parsed block state. */
    public record BlockResult(BlockState blockState) {}
}
