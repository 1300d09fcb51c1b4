// Stand-in for Minecraft's InteractionResult: only what this project calls.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, SUCCESS_NO_ITEM_USED, CONSUME, CONSUME_PARTIAL, PASS, FAIL
}
