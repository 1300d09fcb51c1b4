// Stand-in for Minecraft's Player: only what this project calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.world.entity.item.ItemEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.Stat;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A player that holds its own inventory, abilities and inventory menu, and is creative when the
 * abilities' instabuild flag is set.
 */
public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    private boolean sneaking;
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private final GameProfile profile;

    public Player(Level level) {
        this(level, new GameProfile(UUID.randomUUID(), "player"));
    }

    public Player(Level level, BlockPos pos, float yaw, GameProfile profile) {
        this(level, profile);
        setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    private Player(Level level, GameProfile profile) {
        super(level);
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isCreative() {
        return abilities.instabuild;
    }

    public void awardStat(Stat<?> stat, int amount) {
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemStack getMainHandItem() {
        return inventory.getSelected();
    }

    public ItemStack getOffhandItem() {
        return inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    /**
     * Always the right arm in this stub, unlike Minecraft, which reads the main arm from the
     * player's synced data.
     */
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.selected : Inventory.SLOT_OFFHAND, stack);
    }

    public void setShiftKeyDown(boolean down) {
        sneaking = down;
    }

    public boolean isSecondaryUseActive() {
        return sneaking;
    }

    public ItemEntity drop(ItemStack stack, boolean thrown) {
        return drop(stack, false, thrown);
    }

    /**
     * Ignores randomly and thrown: the item appears at the player's feet with no motion, unlike
     * Minecraft, which tosses it from near eye height.
     */
    public ItemEntity drop(ItemStack stack, boolean randomly, boolean thrown) {
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level(), position().x, position().y, position().z, stack);
        level().addFreshEntity(entity);
        return entity;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    /** Opens the provider's menu; only a server player opens one, so here none opens. */
    public OptionalInt openMenu(MenuProvider provider) {
        return OptionalInt.empty();
    }
}
