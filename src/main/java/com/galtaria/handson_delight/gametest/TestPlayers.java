/*
 * The players the game tests act as. serverPlayer builds a plain server player whose connection
 * was never wired to a network channel, so the platform counts it as a client without the mod.
 * withTheMod asks the loader's fake-player source, which each loader's test class hands over
 * through useFakePlayers before any test runs; the platform counts fake players as having the mod.
 */
package com.galtaria.handson_delight.gametest;

import com.mojang.authlib.GameProfile;

import java.util.UUID;
import java.util.function.BiFunction;

import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/**
 * Server players for the game tests: one without the mod, and one with it.
 */
public final class TestPlayers {
    /** The loader's fake-player source; null until a loader's test class hands it over. */
    private static volatile BiFunction<ServerLevel, GameProfile, ? extends ServerPlayer> fakePlayers;

    private TestPlayers() {
    }

    /** Sets where {@link #withTheMod} gets its players. */
    public static void useFakePlayers(BiFunction<ServerLevel, GameProfile, ? extends ServerPlayer> source) {
        fakePlayers = source;
    }

    /** A new server player in the test's level, on a connection that has no channel. */
    public static ServerPlayer serverPlayer(GameTestHelper helper, String name) {
        ServerLevel level = helper.getLevel();
        GameProfile profile = new GameProfile(UUID.randomUUID(), name);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, profile, ClientInformation.createDefault());
        // The listener becomes the player's connection; its Connection is never bound to a
        // channel, as a client that announced no channels at all.
        new ServerGamePacketListenerImpl(level.getServer(), new Connection(PacketFlow.SERVERBOUND), player,
                CommonListenerCookie.createInitial(profile, false));
        return player;
    }

    /** A player of the loader's fake-player source, which counts as a client with the mod. */
    public static ServerPlayer withTheMod(GameTestHelper helper, String name) {
        var source = fakePlayers;
        if (source == null) {
            throw new IllegalStateException("No fake players: the loader's test class sets them with useFakePlayers");
        }
        return source.apply(helper.getLevel(), new GameProfile(UUID.randomUUID(), name));
    }
}
