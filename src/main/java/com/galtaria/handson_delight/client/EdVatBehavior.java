/*
 * Drives the client side of a vat station: it turns player input into server actions, mirrors the
 * station's state in scene nodes, and animates them each frame. Input from shift-clicks, item
 * clicks, node clicks and opening by use is routed through use(), clicked() or draw() into the
 * "lid", "put", "take" and "scoop" actions. Each action carries a tag with the source slot in
 * "from" and an "all" flag. refresh() runs on every state change and stores lastWaiting,
 * lastAmount, making, dish, servings and ready, which usable(), liquid(), wantsLid() and badge()
 * then read. frame() advances time and animates the body, lid, brew, pour and dip motions, and the
 * badge; the badge meshes are rebuilt only when their string keys change.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.DiegesisParticles;
import com.galtaria.diegesis.api.client.MeshShape;
import com.galtaria.diegesis.api.client.NodeView;
import com.galtaria.diegesis.api.client.StationBehavior;
import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.diegesis.api.event.SceneEvent;
import com.galtaria.diegesis.api.scene.Visual;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.handson_delight.HandsOnDelight;
import com.galtaria.handson_delight.RecipeParts;
import com.galtaria.handson_delight.station.EdVatLogic;
import com.galtaria.handson_delight.station.EdVatStation;
import com.galtaria.handson_delight.station.KitchenEdVat;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * Client side of the Ed vat: body model, lid, the liquid well and the badge.
 */
public final class EdVatBehavior implements StationBehavior {
	/**
	 * Six ingredient places plus the stage item; refresh() pads or cuts the ingredient array to
	 * this length and puts the stage item at index 6.
	 */
	private static final int SLOTS = 7;

	/** Nodes that make up the badge; drawn on top and scaled together. */
	private static final String[] BADGE_PARTS = {"badge", "dial_track", "dial",
			"thermo", "thermo_now", "preview", "column"};
	/**
	 * The wanted-item and lid column nodes; onSceneReady draws them on top, but frame() scales
	 * only BADGE_PARTS, so these keep their own scale.
	 */
	private static final String[] COLUMN_PARTS = {
			"cells", "want_item", "want_lid", "want_ok", "want_missing", "want_open",
	};
	/**
	 * Anchor for the lid block when it is shown as the small wanted-lid icon.
	 */
	private static final Vector3f LID_MIDDLE = new Vector3f(8f, 2.75f, 8f);
	private static final ResourceLocation BADGE_TEXTURE = ResourceLocation.fromNamespaceAndPath("minecraft", "block/white_concrete");
	/** Body model suffix for each value of the block's style property; 0 is the plain body. */
	private static final String[] STYLES = {
			"copper_block", "white_terracotta", "light_gray_terracotta", "gray_terracotta", "black_terracotta",
			"brown_terracotta", "red_terracotta", "orange_terracotta", "yellow_terracotta", "lime_terracotta",
			"green_terracotta", "cyan_terracotta", "light_blue_terracotta", "blue_terracotta",
			"magenta_terracotta", "pink_terracotta", "purple_terracotta",
	};
	/** Hinge angle of the fully opened lid, in degrees. */
	private static final float LID_UP = 104f;
	/**
	 * Seconds for the hinge to go fully open or fully shut; swing() moves lidUp by dt / LID_TIME,
	 * so at 60 frames a second a full swing takes about 27 frames.
	 */
	private static final float LID_TIME = 0.45f;
	/**
	 * Extra degrees added by a half sine while the lid is lifting and lidUp is above 0.75.
	 */
	private static final float LID_BOUNCE = 4f;

	/** Seconds for the lid to fly between hand and vat. */
	private static final float LID_FLIGHT = 0.5f;

	/** How high the lid rises mid-flight, so the path reads as a toss rather than a slide. */
	private static final float LID_ARC = 6f;

	/** Where the lid sits on the vat at rest. */
	private static final Vector3f LID_REST = new Vector3f(8f, 16f, 8f);

	/** Tint of the lid while it is offered for placing. */
	private static final int OFFERED = 0x70FFFFFF;

	/** The brew bottom, in pixels. */
	private static final float FLOOR = 2f;
	/** Brew depth at full level, in pixels. */
	private static final float DEPTH = 14f;
	/** Height of the rim, in pixels. */
	private static final float RIM = 16f;
	/** Swirl speed of a brew that holds liquid. */
	private static final float CURRENT = 0.22f;

	// ── pouring into and out of the vat ────────────────────────────────────────

	private static final float DIP_SIZE = 3.6f;
	/** Where the dipper dips into the brew. */
	private static final Vector3f DIP_AT = new Vector3f(6f, 0, 8.6f);
	private static final float DISH_ITEM = 5.2f;

	private static final float ITEM_PIXELS = 8f;
	/**
	 * Anchor used for every item visual here: the floating dish, the wanted item and the preview.
	 */
	private static final Vector3f ICON_MIDDLE = new Vector3f(8f, 8f, 8f);

	// ── building it ───────────────────────────────────────────────────────────

	/** Darkening applied to a fluid's colour inside the vat. */
	private static final float IN_SHADE = 0.85f;
	/** How far an aging brew's colour moves toward the colour of its result. */
	private static final float TURNING = 0.8f;
	/**
	 * Colour baseColor falls back to for water, for no fluid, or when no Access is available.
	 */
	private static final int WATER = 0xFF3F76E4;
	/** Bubbles per second while aging. */
	private static final float AGING_BUBBLES = 1f;
	/**
	 * Tint of the bubbles spawned in liquid(); RISE is passed with each burst.
	 */
	private static final int BUBBLE_COLOR = 0x90FFFFFF;
	private static final Vector3f RISE = new Vector3f(0, 3.5f, 0);

	// ── the word ──────────────────────────────────────────────────────────────

	private static final int PLATE_COLOR = 0x8C1E140C;
	/**
	 * Normal dial tint; badge() swaps it for WAITING_COLOR every frame while the recipe is
	 * blocked.
	 */
	private static final int DIAL_COLOR = 0xFFFFCB6B;
	/** Dial tint while the recipe waits on an item, the lid or the liquid. */
	private static final int WAITING_COLOR = 0xFFA8A49C;
	/**
	 * Tint of the empty bar track and of the dim pips, set once in onSceneReady.
	 */
	private static final int TRACK_COLOR = 0x50FFF2DC;
	/**
	 * thermo_now takes this tint once stage reaches stages, and PIP_NOW before that.
	 */
	private static final int PIP_DONE = 0xFFFFCB6B;
	private static final int PIP_NOW = 0xFFFFF4D8;
	/** Stage pips: size, spacing and top row. */
	private static final int PIP_SIZE = 5;
	/**
	 * Distance from one pip's left edge to the next, which leaves a 4-pixel gap holding a 2-pixel
	 * link.
	 */
	private static final int PIP_STEP = 9;
	/**
	 * Negative, so the pip row sits above the bar, which is at BAR_TOP.
	 */
	private static final int PIP_TOP = -15;
	/** The column of wanted-item and lid cells to the right of the dial. */
	private static final int COLUMN_LEFT = 11;
	/**
	 * Side of each square column cell, and also the length of the diagonal drawn through the lid
	 * cell.
	 */
	private static final int CELL = 11;
	/**
	 * The item cell starts two pixels below the pip row, at -13; the lid cell starts at 0.
	 */
	private static final int ITEM_CELL_TOP = PIP_TOP + 2;
	private static final int LID_CELL_TOP = 0;
	/**
	 * Right edge of the backing plate: narrow covers the bar and dial alone, wide also covers the
	 * column, whose frame reaches x = 22.
	 */
	private static final int PLATE_RIGHT = 10;
	private static final int PLATE_WIDE_RIGHT = 24;
	/**
	 * Tints for the cell backing, the met tick, the missing frame and the open-lid strike, each on
	 * its own node.
	 */
	private static final int CELL_COLOR = 0x66000000;
	private static final int OK_COLOR = 0xFF8FD16A;
	private static final int MISSING_COLOR = 0xFFFFB347;
	private static final int OPEN_COLOR = 0xFFFF5A4A;
	/**
	 * Rows run from top to bottom and each '#' is a lit pixel; mark() sets this pattern at the
	 * bottom right of a met cell.
	 */
	private static final String[] TICK = {
			"....#",
			"...##",
			"#.##.",
			"###..",
			".#...",
	};
	/**
	 * The bar spans x = -7 to 6 on row 10; a progress of 0.5 lights Math.round(7.0) = 7 of its 14
	 * pixels.
	 */
	private static final int BAR_LEFT = -7;
	private static final int BAR_TOP = 10;
	private static final int BAR_LENGTH = 14;

	/** Tint of the lid icon when the stage wants the vat open. */
	private static final int LID_STRUCK = 0xFFB0A8A0;
	/** How far the badge swells when a batch finishes. */
	private static final float DONE_SWELL = 0.35f;
	/**
	 * Seconds of the finish swell, which follows a single half sine.
	 */
	private static final float DONE_TIME = 0.6f;
	/** The idle pulse while servings are ready; smaller than the swell. */
	private static final float READY_BREATH = 0.04f;
	/** Seconds the preview shows the needed container after a refused draw. */
	private static final float NEED_TIME = 1.6f;

	/** Ticks per game day, for `Nd` in the timer. */
	private static final int DAY = 24000;

	/**
	 * Painter for the "book_open" node, which also takes that node's clicks, keys, typed
	 * characters and scrolling.
	 */
	private final RecipeBook book = new RecipeBook(new EdVatBook());
	/**
	 * Remembers usable() answers per stack for the inventory filter; cleared on open and whenever
	 * the waiting dish item or the empty/filled state changes.
	 */
	private final UsableCache usable = new UsableCache();
	/** The ingredients and the stage item inside the vat. */
	private final VatContents contents = new VatContents(SLOTS, FLOOR, RIM, this::surface);
	/**
	 * Loaded from the level on scene ready and on open; while it is empty, lids are the only
	 * stacks usable() accepts.
	 */
	private List<KitchenEdVat.Aging> recipes = List.of();
	/**
	 * Seconds summed from frame dt; the swell, the blinking and the need window are all measured
	 * against it.
	 */
	private float time;

	/**
	 * Hinge progress: 0 is shut and 1 is fully lifted.
	 */
	private float lidUp;
	/**
	 * Last lid control value seen: 0 means no lid, 1 means on and lifted, 2 means on and closed;
	 * -1 makes the next lid() snap to the current state instead of animating.
	 */
	private int lidShown = -1;
	/**
	 * The previous frame's lifting flag, so the lifting sound plays once at the start of a lift.
	 */
	private boolean wasLifting;
	/** Direction of the current lid flight: 1 onto the vat, -1 back to the hand, 0 none. */
	private int lidFlight;
	/** Flight progress 0..1. */
	private float lidFlown;
	/** The hand-side end of the current flight, in model space. */
	private Vector3f lidFrom = new Vector3f();
	/** The block state the lid is drawn as. */
	private BlockState lidLook;
	/** The body model currently shown; "" until one is set. */
	private String bodyModel = "";

	/**
	 * Shown fill from 0 to 1, eased toward the tank amount divided by 100; surface() turns it into
	 * pixels.
	 */
	private float level;
	/**
	 * Last colour given to the brew node; also tints the dipper's fill.
	 */
	private int shownColor;
	/**
	 * Swirl phase, which grows by CURRENT each second while the vat holds liquid and is handed to
	 * contents.
	 */
	private float turned;
	/**
	 * Fractional bubble count; whole bubbles are spawned and the remainder is kept for later
	 * frames.
	 */
	private float bubbles;
	/** -1 until the first refresh, so a vat that opens already full does not read as
	 *  someone having just poured. */
	private int amountBefore = -1;
	/**
	 * Copy of the waiting dish from the last refresh; usable() reads it rather than the live
	 * state.
	 */
	private ItemStack lastWaiting = ItemStack.EMPTY;
	/**
	 * Fluid amount from the last refresh; while it is above zero and nothing waits, usable()
	 * accepts empty containers for scooping.
	 */
	private int lastAmount;

	/**
	 * Running pour and dipper motions, or null; frame() drops each once its own frame returns
	 * false.
	 */
	private KitchenMotions.Motion pour;
	private KitchenMotions.Dip dip;

	/** Keys of the last built badge meshes; a mesh is rebuilt only when its key changes. */
	private String drawnDial = "";
	/**
	 * As with drawnDial, "" forces the first rebuild, and onSceneReady clears all the keys so
	 * fresh nodes get meshes.
	 */
	private String drawnPips = "";
	private String drawnColumn = "";
	private String drawnPlate = "";
	/**
	 * Items last given to the preview, want_item and dish nodes; null forces their visual to be
	 * set again.
	 */
	private Item shownIcon;
	private Item shownWant;
	private Item drawnDish;

	/** What the badge shows: the dish being made, or the servings waiting. */
	private ItemStack dish = ItemStack.EMPTY;
	/**
	 * The recipe in progress: the one named by the server's "making" id, or else the one the
	 * placed ingredients match.
	 */
	private Optional<KitchenEdVat.Aging> making = Optional.empty();
	/**
	 * Stack count of the waiting or served dish; stays 0 while a recipe is being made.
	 */
	private int servings;
	/**
	 * True only when nothing is being made but a waiting or served dish remains.
	 */
	private boolean ready;

	/** Set once aging is seen, so a rise in finished servings afterwards counts as a
	 *  finished batch. */
	private boolean sawAging;
	/**
	 * Finished-serving count from the last check; a rise after sawAging triggers done().
	 */
	private int doneBefore;
	/** When the last batch finished, or below zero for never. */
	private float doneAt = -10f;
	/**
	 * Time until which the preview shows the needed container; -10 means the window has already
	 * passed.
	 */
	private float needUntil = -10f;
	/**
	 * Container a refused draw needed, from the first bottling recipe of the dish, or null if
	 * there is none.
	 */
	private Item needed;

	/**
	 * Takes no state from the station; all scene setup happens in onSceneReady.
	 */
	public EdVatBehavior(StationView station) {}

	/**
	 * Called for a fresh scene: clearing the drawn keys, icons, colour and body model makes the
	 * next frame set every mesh and visual again, and the fixed tints are applied once here.
	 */
	@Override
	public void onSceneReady(StationView station) {
		drawnDial = "";
		drawnPips = "";
		drawnColumn = "";
		drawnPlate = "";
		shownIcon = null;
		shownWant = null;
		drawnDish = null;
		shownColor = 0;
		bodyModel = "";
		lidLook = null;
		contents.sceneReady();
		// Recipes must be loaded before refresh() below, since badgeState matches them.
		recipes = KitchenEdVat.recipes(station.level());
		station.node("dial").ifPresent(node -> node.setTint(DIAL_COLOR));
		station.node("dial_track").ifPresent(node -> node.setTint(TRACK_COLOR));
		station.node("thermo").ifPresent(node -> node.setTint(TRACK_COLOR));
		station.node("badge").ifPresent(node -> node.setTint(PLATE_COLOR));
		station.node("cells").ifPresent(node -> node.setTint(CELL_COLOR));
		station.node("want_ok").ifPresent(node -> node.setTint(OK_COLOR));
		station.node("want_missing").ifPresent(node -> node.setTint(MISSING_COLOR));
		station.node("want_open").ifPresent(node -> node.setTint(OPEN_COLOR));
		for (String part : BADGE_PARTS) {
			station.node(part).ifPresent(node -> node.setOnTop(true));
		}
		for (String part : COLUMN_PARTS) {
			station.node(part).ifPresent(node -> node.setOnTop(true));
		}
		station.node("book_open").ifPresent(node -> node.setPainter(book));
		station.node("brew")
				.ifPresent(node -> {
					node.setWakeLook(1.8f, 0.45f);
					node.setFloatingWake(0.0f);
				});
		station.node("want_lid").ifPresent(node -> node.setVisual(
				Visual.ofBlock(KitchenEdVat.lid().defaultBlockState()).withAnchor(LID_MIDDLE)));
		// Makes the next lid() take the current lid state as is, with no flight or swing.
		lidShown = -1;
		refresh(station);
	}

	/** The yaw the body model needs to match the block's facing within the scene. */
	private static float bodyTurn(Direction scene, BlockState state) {
		// Falls back to EAST when the block has no horizontal facing; the result is the scene yaw
		// from VatBehavior.lidTurn minus the facing yaw plus 90, wrapped into -180 to 180.
		Direction bodyFace = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
				? state.getValue(BlockStateProperties.HORIZONTAL_FACING)
				: Direction.EAST;
		return Mth.wrapDegrees(VatBehavior.lidTurn(scene) - (bodyFace.toYRot() + 90));
	}

	/**
	 * Reloads recipes, clears the usable cache and installs the inventory filter; doneBefore is
	 * taken from the current servings, so dishes already waiting on open do not fire the finish
	 * effect.
	 */
	@Override
	public void onOpen(StationView station) {
		recipes = KitchenEdVat.recipes(station.level());
		usable.clear();
		station.setInventoryFilter(stack -> usable.test(stack, this::usable));
		book.opened(station);
		doneBefore = doneCount(station.state());
		LocalPlayer player = Minecraft.getInstance().player;
		// With no local player the held stack is empty, so nothing is applied on open.
		ItemStack held = player == null ? ItemStack.EMPTY : player.getMainHandItem();
		/** An empty container that cannot draw the waiting dish is not used on open
		 *  while ingredients sit in the vat. */
		boolean drainsBatch = isEmptyContainer(held)
				&& !KitchenEdVat.draws(recipes, waiting(station), held)
				&& Arrays.stream(station.state().getItems("ingredients"))
						.anyMatch(stack -> !stack.isEmpty());
		// For example, opening by use with an empty bucket while ingredients sit in the vat and no
		// waiting dish can be drawn with it sets drainsBatch, so no scoop is sent.
		if (player != null && station.openedByUse() && player.inventoryMenu.getCarried().isEmpty()
				&& usable(held) && !drainsBatch) {
			/** Opened by using the vat with a usable item: apply the held item right away. */
			use(station, player.getInventory().selected, held, false);
		}
		// Refreshes after the possible use so caches and the badge reflect the open state.
		refresh(station);
	}

	@Override
	public void onClose(StationView station) {
		// Closes the recipe book first, then refreshes the shown state.
		book.shut(station);
		refresh(station);
	}

	@Override
	public void onStateChanged(StationView station, StationState.Changes changes) {
		refresh(station);
	}

	/** Keeps the block drawn while nobody is inside and the lid is flying or still
	 *  swinging shut. */
	@Override
	public boolean holdsBlock(StationView station) {
		// For example, with nobody inside, lidShown 2 and lidUp 0.3, the block stays drawn until
		// the hinge reaches 0.
		return !station.isInUse()
				&& (lidFlight != 0 || (lidShown == 2 && lidUp > 0f));
	}

	// ── the well ──────────────────────────────────────────────────────────────

	private KitchenEdVat.Access access() {
		// May be null; every caller here checks for null before using it.
		return KitchenEdVat.access();
	}

	private boolean isLiquid(ItemStack stack) {
		// A stack counts as liquid only when an Access exists and it reports a liquid for the
		// stack.
		return access() != null && access().liquidOf(stack).isPresent();
	}

	private boolean isEmptyContainer(ItemStack stack) {
		// Only the plain bucket and glass bottle count as empty containers.
		return stack.is(Items.BUCKET) || stack.is(Items.GLASS_BOTTLE);
	}

	/**
	 * Checks in a fixed order: empty stacks fail, lids pass, containers pass only if they can draw
	 * the waiting dish or can scoop from a filled vat with nothing waiting, filled containers pass
	 * if a recipe takes their fluid, and anything else must be a stage item or an ingredient.
	 */
	private boolean usable(ItemStack stack) {
		if (stack.isEmpty()) {
			return false;
		}
		if (KitchenEdVat.isLid(stack)) {
			return true;
		}
		ItemStack waiting = lastWaiting;
		if (KitchenEdVat.isContainer(recipes, stack) || isEmptyContainer(stack)) {
			return KitchenEdVat.draws(recipes, waiting, stack)
					|| (waiting.isEmpty() && isEmptyContainer(stack) && lastAmount > 0);
		}
		if (isLiquid(stack)) {
			/** A filled container is usable only if some recipe takes its fluid. */
			Fluid fluid = access().liquidOf(stack).get().fluid();
			return recipes.stream().anyMatch(recipe ->
					recipe.fluids().stream().anyMatch(wanted -> wanted.isSame(fluid)));
		}
		return recipes.stream().anyMatch(recipe ->
				recipe.isStageItem(stack)
						|| recipe.ingredients().stream().anyMatch(ingredient -> ingredient.test(stack)));
	}

	@Override
	public boolean onInventoryShiftClick(StationView station, int slot, ItemStack stack) {
		// Unusable stacks return false, leaving the shift-click unhandled here.
		if (!usable(stack)) {
			return false;
		}
		// Shift-clicking always moves everything, so all is true.
		use(station, slot, stack, true);
		return true;
	}

	/** Routes a stack to the matching server action. */
	private void use(StationView station, int slot, ItemStack stack, boolean all) {
		// "from" is an inventory slot, or -1 for the stack on the cursor.
		CompoundTag data = new CompoundTag();
		data.putInt("from", slot);
		data.putBoolean("all", all);
		// Order matters: lids go first, then draws of the waiting dish, then scooping with empty
		// containers, then plain items; a recipe container that cannot draw sends nothing.
		if (KitchenEdVat.isLid(stack)) {
			station.sendAction("lid", data);
		} else if (KitchenEdVat.draws(recipes, waiting(station), stack)) {
			draw(station, all, slot);
		} else if (isEmptyContainer(stack) && !isLiquid(stack)) {
			scoop(station, slot, stack);
		} else if (!KitchenEdVat.isContainer(recipes, stack)) {
			station.sendAction("put", data);
		}
	}

	@Override
	public void onEvent(StationView station, SceneEvent event) {
		// Clicks on the book use any mouse button; other nodes react only to the left button.
		if (event instanceof SceneEvent.Click click && click.node().equals("book_open")) {
			book.click(station, click.button());
		} else if (event instanceof SceneEvent.Click click
				&& click.button() == GLFW.GLFW_MOUSE_BUTTON_1) {
			clicked(station, click.node());
		}
	}

	@Override
	public boolean onKey(StationView station, int keyCode, int scanCode, int modifiers) {
		return book.key(station, keyCode, modifiers);
	}

	@Override
	public boolean onChar(StationView station, char character, int modifiers) {
		return book.typed(station, character);
	}

	@Override
	public boolean onScroll(StationView station, String node, double amount) {
		return "book_open".equals(node) && book.scroll(amount);
	}

	@Override
	public boolean onItemClick(StationView station, String node, ItemStack stack, int button, boolean shiftDown) {
		// Items dropped on the mouth, served, lid or item_ nodes come from the cursor, so "from"
		// is -1; a left click or shift moves everything.
		if ("book_open".equals(node)) {
			book.click(station, button);
			return true;
		}
		if ("mouth".equals(node) || "served".equals(node) || "lid".equals(node)
				|| node.startsWith("item_")) {
			use(station, -1, stack, button == GLFW.GLFW_MOUSE_BUTTON_1 || shiftDown);
			return true;
		}
		return false;
	}

	/**
	 * Returns true only for the lid and served nodes.
	 */
	private boolean clicked(StationView station, String node) {
		switch (node) {
			case "lid" -> {
				/** -2: the click came from the lid itself, not from a slot or the cursor. */
				CompoundTag data = new CompoundTag();
				data.putInt("from", -2);
				station.sendAction("lid", data);
			}
			// Clicking the served node draws from the cursor; holding shift draws everything.
			case "served" -> draw(station, Screen.hasShiftDown(), -1);
			default -> {
				return false;
			}
		}
		return true;
	}

	// ── the hand ──────────────────────────────────────────────────────────────

	private static ItemStack waiting(StationView station) {
		// The dish ready to be drawn with a container.
		return station.state().getItem(EdVatStation.SERVINGS_SLOT);
	}

	/** Draws the waiting dish with the brought container, or takes what was served.
	 *  A container that cannot draw the dish is refused here, so the badge can show
	 *  the one that is needed. */
	private void draw(StationView station, boolean all, int from) {
		// Nothing is sent when neither a waiting dish nor a served item exists.
		ItemStack drink = waiting(station);
		ItemStack served = station.state().getItem(EdVatStation.SERVED_SLOT);
		if (drink.isEmpty() && served.isEmpty()) {
			return;
		}
		LocalPlayer player = Minecraft.getInstance().player;
		if (!drink.isEmpty()) {
			// A negative "from" means the cursor stack, otherwise the given inventory slot.
			ItemStack brought = player == null ? ItemStack.EMPTY
					: from < 0 ? player.inventoryMenu.getCarried() : player.getInventory().getItem(from);
			// For example, a refusal at time 10 shows the needed container until 11.6, plays a low
			// note and sends no action.
			if (!KitchenEdVat.draws(recipes, drink, brought)) {
				needUntil = time + NEED_TIME;
				needed = KitchenEdVat.bottling(recipes, drink).stream()
						.findFirst().map(recipe -> recipe.container().getItem()).orElse(null);
				station.playSound(SoundEvents.NOTE_BLOCK_BASS.value(), "badge", 0.3f, 0.7f);
				return;
			}
			// Starts the dipper only if none is running, but the take action is still sent either
			// way.
			if (dip == null) {
				dipFrom(station, brought.getItem(), drink.getItem());
			}
		} else {
			// Taking the served item uses no dipper, only a pickup sound.
			station.playSound(SoundEvents.ITEM_PICKUP, "served", 0.35f, 1.2f);
		}
		CompoundTag data = new CompoundTag();
		data.putBoolean("all", all);
		data.putInt("from", from);
		station.sendAction("take", data);
	}

	/** Fills an empty bucket or bottle with the vat's fluid. */
	private void scoop(StationView station, int from, ItemStack empty) {
		// With no fluid in the vat or no Access, nothing is sent.
		Fluid fluid = fluid(station);
		if (fluid == Fluids.EMPTY || access() == null) {
			return;
		}
		// A bucket fills as the fluid's bucket; any other empty takes the first non-bucket
		// container of that fluid, or AIR when there is none, in which case no dipper plays but
		// the scoop is still sent.
		var jar = empty.is(Items.BUCKET) ? fluid.getBucket()
				: access().containersOf(fluid).stream().filter(stack -> !stack.is(fluid.getBucket()))
						.findFirst().map(ItemStack::getItem).orElse(Items.AIR);
		if (jar != Items.AIR && dip == null) {
			dipFrom(station, empty.getItem(), jar);
		}
		CompoundTag data = new CompoundTag();
		data.putInt("from", from);
		station.sendAction("scoop", data);
	}

	/** The dipper going down empty and coming back full. */
	private void dipFrom(StationView station, net.minecraft.world.item.Item empty, net.minecraft.world.item.Item full) {
		// Without a dipper node, dip stays null and nothing animates.
		Optional<NodeView> node = station.node("dipper");
		if (node.isEmpty()) {
			return;
		}
		// Starts three pixels above the current surface; at level 0.5 the surface is at 9, so the
		// dipper starts at 12.
		Vector3f over = new Vector3f(DIP_AT.x, surface() + 3f, DIP_AT.z);
		// Used as the far end of the dip; falls back to a fixed point when no point toward the
		// player is available.
		Vector3f away = FromPlayer.point(station, 26f, 0, 1).orElse(new Vector3f(8f, 24f, 0f));
		KitchenMotions.showItem(node.get(), empty, DIP_SIZE, -1);
		node.get().moveTo(over.x, over.y, over.z, 0);
		node.get().rotateTo(0, 0, 0, 0);
		// Forcing the alpha byte to full keeps the dipper's liquid opaque whatever alpha
		// shownColor holds.
		dip = new KitchenMotions.Dip(node.get(), full, over, new Vector3f(), away,
				this::surface, station.node("brew").orElse(null), 0.45f, DIP_SIZE, 0xFF000000 | shownColor,
				() -> station.playSound(SoundEvents.BOTTLE_FILL, "brew", 0.45f, 1f));
	}

	private static Fluid fluid(StationView station) {
		// A missing or unparsable "fluid" id gives Fluids.EMPTY.
		String id = station.state().data().getString("fluid");
		ResourceLocation key = id.isEmpty() ? null : ResourceLocation.tryParse(id);
		return key == null ? Fluids.EMPTY : BuiltInRegistries.FLUID.get(key);
	}

	// ── refreshing ────────────────────────────────────────────────────────────

	/** The usable cache is cleared only when the waiting dish or the fill state changes. */
	private void refresh(StationView station) {
		// Runs on open, close, scene ready and every state change.
		StationState state = station.state();
		ItemStack waitingNow = waiting(station);
		// isSameItem compares items only, so a change in count alone keeps the cache.
		if (!ItemStack.isSameItem(waitingNow, lastWaiting)) {
			usable.clear();
		}
		lastWaiting = waitingNow.copy();
		int amount = state.data().getInt("amount");
		// Only crossing between empty and filled clears the cache: 500 to 250 keeps it, 250 to 0
		// clears it.
		if ((amount > 0) != (lastAmount > 0)) {
			usable.clear();
		}
		lastAmount = amount;
		ItemStack[] places = state.getItems("ingredients");
		// Arrays.copyOf pads with null entries when there are fewer than SLOTS places.
		ItemStack[] items = Arrays.copyOf(places, SLOTS);
		items[6] = state.getItem(EdVatStation.STAGE_SLOT);
		contents.update(station, items);
		// poured() runs before dish() and badgeState(); badgeState sets making, which liquid() and
		// wantsLid() read in later frames.
		poured(station, amount);
		dish(station);
		badgeState(station, places);
	}

	/** Plays a pour from the player's side when the amount rises. */
	private void poured(StationView station, int amount) {
		// amountBefore is updated even on the early return below, so the next rise is measured
		// from the latest amount.
		int before = amountBefore;
		amountBefore = amount;
		// No pour plays on the first refresh, when the amount falls, while the station is
		// unfocused, or without an Access.
		if (before < 0 || amount <= before || !station.isFocused() || access() == null) {
			return;
		}
		/** A rise of a bucketful or more shows the bucket, a smaller one another container. */
		Fluid fluid = fluid(station);
		List<ItemStack> containers = access().containersOf(fluid);
		// For example, 0 to 1000 picks the fluid's bucket and 0 to 250 picks the first container
		// that is not the bucket; if none matches, the first container is used.
		boolean bucketful = amount - before >= 1000;
		Optional<ItemStack> container = containers.stream()
				.filter(stack -> stack.is(fluid.getBucket()) == bucketful)
				.findFirst().or(() -> containers.stream().findFirst());
		Optional<NodeView> hand = station.node("hand_liquid");
		Optional<Vector3f> from = FromPlayer.point(station, 26f, 0, 1);
		if (container.isEmpty() || hand.isEmpty() || from.isEmpty()) {
			return;
		}
		// A new pour replaces a running one, which is stopped first.
		if (pour != null) {
			pour.stop();
		}
		station.node("brew")
				.ifPresent(node -> node.holdLevel(KitchenMotions.Pour.pouredBy(container.get()) - 0.5f, 0.6f));
		pour = new KitchenMotions.Pour(hand.get(), "pour_liquid", container.get(),
				from.get(), new Vector3f(6.6f, 0, 7.4f), this::surface, "brew", 3.4f, -1, 0)
				.lipAtLeast(17f);
	}

	private void dish(StationView station) {
		/** The served item, or a waiting dish that is not bottled, floats on the brew. */
		ItemStack served = station.state().getItem(EdVatStation.SERVED_SLOT);
		ItemStack waiting = waiting(station);
		// The served item takes priority; a waiting dish drawn into glass bottles is not floated.
		Item item = !served.isEmpty() ? served.getItem()
				: !waiting.isEmpty() && !bottled(waiting) ? waiting.getItem() : null;
		// The dish node is changed only when the item changes, and hidden when it is null.
		if (item != drawnDish) {
			drawnDish = item;
			station.node("dish").ifPresent(node -> {
				node.setVisible(item != null);
				if (item != null) {
					node.setVisual(Visual.ofItem(item).withAnchor(ICON_MIDDLE));
					node.rotateTo(-90, 0, 0, 0);
					node.scaleTo(0.65f, 0);
				}
			});
		}
		// The served node shows whenever something can be taken, including a bottled waiting dish.
		boolean any = item != null || !waiting.isEmpty();
		station.node("served").ifPresent(node -> node.setVisible(any));
	}

	/** Whether the waiting dish is drawn into glass bottles. */
	private boolean bottled(ItemStack waiting) {
		// True if any bottling recipe for the dish uses a glass bottle as its container.
		return KitchenEdVat.bottling(recipes, waiting).stream()
				.anyMatch(recipe -> recipe.container().is(Items.GLASS_BOTTLE));
	}

	/** Finished servings still held by the vat. */
	private static int doneCount(StationState state) {
		// Served and waiting counts together, so moving a dish between the two slots does not
		// change the total.
		return state.getItem(EdVatStation.SERVED_SLOT).getCount()
				+ state.getItem(EdVatStation.SERVINGS_SLOT).getCount();
	}

	/** Works out what the vat is making and what the badge shows, and fires the
	 *  finish effect. */
	private void badgeState(StationView station, ItemStack[] places) {
		StationState state = station.state();
		float progress = state.getControl("progress");
		ItemStack waiting = waiting(station);
		ItemStack served = state.getItem(EdVatStation.SERVED_SLOT);

		/** The recipe the server names, or else the one the placed ingredients match. */
		String id = state.data().getString("making");
		// An id that names no loaded recipe leaves making empty.
		making = id.isEmpty() ? KitchenEdVat.matchingPlaces(recipes, places)
				: recipes.stream().filter(recipe -> recipe.id().toString().equals(id)).findFirst();
		servings = 0;
		ready = false;
		// A dish in progress shows its result with zero servings; otherwise the waiting dish, or
		// else the served one, shows with its count.
		if (making.isPresent()) {
			dish = making.get().result();
		} else if (waiting.isEmpty() && served.isEmpty()) {
			dish = ItemStack.EMPTY;
		} else {
			dish = waiting.isEmpty() ? served : waiting;
			servings = dish.getCount();
			ready = true;
		}

		// Any progress or a stage above 0 marks the batch as aging.
		if (progress > 0 || state.data().getInt("stage") > 0) {
			sawAging = true;
		}
		int done = doneCount(state);
		// For example, doneBefore 0, aging seen, and 3 servings now fires done() once; clearing
		// sawAging keeps a later rise from taking a serving from counting again.
		if (done > doneBefore && sawAging) {
			sawAging = false;
			done(station);
		}
		doneBefore = done;
	}

	private void done(StationView station) {
		// doneAt starts the badge swell; the ripple always plays, but sounds and glints play only
		// while the station is in use.
		doneAt = time;
		station.node("brew").ifPresent(node -> node.ripple(8f, 8f, 0.6f));
		if (station.isInUse()) {
			station.playSound(SoundEvents.NOTE_BLOCK_CHIME.value(), "badge", 0.35f, 1.26f);
			station.playSound(SoundEvents.NOTE_BLOCK_CHIME.value(), "badge", 0.3f, 1.5f);
			station.spawnOnLiquid(DiegesisParticles.GLINT, "brew", 6, 0xFFFFE6A0,
					new Vector3f(0, 2f, 0));
		}
	}

	// ── animating ─────────────────────────────────────────────────────────────

	@Override
	public void frame(StationView station, float dt) {
		// body() and lid() run first; liquid() then sets level, which surface() passes to
		// contents, pour, dip and the dish position later in this frame.
		time += dt;
		boolean inUse = station.isInUse();
		boolean whole = station.isBlockHidden();
		body(station, whole);
		lid(station, dt, whole);
		/** The brew is drawn only while the scene replaces the block. */
		boolean inside = whole;
		// Reads the tank directly, not the "amount" data refresh() uses.
		boolean wet = station.state().getTank("brew").amount() > 0;
		liquid(station, dt, inside, wet);
		turned += dt * (wet ? CURRENT : 0);
		station.node("brew").ifPresent(node -> node.setCurrent(wet ? CURRENT : 0));
		/** The vat can be reached while in use and either the lid is fully lifted
		 *  without being on, or there is no lid at all. */
		boolean reachable = inUse && lidShown != 2 && lidUp >= 1f || (inUse && lidShown == 0);
		contents.frame(station, dt, time, turned, level, shownColor, inside, wet, inside && wet, reachable);
		if (pour != null && !pour.frame(station, dt)) {
			pour = null;
		}
		if (dip != null && !dip.frame(station, dt)) {
			dip = null;
		}
		station.node("dish").ifPresent(node -> {
			node.setVisible(inside && drawnDish != null);
			/** Rides just above the brew surface. */
			node.moveTo(0, surface() - FLOOR + 0.15f, 1.6f, 0);
		});
		// Taking served items needs a reachable vat; the mouth only needs the station in use.
		station.node("served").ifPresent(node -> node.setEnabled(reachable));
		station.node("mouth").ifPresent(node -> node.setEnabled(inUse));
		book.frame(station, dt);
		// The badge is drawn only where the book reports it is worked at and has appeared past
		// 0.08; all badge parts are scaled by appear × swell, reaching 1.35 at the peak of a
		// finish.
		float appear = RecipeBook.appear(station);
		badge(station, inUse && RecipeBook.isWorkedAt(station) && appear > 0.08f);
		float swell = badgeSwell();
		for (String part : BADGE_PARTS) {
			station.node(part).ifPresent(node -> node.scaleTo(appear * swell, 0));
		}
	}

	/** Picks the body model from the block's style property and turns it to the
	 *  block's facing. */
	private void body(StationView station, boolean whole) {
		// The style property is found by name and clamped to the STYLES range: style 3 gives
		// body_gray_terracotta, and 0 gives the plain "body".
		BlockState state = station.level().getBlockState(station.pos());
		int style = 0;
		for (Property<?> property : state.getProperties()) {
			if (property.getName().equals("style") && state.getValue(property) instanceof Integer value) {
				style = Mth.clamp(value, 0, STYLES.length - 1);
			}
		}
		String model = style == 0 ? "body" : "body_" + STYLES[style];
		Optional<NodeView> body = station.node("body");
		// The model is set only when its name changes; the turn and visibility are applied every
		// frame.
		if (body.isPresent() && !model.equals(bodyModel)) {
			bodyModel = model;
			body.get().setVisual(Visual.ofModel(HandsOnDelight.id("diegesis/ed_vat/" + model)).asLitAsBlock());
		}
		float turn = bodyTurn(station.facing(), state);
		body.ifPresent(node -> {
			node.rotateTo(0, turn, 0, 0);
			node.setVisible(whole);
		});
	}

	/** The lid: its look, flights between hand and vat, the hinge swing, and whether
	 *  it is offered for placing. */
	private void lid(StationView station, float dt, boolean whole) {
		// The lid control, rounded to 0, 1 or 2 as used by lidShown.
		int now = Math.round(station.state().getControl("lid"));
		Optional<NodeView> node = station.node("lid");
		if (node.isEmpty()) {
			return;
		}
		BlockState look = lidLook(station, now);
		// The visual is reset only when a different block state is returned.
		if (look != null && look != lidLook) {
			lidLook = look;
			node.get().setVisual(Visual.ofBlock(look).asLitAsBlock());
			/** The wanted-lid icon wears the same skin. */
			station.node("want_lid").ifPresent(icon -> icon.setVisual(
					Visual.ofBlock(look).withAnchor(LID_MIDDLE)));
		}
		// The first frame after a reset snaps the hinge fully open for 1 and shut otherwise.
		if (lidShown < 0) {
			lidShown = now;
			lidUp = now == 1 ? 1f : 0f;
		}
		if (now != lidShown) {
			/** Only taking the lid off or putting it on flies; opening and closing
			 *  swing on the hinge. */
			if (now == 0 || lidShown == 0) {
				// For example, 0 to 2 flies onto the vat with lidUp reset to 0 so it lands shut,
				// while 2 to 0 flies back toward the player's hand.
				lidFlight = now == 0 ? -1 : 1;
				lidFlown = 0;
				lidFrom = FromPlayer.point(station, 26f, 0, 1).orElse(new Vector3f(8f, 26f, -4f));
				if (lidFlight > 0) {
					lidUp = 0f;
				}
			}
			lidShown = now;
		}
		// The hinge advances even during a flight, but its rotation is held at 0 until the lid
		// lands.
		float hinge = swing(station, dt, lidShown == 1);
		Vector3f at = new Vector3f();
		if (lidFlight != 0) {
			// Progress grows by dt / 0.5, so a flight takes about 30 frames at 60 frames a second.
			lidFlown = Math.min(1f, lidFlown + dt / LID_FLIGHT);
			float k = KitchenMotions.smooth(lidFlown);
			Vector3f from = lidFlight > 0 ? new Vector3f(lidFrom) : new Vector3f(LID_REST);
			Vector3f to = lidFlight > 0 ? new Vector3f(LID_REST) : new Vector3f(lidFrom);
			// sin(π k) peaks at k = 0.5, putting the lid 6 pixels above the straight line at
			// mid-flight.
			Vector3f path = from.lerp(to, k)
					.add(0f, LID_ARC * Mth.sin((float) Math.PI * k), 0f);
			/** The node carries only the offset from rest. */
			at = path.sub(LID_REST);
			// Only landing on the vat plays a sound; the flight back ends silently.
			if (lidFlown >= 1f) {
				if (lidFlight > 0) {
					station.playSound(SoundEvents.COPPER_PLACE, "lid", 0.5f, 1.15f);
				}
				lidFlight = 0;
			}
		}
		node.get().moveTo(at.x, at.y, at.z, 0);
		station.node("hinge").ifPresent(node2 -> node2.rotateTo(lidFlight != 0 ? 0 : hinge, 0, 0, 0));
		/** Offered when the stage wants a lid, none is on, and the player carries one. */
		boolean offered = station.isInUse() && lidShown == 0 && lidFlight == 0
				&& wantsLid(station) && carriesLid();
		// Visible while flying, while on the vat with the block hidden, or while offered.
		boolean seen = lidFlight != 0 || (whole && lidShown != 0) || offered;
		node.get().setVisible(seen);
		node.get().setTint(offered ? OFFERED : -1);
		// Clickable only in use, never mid-flight, and only when the lid is on or offered.
		node.get().setEnabled(station.isInUse() && (lidShown != 0 || offered) && lidFlight == 0);
	}

	/** The lid on the block above, else the one set aside by the vat, else one the
	 *  player carries, else the last look or the default lid. */
	private BlockState lidLook(StationView station, int now) {
		BlockState above = station.level().getBlockState(station.pos().above());
		if (KitchenEdVat.isLid(above)) {
			return above;
		}
		KitchenEdVat vat = KitchenEdVat.of(station.level().getBlockEntity(station.pos()));
		if (vat != null && !vat.handson$lidAside().isEmpty()) {
			return EdVatLogic.asBlock(vat.handson$lidAside());
		}
		LocalPlayer player = Minecraft.getInstance().player;
		if (player != null) {
			int slot = EdVatLogic.lidSlot(player.getInventory());
			if (slot >= 0) {
				return EdVatLogic.asBlock(player.getInventory().getItem(slot));
			}
		}
		// Always returns a state, since it falls back to the last look or the default lid.
		return lidLook != null ? lidLook : KitchenEdVat.lid().defaultBlockState();
	}

	private static boolean carriesLid() {
		LocalPlayer player = Minecraft.getInstance().player;
		// Counts a lid anywhere in the inventory or on the cursor.
		return player != null && (EdVatLogic.lidSlot(player.getInventory()) >= 0
				|| KitchenEdVat.isLid(player.inventoryMenu.getCarried()));
	}

	private boolean wantsLid(StationView station) {
		// False when nothing is being made or the current stage index names no stage.
		int stage = station.state().data().getInt("stage");
		return making.flatMap(recipe -> recipe.stage(stage)).map(KitchenEdVat.Stage::lid).orElse(false);
	}

	/** Advances the hinge and returns its angle, with a small bounce near the top. */
	private float swing(StationView station, float dt, boolean up) {
		// Plays a sound once at the start of a lift, on reaching shut and on reaching fully open;
		// the sounds compare lidUp before and after this frame's step.
		float before = lidUp;
		lidUp = up ? Math.min(1f, lidUp + dt / LID_TIME) : Math.max(0f, lidUp - dt / LID_TIME);
		if (up && !wasLifting && before < 1f) {
			station.playSound(SoundEvents.COPPER_STEP, "lid", 0.5f, 1.2f);
		}
		if (before > 0f && lidUp <= 0f) {
			station.playSound(SoundEvents.COPPER_PLACE, "lid", 0.5f, 1.1f);
		}
		if (before < 1f && lidUp >= 1f) {
			station.playSound(SoundEvents.COPPER_HIT, "lid", 0.35f, 1f);
		}
		wasLifting = up;
		// Closing follows lidUp squared: lidUp 0.5 gives 104 × 0.25 = 26 degrees.
		float k = up ? KitchenMotions.out(lidUp) : lidUp * lidUp;
		// At lidUp 0.875 the sine is 1, adding the full 4 degrees; at 1 the sine is 0 again.
		float bounce = up && lidUp > 0.75f
				? LID_BOUNCE * Mth.sin((lidUp - 0.75f) / 0.25f * (float) Math.PI) : 0f;
		return LID_UP * k + bounce;
	}

	/** Level, colour, mottle and bubbles of the brew. */
	private void liquid(StationView station, float dt, boolean inside, boolean wet) {
		Optional<NodeView> brew = station.node("brew");
		if (brew.isEmpty()) {
			return;
		}
		NodeView node = brew.get();
		// An amount of 50 targets level 0.5; easing by min(1, 3·dt) closes 5% of the gap each
		// frame at 60 frames a second.
		float wanted = station.state().getTank("brew").amount() / 100f;
		level = Mth.lerp(Math.min(1f, dt * 3f), level, wanted);
		int target = baseColor(station);
		// At least 1, so the division below never divides by zero.
		int stages = Math.max(1, station.state().data().getInt("stages"));
		float progress = station.state().getControl("progress");
		int stage = station.state().data().getInt("stage");
		boolean aging = making.isPresent() && (progress > 0 || stage > 0);
		if (aging) {
			/** The colour moves toward the result as the stages pass. */
			float along = Mth.clamp((stage + progress) / stages, 0f, 1f);
			target = KitchenLooks.mix(target, made(making.get().result()),
					TURNING * KitchenMotions.smooth(along));
		}
		/** Only set when the colour actually changes. */
		if (target != shownColor) {
			shownColor = target;
			node.setLiquidColor(target);
		}
		node.setVisible(inside);
		node.setMottle(wet ? 0.02f : 0);
		// Bubbles appear only while the brew is drawn, wet, being made and making progress, at
		// about one per second.
		if (inside && wet && aging && progress > 0) {
			bubbles += dt * AGING_BUBBLES;
			if (bubbles >= 1f) {
				station.spawnInLiquid(DiegesisParticles.BUBBLE, "brew", (int) bubbles, BUBBLE_COLOR, RISE);
				bubbles -= (int) bubbles;
			}
		}
	}

	/** The waiting dish's colour when the vat holds no fluid, else the fluid's colour
	 *  darkened by {@link #IN_SHADE}; water's colour when empty or unknown. */
	private int baseColor(StationView station) {
		// A waiting dish in an empty vat shows the dish's own colour.
		ItemStack waiting = waiting(station);
		if (!waiting.isEmpty() && fluid(station) == Fluids.EMPTY) {
			return made(waiting);
		}
		Fluid fluid = fluid(station);
		if (fluid == Fluids.EMPTY) {
			return WATER;
		}
		if (fluid.isSame(Fluids.WATER)) {
			return WATER;
		}
		int color = access() == null ? WATER
				: access().containersOf(fluid).stream().findFirst()
						.map(KitchenLooks::liquidColor).orElse(WATER);
		// Each channel is scaled by 0.85 and rounded, so 200 becomes 170; the alpha is forced to
		// full.
		return 0xFF000000 | Math.round(((color >> 16) & 0xFF) * IN_SHADE) << 16
				| Math.round(((color >> 8) & 0xFF) * IN_SHADE) << 8
				| Math.round((color & 0xFF) * IN_SHADE);
	}

	private static int made(ItemStack result) {
		// The dish's main food colour, passed through VatBehavior.vivid.
		return VatBehavior.vivid(FoodColors.main(result));
	}

	/** Height of the brew surface, in pixels. */
	private float surface() {
		// Level 0 gives the floor at 2, and level 1 gives 16, the rim height.
		return FLOOR + DEPTH * level;
	}

	// ── the word ──────────────────────────────────────────────────────────────

	/** Badge scale: a swell when a batch finishes, a slow pulse while servings are ready. */
	private float badgeSwell() {
		// For example, 0.3 seconds after a finish the sine is 1, giving a scale of 1.35.
		float since = time - doneAt;
		if (since >= 0f && since < DONE_TIME) {
			return 1f + DONE_SWELL * Mth.sin((float) Math.PI * since / DONE_TIME);
		}
		// While servings are ready, the scale moves between 1 and 1.04 with a period of 2π / 2.4,
		// about 2.6 seconds.
		return ready ? 1f + READY_BREATH * (0.5f - 0.5f * Mth.cos(time * 2.4f)) : 1f;
	}

	/** Draws the badge: progress bar with timer or serving count, stage pips, and the
	 *  column of wanted item and lid. */
	private void badge(StationView station, boolean cookHere) {
		// Hidden with no dish; the node tints stay as set even while hidden.
		boolean shown = cookHere && !dish.isEmpty();
		station.node("badge").ifPresent(node -> node.setVisible(shown));
		StationState state = station.state();
		float progress = state.getControl("progress");
		int left = state.data().getInt("left");
		int stage = state.data().getInt("stage");
		// With nothing being made there are 0 stages, so no pips are built.
		int stages = making.map(recipe -> recipe.stages().size()).orElse(0);
		boolean aging = making.isPresent();
		Optional<KitchenEdVat.Stage> now = making.flatMap(recipe -> recipe.stage(stage));
		// Each fit defaults to true when no stage or recipe applies, so only a real mismatch greys
		// the dial.
		boolean itemFits = now.map(wanted -> wanted.fits(state.getItem(EdVatStation.STAGE_SLOT)))
				.orElse(true);
		int lidNow = Math.round(state.getControl("lid"));
		// A stage that wants a lid is met only at lid state 2 (on and closed); otherwise it is met
		// at 0 or 1.
		boolean lidFits = now.map(wanted -> wanted.lid() == (lidNow == 2)).orElse(true);
		boolean liquidFits = making.map(recipe -> recipe.takes(fluid(station),
				state.data().getInt("amount"))).orElse(true);
		boolean waiting = aging && (!itemFits || !lidFits || !liquidFits);

		// Progress 0.5 gives 7 lit pixels; a ready dish fills all 14.
		int bar = aging ? Math.round(progress * BAR_LENGTH) : (ready ? BAR_LENGTH : 0);
		// Shows the time left while aging, or "x" and the serving count capped at 99 when ready,
		// such as "x3".
		String text = aging && left > 0 ? duration(left)
				: !aging && servings > 0 ? "x" + Math.min(servings, 99) : "";
		// The key joins the bar length and text, so the meshes are rebuilt only when either
		// changes.
		String dial = bar + "/" + text;
		if (!dial.equals(drawnDial)) {
			drawnDial = dial;
			MeshShape.Builder track = MeshShape.builder();
			PotBehavior.pixels(track, BAR_LEFT, BAR_TOP, BAR_LENGTH, 1);
			station.node("dial_track").ifPresent(node ->
					node.setShape(track.build(), BADGE_TEXTURE, true));
			MeshShape.Builder lit = MeshShape.builder();
			if (bar > 0) {
				PotBehavior.pixels(lit, BAR_LEFT, BAR_TOP, bar, 1);
			}
			VatBehavior.text(lit, text);
			// A null shape clears the dial when there is neither bar nor text.
			station.node("dial").ifPresent(node ->
					node.setShape(bar <= 0 && text.isEmpty() ? null : lit.build(),
							BADGE_TEXTURE, true));
		}
		station.node("dial").ifPresent(node -> node.setTint(waiting ? WAITING_COLOR : DIAL_COLOR));

		/** One pip per stage: passed and current ones lit, the current one ringed. */
		String pips = stages + "/" + stage;
		if (!pips.equals(drawnPips)) {
			drawnPips = pips;
			// With 3 stages the width is 15 + 8 = 23, so first is -11 and the pips sit at x = -11,
			// -2 and 7.
			int width = stages * PIP_SIZE + (stages - 1) * (PIP_STEP - PIP_SIZE);
			int first = -width / 2;
			MeshShape.Builder dim = MeshShape.builder();
			MeshShape.Builder lit = MeshShape.builder();
			for (int cell = 0; cell < stages; cell++) {
				int x = first + cell * PIP_STEP;
				if (cell > 0) {
					/** A short link in the gap to the previous pip. */
					PotBehavior.pixels(cell <= stage ? lit : dim,
							x - (PIP_STEP - PIP_SIZE) + 1, PIP_TOP + 2, 2, 1);
				}
				// Pips up to and including the current stage go to the lit mesh; the current one
				// is drawn as a ring.
				dot(cell <= stage ? lit : dim, x, PIP_TOP, cell == stage);
			}
			station.node("thermo").ifPresent(node ->
					node.setShape(dim.build(), BADGE_TEXTURE, true));
			station.node("thermo_now").ifPresent(node ->
					node.setShape(lit.build(), BADGE_TEXTURE, true));
		}
		// On for half of each cycle of 2π / 6, about 1.05 seconds.
		boolean blink = Mth.sin(time * 6f) > 0f;
		station.node("dial_track").ifPresent(node -> node.setVisible(shown));
		station.node("dial").ifPresent(node -> node.setVisible(shown));
		/** A single stage shows no pips. */
		station.node("thermo").ifPresent(node -> node.setVisible(shown && stages > 1));
		station.node("thermo_now").ifPresent(node -> {
			node.setVisible(shown && stages > 1);
			node.setTint(stage >= stages ? PIP_DONE : PIP_NOW);
		});
		// The icon is the first item of the stage's ingredient, shown only when the stage wants an
		// item and the ingredient lists at least one.
		Item want = now.filter(KitchenEdVat.Stage::wantsItem)
				.map(wanted -> RecipeParts.items(wanted.ingredient()))
				.filter(items -> items.length > 0)
				.map(items -> items[0].getItem()).orElse(null);
		boolean wantsLid = now.map(KitchenEdVat.Stage::lid).orElse(false);
		// The column needs a shown badge, a recipe in progress and a current stage.
		boolean column = shown && aging && now.isPresent();
		boolean itemPlace = column && want != null;

		plate(station, column);
		station.node("want_item").ifPresent(node -> {
			// The visual is reset only on a change to a non-null item; storing null means a later
			// return to the same item sets it again.
			if (want != shownWant && want != null) {
				node.setVisual(Visual.ofItem(want).withAnchor(ICON_MIDDLE));
				node.setTooltip(new ItemStack(want).getHoverName());
			}
			shownWant = want;
			node.setVisible(itemPlace);
		});
		station.node("want_lid").ifPresent(node -> {
			node.setVisible(column);
			// Full white when the stage wants the lid, greyed with the "open" tooltip when it
			// wants the vat open.
			node.setTint(wantsLid ? 0xFFFFFFFF : LID_STRUCK);
			Component lid = new ItemStack(KitchenEdVat.lid()).getHoverName();
			node.setTooltip(wantsLid ? lid
					: Component.translatable("handson_delight.vat.open", lid));
		});
		// The key covers every flag that changes these meshes, so they are rebuilt only when one
		// flips.
		String marks = column + "/" + itemPlace + "/" + itemFits + "/" + wantsLid + "/" + lidFits;
		if (!marks.equals(drawnColumn)) {
			drawnColumn = marks;
			MeshShape.Builder cells = MeshShape.builder();
			MeshShape.Builder ok = MeshShape.builder();
			MeshShape.Builder missing = MeshShape.builder();
			MeshShape.Builder open = MeshShape.builder();
			if (itemPlace) {
				PotBehavior.pixels(cells, COLUMN_LEFT, ITEM_CELL_TOP, CELL, CELL);
				mark(itemFits ? ok : missing, ITEM_CELL_TOP, itemFits);
			}
			if (column) {
				PotBehavior.pixels(cells, COLUMN_LEFT, LID_CELL_TOP, CELL, CELL);
				/** A diagonal stroke through the lid cell when the stage wants the vat open. */
				if (!wantsLid) {
					// Runs from the top right (21, 0) down to the bottom left (11, 10) of the lid
					// cell.
					for (int step = 0; step < CELL; step++) {
						PotBehavior.pixels(open, COLUMN_LEFT + CELL - 1 - step,
								LID_CELL_TOP + step, 1, 1);
					}
				}
				mark(lidFits ? ok : missing, LID_CELL_TOP, lidFits);
			}
			station.node("cells").ifPresent(node ->
					node.setShape(cells.build(), BADGE_TEXTURE, true));
			station.node("want_ok").ifPresent(node ->
					node.setShape(ok.build(), BADGE_TEXTURE, true));
			station.node("want_missing").ifPresent(node ->
					node.setShape(missing.build(), BADGE_TEXTURE, true));
			station.node("want_open").ifPresent(node ->
					node.setShape(open.build(), BADGE_TEXTURE, true));
		}
		station.node("cells").ifPresent(node -> node.setVisible(column));
		station.node("want_ok").ifPresent(node -> node.setVisible(column));
		// Only the missing frame blinks; the tick and strike stay steady.
		station.node("want_missing").ifPresent(node -> node.setVisible(column && blink));
		station.node("want_open").ifPresent(node -> node.setVisible(column));

		// The time left is passed only while aging, so a ready dish's tooltip shows just its name.
		preview(station, shown, aging ? left : 0);
	}

	/** Rebuilds the backing plate, wider while the column is shown. */
	private void plate(StationView station, boolean wide) {
		String plate = wide ? "wide" : "narrow";
		if (plate.equals(drawnPlate)) {
			return;
		}
		drawnPlate = plate;
		int right = wide ? PLATE_WIDE_RIGHT : PLATE_RIGHT;
		MeshShape.Builder shape = MeshShape.builder();
		// The body covers x from -10 to right - 1 and y from -17 to 19; the rows at -18 and 20 are
		// one pixel shorter at each end, rounding the corners.
		PotBehavior.pixels(shape, BAR_LEFT - 3, -17, right - BAR_LEFT + 3, 37);
		PotBehavior.pixels(shape, BAR_LEFT - 2, -18, right - BAR_LEFT + 1, 1);
		PotBehavior.pixels(shape, BAR_LEFT - 2, 20, right - BAR_LEFT + 1, 1);
		station.node("badge").ifPresent(node ->
				node.setShape(shape.build(), BADGE_TEXTURE, true));
	}

	/** A pip: a ring for the current stage, filled otherwise. */
	private static void dot(MeshShape.Builder shape, int left, int top, boolean ring) {
		// The top and bottom rows are inset by one pixel, so with a size of 5 each is 3 pixels
		// wide.
		PotBehavior.pixels(shape, left + 1, top, PIP_SIZE - 2, 1);
		PotBehavior.pixels(shape, left + 1, top + PIP_SIZE - 1, PIP_SIZE - 2, 1);
		// A ring adds only the two side columns, leaving the middle hollow; a filled pip fills the
		// 5 × 3 middle.
		if (ring) {
			PotBehavior.pixels(shape, left, top + 1, 1, PIP_SIZE - 2);
			PotBehavior.pixels(shape, left + PIP_SIZE - 1, top + 1, 1, PIP_SIZE - 2);
		} else {
			PotBehavior.pixels(shape, left, top + 1, PIP_SIZE, PIP_SIZE - 2);
		}
	}

	/** A tick at the cell's bottom right when met, a frame around the cell otherwise. */
	private static void mark(MeshShape.Builder shape, int top, boolean met) {
		if (met) {
			// The 5 × 5 pattern lands on columns 18 to 22 and rows top + 7 to top + 11.
			int left = COLUMN_LEFT + CELL - TICK[0].length() + 1;
			int first = top + CELL - TICK.length + 1;
			for (int row = 0; row < TICK.length; row++) {
				for (int column = 0; column < TICK[row].length(); column++) {
					if (TICK[row].charAt(column) == '#') {
						PotBehavior.pixels(shape, left + column, first + row, 1, 1);
					}
				}
			}
			return;
		}
		// A one-pixel frame from x = 10 to 22 and from y = top - 1 to top + 11.
		PotBehavior.pixels(shape, 10, top - 1, 13, 1);
		PotBehavior.pixels(shape, 10, top + 11, 13, 1);
		PotBehavior.pixels(shape, 10, top, 1, 11);
		PotBehavior.pixels(shape, 22, top, 1, 11);
	}

	/** Days from one day on, else m:ss or plain seconds; rounded up. */
	private static String duration(int ticks) {
		// For example, 24000 ticks give "1d" and 30000 give "2d".
		if (ticks >= DAY) {
			return Mth.ceil(ticks / (float) DAY) + "d";
		}
		/** Rounded up, so a running timer never reads as finished. */
		int seconds = Math.max(1, Mth.ceil(ticks / 20f));
		return seconds >= 60 ? seconds / 60 + ":" + String.format(Locale.ROOT, "%02d", seconds % 60)
				: Integer.toString(seconds);
	}

	/** The dish icon, or the needed container blinking after a refused draw; the
	 *  tooltip names it and the time left. */
	private void preview(StationView station, boolean shown, int left) {
		// True only within the window after a refused draw that found a needed container.
		boolean asking = needed != null && time < needUntil;
		station.node("preview").ifPresent(node -> {
			// While asking, the icon hides whenever the sine drops below -0.3, making it blink.
			node.setVisible(shown && (!asking || Mth.sin(time * 9f) > -0.3f));
			if (!shown) {
				return;
			}
			Item icon = asking ? needed : dish.getItem();
			if (shownIcon != icon) {
				shownIcon = icon;
				node.setVisual(Visual.ofItem(icon).withAnchor(ICON_MIDDLE));
			}
			Component name = asking ? new ItemStack(needed).getHoverName() : dish.getHoverName();
			// Plain name when no time is left; days from one day on, else seconds rounded up to at
			// least 1.
			node.setTooltip(left <= 0 ? name
					: left >= DAY
							? Component.translatable("handson_delight.vat.aging_days",
									name, Mth.ceil(left / (float) DAY))
							: Component.translatable("handson_delight.pot.cooking", name,
									Math.max(1, Mth.ceil(left / 20f))));
		});
	}
}
