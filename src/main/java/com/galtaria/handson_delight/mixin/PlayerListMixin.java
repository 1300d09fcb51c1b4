/*
 * Sends board dishes through Platform at two points. On join, they go to the new player where the
 * recipe update packet is built. After a resource reload, they go to every connected player where
 * the tags packet is built, and AssemblyRecipes.tagsChanged runs before any dishes are sent.
 */
package com.galtaria.handson_delight.mixin;

import com.galtaria.handson_delight.assembly.AssemblyRecipes;
import com.galtaria.handson_delight.platform.Platform;

import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sends the board dishes to a player on joining, and to every player after a reload.
 */
@Mixin(PlayerList.class)
abstract class PlayerListMixin {

    /**
     * The connected players, walked on reload so everyone receives the dishes.
     */
    @Shadow @Final private List<ServerPlayer> players;

    /**
     * Injected where the recipe packet is constructed, so the joining player gets the dishes just
     * before the recipes.
     */
    @Inject(method = "placeNewPlayer",
            at = @At(value = "NEW", target = "net/minecraft/network/protocol/game/ClientboundUpdateRecipesPacket"))
    private void handson$boardDishesOnJoin(Connection connection, ServerPlayer player,
                                           CommonListenerCookie cookie, CallbackInfo ci) {
        Platform.INSTANCE.sendBoardDishes(player);
    }

    @Inject(method = "reloadResources",
            at = @At(value = "NEW", target = "net/minecraft/network/protocol/common/ClientboundUpdateTagsPacket"))
    private void handson$boardDishesOnReload(CallbackInfo ci) {
        /* Tags may have changed, so the assembly recipes are told before the dishes go out. */
        AssemblyRecipes.tagsChanged();
        for (ServerPlayer player : players) Platform.INSTANCE.sendBoardDishes(player);
    }
}
