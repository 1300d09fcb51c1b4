// Stand-in for Minecraft's BlockStateParser: only what this project calls.
package net.minecraft.commands.arguments.blocks;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Reads block states written as in commands, "id[name=value,...]". */
public final class BlockStateParser {
    private BlockStateParser() {}

    public static BlockResult parseForBlock(HolderLookup<Block> blocks, String text, boolean allowNbt) throws CommandSyntaxException {
        var result = BlockState.CODEC.parse(com.mojang.serialization.JsonOps.INSTANCE, new com.google.gson.JsonPrimitive(text));
        if (result.isError()) throw new CommandSyntaxException(result.error().get().message());
        return new BlockResult(result.getOrThrow());
    }

    public static String serialize(BlockState state) {
        return state.toString();
    }

    /** A parsed block state. */
    public record BlockResult(BlockState blockState) {}
}
