/*
 * Makes the Oven block entity send its full saved data to clients, both in the update tag and in
 * block-entity data packets. After each server tick, a key built from the ten slots and the
 * progress counted in steps of ten is compared with the last key sent. Only a changed key triggers
 * a block update, so packets go out only when what is shown would change. Nothing is sent unless
 * the oven option is on and KitchenOven can wrap the oven.
 */
package com.galtaria.handson_delight.mixin;

import com.baisylia.culturaldelights.block.entity.custom.OvenBlockEntity;
import com.galtaria.handson_delight.HandsOnConfig;
import com.galtaria.handson_delight.station.CulturalOven;
import com.galtaria.handson_delight.station.KitchenOven;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Syncs the Oven's contents and baking progress to clients, so they can be shown in the world.
 */
@Pseudo
@Mixin(value = OvenBlockEntity.class, remap = false)
abstract class OvenMixin extends BlockEntity {

    /**
     * Progress 0 to 9 shares one key step and 10 to 19 the next, so progress alone causes at most
     * one update per ten units.
     */
    @Unique
    private static final int HANDSON_BAKING_EVERY = 10;

    /**
     * The last key sent, held only in memory and starting at 0.
     */
    @Unique
    private int handson$sent;

    private OvenMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The whole saved data, without id and position, goes to the client.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Sends a block update when the slots change or the progress reaches another step of 10. */
    @Inject(method = "tick", at = @At("TAIL"))
    private static void handson$send(Level level, BlockPos pos, BlockState state, OvenBlockEntity oven, CallbackInfo callback) {
        if (level.isClientSide() || !HandsOnConfig.oven()) {
            return;
        }
        CulturalOven kitchen = KitchenOven.of(oven);
        if (kitchen == null) {
            return;
        }
        // For example, progress 37 starts the key at 3.
        int key = kitchen.ticks() / HANDSON_BAKING_EVERY;
        for (int slot = 0; slot <= 9; slot++) {
            ItemStack stack = kitchen.item(slot);
            // Each slot folds in with a 31-based running hash. An empty slot adds 0, and a filled
            // one adds its item-and-components hash times 67 plus its count, so a count change
            // alone alters the key.
            key = 31 * key + (stack.isEmpty() ? 0 : ItemStack.hashItemAndComponents(stack) * 67 + stack.getCount());
        }
        // tick is static, so the oven is cast to the mixin type to reach its handson$sent field.
        OvenMixin self = (OvenMixin) (Object) oven;
        if (key != self.handson$sent) {
            self.handson$sent = key;
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        }
    }
}
