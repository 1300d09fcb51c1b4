/*
 * Turns a main-hand right-click on a registered station block into client focus on that station.
 * `init` routes incoming station packets to `ClientStations`, and `tick` advances `ClientStations`
 * and then `MenuSession` each frame. `onUseBlock` redirects the click to the station's anchor
 * block. It then checks `mayOpen`, and `prepare` picks an orientation and a seat before
 * `FocusController` begins. SERVER stations also send an Open packet, while MENU stations arm a
 * `MenuSession`. `goOver` carries focus to a neighbouring non-menu station, sending Close when
 * leaving a SERVER station for one that needs no server.
 */
package com.galtaria.diegesis.impl.client;

import com.galtaria.diegesis.DiegesisMod;
import com.galtaria.diegesis.api.station.Authority;
import com.galtaria.diegesis.api.station.Seat;
import com.galtaria.diegesis.api.station.StationType;
import com.galtaria.diegesis.impl.StationRegistry;
import com.galtaria.diegesis.impl.SubLevels;
import com.galtaria.diegesis.impl.client.focus.FocusController;
import com.galtaria.diegesis.impl.client.menu.MenuSession;
import com.galtaria.diegesis.impl.network.DiegesisNetwork;
import com.galtaria.diegesis.impl.network.Packets;
import com.galtaria.diegesis.platform.ClientPlatform;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Shared client-side handling of stations.
 */
public final class DiegesisClientRuntime {

    private DiegesisClientRuntime() {
    }

    public static void init() {
        // Every station packet the network layer delivers to the client is handed to the
        // `ClientStations` singleton.
        DiegesisNetwork.setClientHandler(packet -> ClientStations.get().handle(packet));
    }

    public static void tick() {
        ClientStations.get().tick();
        MenuSession.get().tick();
    }

    /**
     * Intercepts a right-click on a station block; {@code null} leaves the click
     * to the default handling.
     */
    public static InteractionResult onUseBlock(LocalPlayer player, InteractionHand hand,
                                               BlockHitResult hit) {
        // Only the main-hand pass of a click is considered, and with no registered stations
        // nothing can match. Returning null lets the default use handling run.
        if (hand != InteractionHand.MAIN_HAND || StationRegistry.isEmpty()) {
            return null;
        }
        FocusController focus = FocusController.get();
        BlockPos clicked = hit.getBlockPos();
        BlockState state = player.level().getBlockState(clicked);
        Optional<StationType> type = StationRegistry.find(state);
        if (type.isPresent()) {
            // Clicking any part of a multi-block station is redirected to its anchor. For example,
            // a click on (0,64,1) that resolves to (0,64,0) continues only if (0,64,0) matches the
            // same type and resolves to itself. Otherwise the click is consumed, so neither the
            // station nor the block's default use acts.
            BlockPos main = type.get().anchor()
                    .resolve(player.level(), clicked, state);
            if (!main.equals(clicked)) {
                // The redirected position is kept as an immutable copy because it becomes the
                // station's position and is sent in packets.
                clicked = main.immutable();
                state = player.level().getBlockState(clicked);
                boolean same = type.get().matches(state) && type.get().anchor()
                        .resolve(player.level(), clicked, state).equals(clicked);
                if (!same) {
                    return InteractionResult.CONSUME;
                }
            }
        }
        // While focus is active, clicks on stations are consumed and other clicks pass through.
        // The one exception is clicking the focused station itself while focus is exiting, which
        // falls through and reopens it.
        if (focus.isActive()) {
            boolean reopen = focus.isExiting() && type.isPresent()
                    && focus.station() != null
                    && focus.station().pos().equals(clicked);
            if (!reopen) {
                return type.isPresent() ? InteractionResult.CONSUME : null;
            }
        }
        // An unopenable station gives null, so the block behaves as it would by default.
        if (type.isEmpty() || !mayOpen(player, type.get(), clicked, state)) {
            return null;
        }
        boolean request = type.get().authority() == Authority.SERVER;
        boolean modal = type.get().authority() == Authority.MENU;
        ClientStation station = prepare(player, type.get(), clicked, state);
        if (request) {
            ClientPlatform.INSTANCE.sendToServer(new Packets.Open(clicked));
        }
        if (modal) {
            MenuSession.get().arm(station);
        }
        // The second argument is true when opening also involves the server or a menu session.
        FocusController.get().begin(station, request || modal);
        // MENU stations return null so the block's default use still runs after the session is
        // armed.
        return modal ? null : InteractionResult.SUCCESS;
    }

    /**
     * Whether {@code type} would actually open for {@code player} on {@code state}.
     */
    public static boolean mayOpen(LocalPlayer player, StationType type, BlockPos pos,
                                  BlockState state) {
        // Checks run cheapest-meaningful first: spectators never open a station, and a throwing
        // open condition counts as closed.
        if (player.isSpectator() || !opens(player, type, pos, state)) {
            return false;
        }
        // Reach is compared squared against the distance that `SubLevels` computes to the eye
        // position. For example, a reach of 5 allows a squared distance up to 25.
        if (SubLevels.distanceSqr(player.level(), pos, player.getEyePosition())
                > type.reach() * type.reach()) {
            return false;
        }
        // For MENU stations, sneaking opens the station only with both hands empty. Sneak-use
        // while holding an item therefore keeps its default behaviour.
        if (type.authority() == Authority.MENU) {
            return !player.isSecondaryUseActive()
                    || player.getMainHandItem().isEmpty()
                    && player.getOffhandItem().isEmpty();
        }
        // SERVER stations open only when the server has the mod channel and `ClientStations`
        // reports that it knows this type. Every other authority passes.
        return type.authority() != Authority.SERVER
                || ClientPlatform.INSTANCE.serverHasChannel()
                && ClientStations.get().serverHas(type);
    }

    private static boolean opens(LocalPlayer player, StationType type, BlockPos pos,
                                 BlockState state) {
        // A condition that throws is treated as false. The error is logged only on the first
        // failure per station id, because `FAILED_CONDITIONS` remembers ids for the rest of the
        // run.
        try {
            return type.openCondition().test(player, pos, state);
        } catch (RuntimeException e) {
            if (FAILED_CONDITIONS.add(type.id())) {
                DiegesisMod.LOGGER.error(
                        "Open condition of station {} failed at {}", type.id(), pos, e);
            }
            return false;
        }
    }

    private static final Set<ResourceLocation> FAILED_CONDITIONS =
            ConcurrentHashMap.newKeySet();

    /**
     * Picks the orientation and starting seat for a station the player has just
     * reached for, from the direction of the station towards them.
     */
    private static ClientStation prepare(LocalPlayer player, StationType type, BlockPos pos,
                                         BlockState state) {
        // The player's position is brought into the station's frame via `SubLevels`. Its
        // horizontal offset from the block centre then picks the side facing the player. For
        // example, an offset of (3, 0) gives EAST.
        Vec3 from = SubLevels.toLevel(player.level(), pos, player.position(), true);
        Direction towardsPlayer = Direction.getNearest(
                from.x - pos.getX() - 0.5, 0.0, from.z - pos.getZ() - 0.5);
        // Falls back to the opposite of the player's own facing whenever the nearest direction is
        // not horizontal.
        if (!towardsPlayer.getAxis().isHorizontal()) {
            towardsPlayer = player.getDirection().getOpposite();
        }
        ClientStation station = ClientStations.get().getOrCreate(type, pos,
                type.orientation().resolve(state, towardsPlayer));
        // Every seat is acceptable here, so the nearest seat to the player is chosen. The seat is
        // null when the type has none.
        station.setSeat(type.nearestSeat(pos, station.facing(), from, seat -> true)
                .map(Seat::id).orElse(null));
        return station;
    }

    /**
     * Carries focus from the current station over to the station at {@code pos}
     * without leaving focus while it happens.
     */
    public static boolean goOver(BlockPos pos, float period) {
        LocalPlayer player = Minecraft.getInstance().player;
        FocusController focus = FocusController.get();
        // Only allowed while focus is interactive or already going over; with no player nothing
        // happens.
        if (player == null || !(focus.isInteractive() || focus.isGoingOver())) {
            return false;
        }
        BlockState state = player.level().getBlockState(pos);
        StationType type = StationRegistry.find(state).orElse(null);
        // Unlike `onUseBlock`, the target must already be its own anchor because there is no
        // redirection. It must also pass `mayOpen`, and neither it nor the current station may be
        // a MENU station.
        if (type == null
                || !type.anchor().resolve(player.level(), pos, state).equals(pos)
                || !mayOpen(player, type, pos, state)
                || !joinsNeighbors(focus.station().type(), type)) {
            return false;
        }
        boolean request = type.authority() == Authority.SERVER;
        // Leaving a SERVER station for one that does not need the server closes the server
        // session. Going from one SERVER station to another sends only the new Open.
        if (focus.station().type().authority() == Authority.SERVER && !request) {
            ClientPlatform.INSTANCE.sendToServer(new Packets.Close());
        }
        ClientStation station = prepare(player, type, pos, state);
        if (request) {
            ClientPlatform.INSTANCE.sendToServer(new Packets.Open(pos));
        }
        focus.goOver(station, request, period);
        return true;
    }

    /**
     * Whether focus may carry over between stations of these types - a menu
     * station always stands alone.
     */
    public static boolean joinsNeighbors(StationType from, StationType to) {
        return from.authority() != Authority.MENU && to.authority() != Authority.MENU;
    }

    /** Whether the focus camera is currently active. */
    public static boolean isCameraActive() {
        // Also false when no local player exists, even if the focus controller is still active.
        return FocusController.get().isActive() && Minecraft.getInstance().player != null;
    }
}
