// Stand-in for Minecraft's UseOnContext: only what this project calls.
package net.minecraft.world.item.context;

import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/** A player using the held item on a block: who, with which hand and stack, and where the click landed. */
public class UseOnContext {
    private final Player player;
    private final InteractionHand hand;
    private final ItemStack stack;
    private final BlockHitResult hit;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hit) {
        this(player, hand, hand == InteractionHand.MAIN_HAND ? player.getMainHandItem() : player.getOffhandItem(), hit);
    }

    protected UseOnContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this.player = player;
        this.hand = hand;
        this.stack = stack;
        this.hit = hit;
    }

    public Player getPlayer() {
        return player;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public ItemStack getItemInHand() {
        return stack;
    }

    public Level getLevel() {
        return player.level();
    }

    protected BlockHitResult getHitResult() {
        return hit;
    }

    /** The way the player faces, along the ground. */
    public Direction getHorizontalDirection() {
        return player.getDirection();
    }
}
