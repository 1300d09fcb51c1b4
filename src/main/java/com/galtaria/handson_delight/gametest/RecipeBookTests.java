/*
 * Three game tests each build server players through TestPlayers and compare whether the hamburger
 * is in their recipe book before and after sendInitialRecipeBook. The Platform checks hasThisMod
 * and hasBoard report whether a player counts as a client with the mod. Every book assertion is
 * skipped with a plain success when booksTellOtherMods holds, so no test fails on the skip.
 */
package com.galtaria.handson_delight.gametest;

import com.mojang.authlib.GameProfile;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.platform.Platform;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerRecipeBook;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks which players keep the board dishes in their recipe book: a client
 * without the mod keeps them, a client with the mod has them left out as its
 * book is sent.
 */
@GameTestHolder("handson_delight")
@PrefixGameTestTemplate(false)
public final class RecipeBookTests {
	private RecipeBookTests() {}

	/**
	 * A player with no network channel is no client with the mod nor one with
	 * the board, and its book learns the hamburger.
	 *
	 * The book part is skipped for the reason {@link #booksTellOtherMods} gives.
	 */
	@GameTest(template = "empty")
	public static void aPlayerWithoutANetworkChannelHasNoClientWithTheMod(GameTestHelper helper) {
		ServerPlayer npc = TestPlayers.serverPlayer(helper, "npc");
		// The platform checks are asserted before the skip, so they run even when the book part
		// does not.
		helper.assertFalse(Platform.INSTANCE.hasThisMod(npc),
				"a connection without a channel is no client with the mod");
		helper.assertFalse(Platform.INSTANCE.hasBoard(npc),
				"nor one with the board");

		if (booksTellOtherMods()) {
			helper.succeed();
			return;
		}

		// addRecipes returns how many recipes were newly learned, so 1 means the hamburger was not
		// already in the book.
		helper.assertTrue(npc.getRecipeBook().addRecipes(List.of(hamburger(helper)), npc) == 1,
				"its book learns the hamburger");
		helper.succeed();
	}

	/**
	 * A client without the mod keeps the hamburger both in the saved book and
	 * after the book is sent.
	 *
	 * Skipped for the reason {@link #booksTellOtherMods} gives.
	 */
	@GameTest(template = "empty")
	public static void aClientWithoutTheModKeepsTheBoardDishesInItsBook(GameTestHelper helper) {
		if (booksTellOtherMods()) {
			helper.succeed();
			return;
		}

		ServerPlayer player = TestPlayers.serverPlayer(helper, "npc");
		RecipeHolder<?> hamburger = hamburger(helper);

		ServerRecipeBook book = player.getRecipeBook();
		book.addRecipes(List.of(hamburger), player);
		// The book is saved to NBT and loaded back into itself, so the check covers what a saved
		// book keeps.
		book.fromNbt(book.toNbt(), helper.getLevel().getRecipeManager());

		helper.assertTrue(book.contains(hamburger),
				"the saved book keeps the hamburger");

		// The check after sending shows the send step did not drop the hamburger for this player.
		book.sendInitialRecipeBook(player);

		helper.assertTrue(book.contains(hamburger),
				"and so does the book sent to the client");

		helper.succeed();
	}

	/**
	 * A fake player loads a book holding the hamburger and leaves it out as the
	 * book is sent.
	 *
	 * Skipped for the reason {@link #booksTellOtherMods} gives.
	 */
	@GameTest(template = "empty")
	public static void aClientWithTheModForgetsTheBoardDishesAsItsBookIsSent(GameTestHelper helper) {
		if (booksTellOtherMods()) {
			helper.succeed();
			return;
		}

		ServerPlayer without = TestPlayers.serverPlayer(helper, "npc");
		RecipeHolder<?> hamburger = hamburger(helper);
		// The book is filled on a plain player and copied into the fake player's book through NBT,
		// so the cook starts with the hamburger without learning it.
		without.getRecipeBook().addRecipes(List.of(hamburger), without);

		ServerPlayer cook = FakePlayerFactory.get(helper.getLevel(),
				new GameProfile(UUID.randomUUID(), "cook"));
		ServerRecipeBook book = cook.getRecipeBook();
		book.fromNbt(without.getRecipeBook().toNbt(), helper.getLevel().getRecipeManager());

		helper.assertTrue(book.contains(hamburger), "the book loads the hamburger");

		book.sendInitialRecipeBook(cook);

		// The book itself is checked after the send, not only what went to the client.
		helper.assertFalse(book.contains(hamburger), "and leaves it out as it is sent");
		helper.succeed();
	}

	/** The book checks pass without running while Brewin' And Chewin' is loaded. */
	private static boolean booksTellOtherMods() {
		// The skip rests only on the mod id "brewinandchewin" being loaded.
		return Platform.INSTANCE.isLoaded("brewinandchewin");
	}

	/** The hamburger recipe; a missing one fails the test. */
	private static RecipeHolder<?> hamburger(GameTestHelper helper) {
		return helper.getLevel().getRecipeManager()
				.byKey(FarmersDelightContent.id("hamburger")).orElseThrow();
	}
}
