/*
 * Game tests where a station gives items back to a cook whose inventory is full. Whatever does not
 * fit must be either inserted or dropped, with the total exact. Cook (a plain Player) and
 * ServerCook (a ServerPlayer) override drop to record copies instead of spawning entities. Each
 * test then adds countItem to the recorded drops and compares the sum with the expected number.
 * fillAllBut packs the 36 main slots with cobblestone except for one, so the returned item has at
 * most that one slot to land in. The cuisine-board and stockpot tests pass at once when
 * "youkaisfeasts" is not loaded.
 */
package com.galtaria.handson_delight.gametest;

import com.mojang.authlib.GameProfile;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.platform.Platform;
import com.galtaria.handson_delight.station.BoardLogic;
import com.galtaria.handson_delight.station.CuisineBoardStation;
import com.galtaria.handson_delight.station.CuisineLogic;
import com.galtaria.handson_delight.station.CuttingBoardStation;
import com.galtaria.handson_delight.station.KitchenCuisine;
import com.galtaria.handson_delight.station.KitchenYoukaiPot;
import com.galtaria.handson_delight.station.YoukaiPotLogic;
import com.galtaria.handson_delight.station.YoukaiPotStation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Stations giving items back to a cook whose inventory is full: what does
 * not fit is dropped, and nothing is lost or duplicated.
 */
public final class FullInventoryTests {

    private FullInventoryTests() {}

    /**
     * A knife that breaks on the cut still hands over every piece it cut,
     * into the inventory or dropped.
     */
    public static void aKnifeThatBreaksOnTheLastCutLeavesThePieces(GameTestHelper helper) {
        BlockPos boardPos = new BlockPos(1, 2, 1);
        helper.setBlock(boardPos, FarmersDelightContent.CUTTING_BOARD.get());
        BlockPos pos = helper.absolutePos(boardPos);
        var station = new PotTests.TestStation(helper.getLevel(), pos, CuttingBoardStation.TYPE);
        var logic = new BoardLogic(station);
        // This test uses ServerCook rather than Cook, so the cutting board gets a ServerPlayer.
        var cook = new ServerCook(helper);

        // The "place" action takes the cabbage from the carried cursor stack. The assertion after
        // it checks that the cursor was emptied.
        cook.inventoryMenu.setCarried(new ItemStack(farmers("cabbage")));
        logic.onCustomAction(station, cook, "place", new CompoundTag());
        helper.assertTrue(cook.inventoryMenu.getCarried().isEmpty(), "the cabbage lies on the board");

        var toolStack = new ItemStack(farmers("iron_knife"));
        // Damage is set one below the maximum, so the next point of wear breaks the knife during
        // the chop.
        toolStack.setDamageValue(toolStack.getMaxDamage() - 1);
        cook.getInventory().setItem(0, toolStack);
        // Slot 0 holds the knife and every other main slot is full. If the break clears slot 0,
        // that becomes the only space for leaves.
        fillAllBut(cook.getInventory(), 0);

        CompoundTag chop = new CompoundTag();
        chop.putInt("mark", 0);
        chop.putFloat("at", 10f);
        logic.onCustomAction(station, cook, "chop", chop);

        Item leaf = farmers("cabbage_leaf");
        // Two leaves are expected in total, counted wherever they end up: in the inventory or
        // among the recorded drops.
        int offered = cook.getInventory().countItem(leaf);
        int dropped = cook.dropped(leaf);
        helper.assertTrue(cook.getInventory().countItem(farmers("iron_knife")) == 0, "the knife broke");
        helper.assertTrue(offered + dropped == 2,
                "both leaves reach the cook; got " + offered + " in, " + dropped + " dropped");
        helper.succeed();
    }

    /**
     * Covers the 36 main slots (hotbar and backpack), leaving armour and offhand untouched. Any
     * existing stack in those slots is overwritten with 64 cobblestone.
     */
    private static void fillAllBut(Inventory inventory, int free) {
        for (int i = 0; i < 36; i++) {
            if (i != free) inventory.setItem(i, new ItemStack(Items.COBBLESTONE, 64));
        }
    }

    /**
     * Putting a bowled ingredient on the cuisine board gives the bowl back,
     * into the slot the ingredient left or dropped.
     */
    public static void theCuisineBoardGivesTheContainerBackIntoTheEmptiedSlot(GameTestHelper helper) {
        if (!Platform.INSTANCE.isLoaded("youkaisfeasts")) { helper.succeed(); return; }

        BlockPos boardPos = new BlockPos(1, 2, 1);
        helper.setBlock(boardPos, CuisineBoardStation.BOARD.get());
        BlockPos pos = helper.absolutePos(boardPos);
        var station = new PotTests.TestStation(helper.getLevel(), pos, CuisineBoardStation.TYPE);
        var board = KitchenCuisine.of(helper.getLevel().getBlockEntity(pos));
        var logic = new CuisineLogic(station);
        // A plain Cook is enough here, since only its inventory and recorded drops are read.
        var cook = new Cook(helper);

        // The rice is in slot 0, the only non-cobblestone slot. Putting it from there frees that
        // slot, which the returned bowl can then take.
        cook.getInventory().setItem(0, new ItemStack(farmers("cooked_rice")));
        fillAllBut(cook.getInventory(), 0);
        CompoundTag put = new CompoundTag();
        put.putInt("from", 0);
        logic.onCustomAction(station, cook, "put", put);
        // Checking board for null inside the assertion turns a missing board into a test failure
        // instead of a NullPointerException.
        helper.assertTrue(board != null && board.handson$contents().size() == 1, "the rice went on");

        // Exactly one bowl must come back, counted across the inventory and the drops, so a lost
        // or doubled bowl fails.
        int back = cook.getInventory().countItem(Items.BOWL) + cook.dropped(Items.BOWL);
        helper.assertTrue(back == 1, "its bowl comes back; got " + back);
        helper.succeed();
    }

    /** Putting a bowled ingredient into the stockpot gives the bowl back. */
    public static void aYoukaiPotGivesTheContainerBackIntoTheEmptiedSlot(GameTestHelper helper) {
        if (!Platform.INSTANCE.isLoaded("youkaisfeasts")) { helper.succeed(); return; }

        BlockPos potPos = new BlockPos(1, 2, 1);
        helper.setBlock(potPos, YoukaiPotStation.STOCKPOT.get());
        BlockPos pos = helper.absolutePos(potPos);
        var station = new PotTests.TestStation(helper.getLevel(), pos, YoukaiPotStation.STOCKPOT_TYPE);
        var logic = new YoukaiPotLogic(station);
        var cook = new Cook(helper);

        // The cook is registered as a station user and the open hook runs before the put. This is
        // the same order as opening the station and then acting in it.
        station.users.add(cook);
        logic.onOpen(station, cook);

        cook.getInventory().setItem(0, new ItemStack(feasts("bowl_of_cream")));
        fillAllBut(cook.getInventory(), 0);
        CompoundTag put = new CompoundTag();
        put.putInt("from", 0);
        logic.onCustomAction(station, cook, "put", put);

        var pot = KitchenYoukaiPot.of(helper.getLevel().getBlockEntity(pos));
        helper.assertTrue(pot != null && pot.handson$contents().size() == 1, "the cream went in");

        int back = cook.getInventory().countItem(Items.BOWL) + cook.dropped(Items.BOWL);
        helper.assertTrue(back == 1, "its bowl comes back; got " + back);
        helper.succeed();
    }

    /** A plain player that records what it drops instead of spawning it. */
    private static final class Cook extends Player {
        private final List<ItemStack> dropped = new ArrayList<>();

        Cook(GameTestHelper helper) {
            super(helper.getLevel(), BlockPos.ZERO, 0, new GameProfile(UUID.randomUUID(), "cook"));
        }

        /**
         * Player leaves these two abstract, so a concrete test player must answer them. Here it is
         * neither spectator nor creative.
         */
        @Override public boolean isSpectator() { return false; }
        @Override public boolean isCreative() { return false; }

        @Override
        public ItemEntity drop(ItemStack stack, boolean randomly) {
            // Stores a copy so later changes to the caller's stack cannot alter the record.
            // Returning null means no ItemEntity is ever spawned.
            dropped.add(stack.copy());
            return null;
        }

        /**
         * Sums the counts of all recorded drops of that item, giving 0 when nothing matching was
         * dropped.
         */
        int dropped(Item what) {
            return dropped.stream().filter(s -> s.is(what)).mapToInt(ItemStack::getCount).sum();
        }
    }

    /**
     * A server player with its own packet listener, recording what it drops
     * instead of spawning it.
     */
    private static final class ServerCook extends ServerPlayer {
        private final List<ItemStack> dropped = new ArrayList<>();

        /**
         * The ServerGamePacketListenerImpl constructor attaches itself as this player's
         * connection. Its Connection has no open channel, so the player exists without a client.
         */
        ServerCook(GameTestHelper helper) {
            super(helper.getLevel().getServer(), helper.getLevel(),
                    new GameProfile(UUID.randomUUID(), "cook"), ClientInformation.createDefault());
            new ServerGamePacketListenerImpl(helper.getLevel().getServer(),
                    new Connection(PacketFlow.SERVERBOUND),
                    this, CommonListenerCookie.createInitial(getGameProfile(), false));
        }

        /**
         * ServerPlayer's drop takes an extra thrown flag, so this override differs from Cook's.
         * The recording works the same way.
         */
        @Override
        public ItemEntity drop(ItemStack stack, boolean randomly, boolean thrown) {
            dropped.add(stack.copy());
            return null;
        }

        int dropped(Item what) {
            return dropped.stream().filter(s -> s.is(what)).mapToInt(ItemStack::getCount).sum();
        }
    }

    /**
     * Resolves the id through FarmersDelightContent.id, so the namespace comes from there.
     */
    private static Item farmers(String path) {
        return BuiltInRegistries.ITEM.get(FarmersDelightContent.id(path));
    }

    private static Item feasts(String path) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("youkaisfeasts", path));
    }

    /**
     * Cut pieces that do not fit into a nearly full inventory are dropped
     * exactly once; the ones that fit go in.
     */
    public static void cutPiecesThatDoNotFitDropOnce(GameTestHelper helper) {
        if (!Platform.INSTANCE.isLoaded("youkaisfeasts")) { helper.succeed(); return; }

        BlockPos boardPos = new BlockPos(1, 2, 1);
        helper.setBlock(boardPos, CuisineBoardStation.BOARD.get());
        BlockPos pos = helper.absolutePos(boardPos);
        var station = new PotTests.TestStation(helper.getLevel(), pos, CuisineBoardStation.TYPE);
        var board = KitchenCuisine.of(helper.getLevel().getBlockEntity(pos));
        helper.assertTrue(board != null, "Youkai's Feasts' cuisine board is a kitchen board");
        var logic = new CuisineLogic(station);
        var cook = new Cook(helper);
        var inventory = cook.getInventory();

        // Fill the board with the kappa maki's ingredients so it rolls.
        inventory.setItem(0, new ItemStack(Items.DRIED_KELP));
        inventory.setItem(1, new ItemStack(farmers("cooked_rice")));
        inventory.setItem(2, new ItemStack(feasts("soy_sauce_bottle")));
        inventory.setItem(3, new ItemStack(feasts("cucumber_slice")));
        // The fill names the recipe by id. It draws the four ingredients placed above, and the
        // board must then hold a finished kappa maki.
        CompoundTag order = new CompoundTag();
        order.putString("dish", "youkaisfeasts:cuisine_ordered/kappa_maki");
        logic.onCustomAction(station, cook, "fill", order);
        helper.assertTrue(board.handson$finished().is(feasts("kappa_maki")),
                "a kappa maki lies rolled, got " + board.handson$finished());

        // A knife, a stack of pieces two short of full, and every other slot full.
        Item piece = feasts("kappa_maki_slice");
        // Leaves room for exactly two more pieces in slot 1. With a stack size of 64 this starts
        // at 62, and two pieces bring it to 64.
        int tailActions = piece.getDefaultMaxStackSize() - 2;
        // The old contents are cleared first so that no leftover ingredient offers extra room.
        // Slots 2 to 35 then get cobblestone.
        inventory.clearContent();
        inventory.setItem(0, new ItemStack(farmers("iron_knife")));
        inventory.setItem(1, new ItemStack(piece, tailActions));
        for (int i = 2; i < 36; i++) inventory.setItem(i, new ItemStack(Items.COBBLESTONE, 64));

        // Cut at both marks.
        for (int mark = 0; mark < 2; mark++) {
            // Two cuts, at marks 0 and 1. The assertion below expects them to cut the maki
            // through, leaving the board empty.
            CompoundTag cut = new CompoundTag();
            cut.putInt("mark", mark);
            logic.onCustomAction(station, cook, "cut", cut);
        }
        helper.assertTrue(board.handson$contents().isEmpty(), "the maki was cut through");

        // kept subtracts the starting stack, so it counts only new pieces. Three pieces are
        // expected: two fill slot 1 (62 + 2 = 64) and exactly one is dropped, not repeated.
        int kept = inventory.countItem(piece) - tailActions;
        int dropped = cook.dropped(piece);
        helper.assertTrue(kept == 2 && dropped == 1,
                "of three pieces two fit and one drops; got " + kept + " in, " + dropped + " dropped");
        helper.succeed();
    }
}
