/*
 * Drives the client side of a cutting-board station. It mirrors the board's contents on up to
 * twelve part nodes, ghosts what a carried stack would add, and plays timed animations for the
 * server's effects: laid, taken, back, chopped, cut and refused. It also places a knife with
 * dashed cut marks over a finished dish. Effects queue Step entries that frame() runs once the
 * behaviour's own clock passes them, and busyUntil and cutting tell tick() and the hover code to
 * leave the parts alone until those animations end. tick() resyncs the parts, remeasures the dish
 * and redraws the marks, while frame() advances the clock, the hand motion and the knife on every
 * rendered frame.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.MeshShape;
import com.galtaria.diegesis.api.client.NodeView;
import com.galtaria.diegesis.api.client.StationBehavior;
import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.diegesis.api.event.SceneEvent;
import com.galtaria.diegesis.api.scene.Visual;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.station.CuisineBoardStation;
import com.galtaria.handson_delight.station.CuisineLogic;
import com.galtaria.handson_delight.station.Cutting;
import com.galtaria.handson_delight.station.KitchenCuisine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/** Client-side look of the cutting board: shows what lies on the board, animates laying, shaping, taking and
 *  cutting, and draws the knife with its cut marks. */
public final class CuisineBehavior implements StationBehavior {
	/**
	 * Number of part_N and preview_N nodes addressed; models past the twelfth are never shown.
	 * leave() and cut() also divide it to get their hop offsets, 6 across and 4 up.
	 */
	private static final int PARTS = 12;
	/**
	 * fly_N nodes are picked by step index modulo this, so a fifth laid step in one batch reuses
	 * fly_0.
	 */
	private static final int FLIERS = 4;
	/**
	 * Upper bound on the piece_N nodes a cut animates; cut() clamps the piece count into
	 * 2..PIECES.
	 */
	private static final int PIECES = 6;
	/**
	 * refused() cycles through this many lift_N nodes, and tick() hides any of them that is
	 * visible but has stopped moving.
	 */
	private static final int GHOSTS = 3;
	/**
	 * The zero offset every part rests at. The shown code only reads its components, and it is
	 * shared by all instances.
	 */
	private static final Vector3f REST = new Vector3f();
	private static final float KNIFE_BASE = 1f; // px the knife sits below its computed height
	private static final int PREVIEW = 0x66FFFFFF;             // 40% — what it would look like
	private static final int OFFERED = 0x8CFFFFFF;             // 55% — a knife offered from the inventory
	/**
	 * How far lift() raises the visible parts; LIFT_TIME is the seconds the move takes either way.
	 */
	private static final float LIFT = 0.5f;
	private static final float LIFT_TIME = 0.1f;
	private static final float KNIFE_SKEW = 20; // degrees the tip is turned off the board's cross axis
	private static final float KNIFE_BACK = 2; // px the knife is pulled back along its tip direction
	/**
	 * Height a flying stack lands at, and the y of the pour's target point.
	 */
	private static final float LAND_Y = 2.5f;
	private static final float FLY_SIZE = 5f;
	private static final float FLY_TIME = 0.3f;
	/**
	 * Seconds a fresh part takes to fall from 1.2 up and grow from 0.85 to full size in
	 * showContents.
	 */
	private static final float POP = 0.16f;
	/**
	 * Pause after each laid step, and after a take or back animation, before the board counts as
	 * idle.
	 */
	private static final float GAP = 0.06f;
	private static final float POUR_SIZE = 5f;
	private static final float POUR_HEIGHT = 4f;
	/**
	 * Seconds of the press-down when a dish is shaped by hand; the reshow waits twice this.
	 */
	private static final float PRESS = 0.12f;
	private static final float ROLL_TIME = 0.55f;
	/**
	 * Half the dough sheet's depth. Its far edge at plus or minus this on local z is the pivot the
	 * parts shrink toward while rolling.
	 */
	private static final float SHEET_HALF = 5f;
	private static final float SHEET_Y = 1f;
	/**
	 * ROLL_MIDDLE is the roll's height and anchor, ROLL_START is how far off centre it begins, and
	 * ROLL_TURNS is the degrees about x it unwinds on its way in.
	 */
	private static final float ROLL_MIDDLE = 3f;
	private static final float ROLL_START = 3.5f;
	private static final float ROLL_TURNS = 330f;
	private static final float HOVER = 2.4f;       // px above the dish top where the knife rests between cuts
	private static final float SNAP = 1.4f;        // px — close enough to a cut becomes that cut
	private static final float CHOP = 0.16f;       // seconds the blade takes to land and come back
	private static final float CHOP_DEPTH = 2.8f;  // px the blade dips on a chop
	private static final float MARK_WIDTH = 0.16f; // px — half-width of a cut line
	private static final float DASH = 0.6f;        // px of each dash of a cut line
	private static final float DASH_GAP = 0.45f;
	private static final int MARK_COLOR = 0xA0FFFFFF;  // where the next chop lands
	private static final int SCORE_COLOR = 0xC0281C12; // a cut already made
	private static final int SHADE_COLOR = 0x8C1A120C; // the shadow under the next mark
	private static final ResourceLocation WHITE =
			ResourceLocation.withDefaultNamespace("block/white_concrete"); // texture the mark lines are drawn with

	/** Default bounds of the dish in px: left, right, bottom, top, near, far. */
	private static final float[] ROLL_BOX = {2, 14, 1, 5, 6, 10};

	/** Quad groups to measure: the unculled quads, then each face. */
	private static final Direction[] SIDES = {null, Direction.DOWN, Direction.UP,
			Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
	/**
	 * Size handed to show() for cut pieces, smaller than the FLY_SIZE used for flying stacks.
	 */
	private static final float PIECE_SIZE = 3.4f;
	private static final float AWAY = 0.35f;

	/**
	 * A deferred action: frame() runs it once the clock reaches at, an absolute time on this
	 * behaviour's clock.
	 */
	private record Step(float at, Runnable run) {}

	/**
	 * The recipe book painted on book_open. Its picked dish steers wanted(), and the open, close,
	 * frame, click and scroll hooks below forward to it.
	 */
	private final CuisineBook pages = new CuisineBook(this);
	private final RecipeBook book = new RecipeBook(pages);
	/**
	 * Pending deferred actions, in no particular order; frame() collects every due one on each
	 * frame.
	 */
	private final List<Step> steps = new ArrayList<>();
	/** What the parts show. */
	private List<ItemStack> shown = List.of();
	/** The model ids on the board, parallel to the part nodes — the preview subtracts them to get what's new. */
	private final List<ResourceLocation> shownModels = new ArrayList<>();
	/**
	 * Models the carried stack would add, already minus those on the board; they fill the
	 * preview_N nodes in order.
	 */
	private List<ResourceLocation> previewModels = List.of();
	/**
	 * Key the preview was last built for (item, shown count, hash of shownModels), or null.
	 * showContents sets it to null so the next tick rebuilds the preview.
	 */
	private Object previewFor;
	/**
	 * Whether the parts are meant to be raised. showContents resets it because it puts every part
	 * back at rest.
	 */
	private boolean lifted;
	/**
	 * The motion that currently owns hand_0, or null. frame() drops it once its own frame call
	 * returns false, and pour() stops the old one before replacing it.
	 */
	private KitchenMotions.Motion hand;
	/** Seconds of frame time counted by this behaviour — not the world clock. */
	private float clock;
	/**
	 * Clock time until which queued animations run. New animations start after it (see start()),
	 * and the hover, knife and marks code wait for it.
	 */
	private float busyUntil;
	/**
	 * Index of the lift_N node refused() used last; it cycles through 0..GHOSTS-1.
	 */
	private int ghost;
	/** A cutting animation is playing. */
	private boolean cutting;
	/** Left, right, bottom, top, near, far — the dish, measured off its models each time they change. */
	private float[] box = ROLL_BOX.clone();
	/**
	 * The model list the box was last measured from. It is also hashed into the marks key, so a
	 * remeasured box redraws the marks.
	 */
	private Object measuredFor;
	private int drawnMarks; // what the marks were last drawn from — redraw on change, nothing else
	/** The knife drawn above the board — empty when none is shown. */
	private ItemStack knife = ItemStack.EMPTY;
	/** The knife comes from an inventory slot rather than the carried stack. */
	private boolean offered;
	/** The mark the blade is aimed at, or -1. */
	private int overMark = -1;
	/** Seconds into a chop — NaN when nothing is moving. */
	private float chopAge = Float.NaN;
	/** The last cut asked for, and when — the same cut is not asked again within a second. */
	private int askedMark = -1;
	/**
	 * Clock time of the last cut request, used with askedMark to hold back a repeat within one
	 * second.
	 */
	private float askedAt;
	/**
	 * The knife lookup, cached: recomputed only when the game tick, the finished dish or the carried stack
	 * changes, since this runs every frame.
	 */
	private long knifeTick = Long.MIN_VALUE;
	/**
	 * Copies of the finished dish and the carried stack the cached lookup was made for, compared
	 * with ItemStack.matches.
	 */
	private ItemStack knifeFor = ItemStack.EMPTY;
	private ItemStack knifeCarried = ItemStack.EMPTY;
	/**
	 * Whether the carried stack cuts this board, as of the last lookup.
	 */
	private boolean carriedCuts;
	/**
	 * Inventory slot of the knife offered with an empty cursor, or -1 when none is offered or the
	 * cursor holds something.
	 */
	private int knifeSlot = -1;
	/** The dish the marks were planned from, and the marks it came to — {@code Cutting.plan} runs once per dish
	 *  rather than once per frame. */
	private ItemStack plannedFor = ItemStack.EMPTY;
	/**
	 * Mark count from the last Cutting.plan, valid while plannedFor matches the finished dish.
	 */
	private int plannedMarks;
	/** Which stacks the inventory menu is already filtered against — the answer doesn't change while the stacks don't. */
	private final UsableCache usable = new UsableCache();
	/** The board's stacks as the filter cache was built for them; the cache is cleared when they change. */
	private List<ItemStack> usableOn = List.of();
	/** The board's stacks when a put was sent — null when no put is pending. */
	private List<ItemStack> putFrom;
	/**
	 * Clock time the pending put was sent; putAway drops the put two seconds after it.
	 */
	private float putAt;

	/**
	 * The view is not kept: every hook receives it again.
	 */
	public CuisineBehavior(StationView view) {}

	/**
	 * Looks up the block entity at the station's position through KitchenCuisine.of; every caller
	 * treats a null result as no board.
	 */
	static KitchenCuisine board(StationView view) {
		return KitchenCuisine.of(view.level().getBlockEntity(view.pos()));
	}

	/** The stacks shown on the board right now. */
	List<ItemStack> shown() {
		// Returns the live field rather than a copy. showContents replaces it with fresh copies
		// instead of editing it in place.
		return shown;
	}

	@Override
	public void onSceneReady(StationView view) {
		// A new scene drops every queued step and all animation state, so nothing left over from
		// an earlier scene fires on the new nodes.
		steps.clear();
		busyUntil = 0;
		shownModels.clear();
		previewModels = List.of();
		previewFor = null;
		cutting = false;
		// The running hand motion is stopped before it is forgotten, so it does not keep driving
		// hand_0.
		if (hand != null) {
			hand.stop();
			hand = null;
		}
		// Paints the book on the book_open node, if the scene has one.
		view.node("book_open").ifPresent(node -> node.setPainter(book));
		var board = board(view);
		// The current contents are shown without a pop, since they were already on the board.
		showContents(view, board == null ? List.of() : board.handson$contents(), false);
	}

	@Override
	public void onOpen(StationView view) {
		// The book is told of the open before the board check, so it opens even when no board is
		// found.
		book.opened(view);
		var board = board(view);
		if (board == null) {
			return;
		}
		// The filter cache starts empty for the current contents; tick() clears it again whenever
		// they change.
		usable.clear();
		usableOn = board.handson$contents();
		// A stack passes the inventory filter when the board takes at least one of it, the station
		// counts it as a step, or it is a cutting tool. usable memoizes the answer per stack.
		view.setInventoryFilter(stack -> usable.test(stack,
				it -> board.handson$takes(it) > 0 || CuisineBoardStation.isStep(board, it)
						// cutting tools are usable too: they act on what's on the board
						|| Cutting.isTool(view.level(), it)));
		// Opening by use with an empty cursor puts the held main-hand stack on the board, if the board takes it.
		var player = Minecraft.getInstance().player;
		// Only on an open by use with an empty cursor: the selected hotbar index is sent as from,
		// and only when the board takes the held stack.
		if (player != null && view.openedByUse() && player.inventoryMenu.getCarried().isEmpty()) {
			ItemStack held = player.getMainHandItem();
			var how = new CompoundTag();
			how.putInt("from", player.getInventory().selected);
			if (board.handson$takes(held) > 0) {
				view.sendAction("put", how);
			}
		}
	}

	@Override
	public void onClose(StationView view) {
		book.shut(view);
	}

	@Override
	public void tick(StationView view) {
		var board = board(view);
		if (board == null) {
			return;
		}
		// The pending put is settled first, against the contents as they stand this tick.
		putAway(view, board);
		// The filter's answers depend on what the board holds: drop them when that changes.
		List<ItemStack> on = board.handson$contents();
		if (!sameStacks(on, usableOn)) {
			usableOn = on;
			usable.clear();
		}
		// Resync only when idle: no animation running, no queued steps and no cut. Otherwise the
		// animations themselves bring the parts up to date.
		if (clock >= busyUntil && steps.isEmpty() && !cutting && !sameStacks(board.handson$contents(), shown)) {
			// Nothing is animating, yet the parts disagree with the board: resync them.
			showContents(view, board.handson$contents(), true);
		}
		// Order matters: measure() updates box and measuredFor before marks() reads them, and
		// preview() runs last, after the parts may have been reshown.
		measure();
		marks(view, board);
		preview(view, board);
		// Hide refused ghosts that have stopped moving.
		for (int i = 0; i < GHOSTS; i++) {
			final int k = i;
			view.node("lift_" + k).filter(node -> node.isVisible() && !node.isMoving()).ifPresent(node -> node.setVisible(false));
		}
	}

	@Override
	public void frame(StationView view, float dt) {
		// The clock only grows with frame time, so every Step time and busyUntil is measured on
		// it.
		clock += dt;
		// Run every step that is due, not only those due exactly now.
		if (!steps.isEmpty()) {
			// Due steps are removed before any of them runs. A step that queues another through
			// after() adds it to a later pass, even when the new step is already due.
			var due = steps.stream().filter(step -> step.at() <= clock).toList();
			steps.removeAll(due);
			due.forEach(step -> step.run().run());
		}
		// The hand motion is advanced by frame time; a false return means it has finished.
		if (hand != null && !hand.frame(view, dt)) {
			hand = null;
		}
		// The knife follows the cursor, so it is placed every frame.
		var board = board(view);
		if (board != null) {
			knife(view, board, dt);
		}
		book.frame(view, dt);
	}

	/** After a put, once the board's stacks change, the carried stack goes back to the inventory unless the
	 *  board still wants it. A put that gets no answer within two seconds is dropped. */
	private void putAway(StationView view, KitchenCuisine board) {
		// Nothing to do unless a put was sent and not yet settled.
		if (putFrom == null) {
			return;
		}
		var on = board.handson$contents();
		// Example: a put sent at clock 10.0 with no change by 12.01 is dropped, and the carried
		// stack is left where it is.
		if (clock - putAt > 2f) { // no answer in time
			putFrom = null;
			return;
		}
		// Identical contents mean the server has not answered yet; try again next tick.
		if (sameStacks(on, putFrom)) {
			return; // the board hasn't changed yet
		}
		putFrom = null;
		var player = Minecraft.getInstance().player;
		ItemStack carried = player == null ? ItemStack.EMPTY : player.inventoryMenu.getCarried();
		// The carried stack stays in the cursor only while the board still wants it, so the same
		// ingredient can be laid again without picking it up.
		if (!carried.isEmpty() && !wanted(view, board, on, carried)) {
			view.putAwayCarried();
		}
	}

	/** Would the board take this stack as the one it wants next? */
	private boolean wanted(StationView view, KitchenCuisine board, List<ItemStack> on, ItemStack stack) {
		// A stack the board takes none of is never wanted.
		if (board.handson$takes(stack) <= 0) {
			return false;
		}
		// The dish picked in the book; a negative done count means it cannot be reached from these
		// stacks.
		KitchenCuisine.Dish dish = CuisineBook.dish(view, book.pickedKey());
		if (dish == null || CuisineLogic.done(dish, on) < 0) {
			return true; // no reachable dish picked: anything the board takes is meant for it
		}
		// With a reachable dish picked, the stack must keep it reachable.
		List<ItemStack> next = new ArrayList<>(on);
		// One item is added because a single item is what gets laid, and the dish must still be
		// reachable afterwards.
		next.add(stack.copyWithCount(1));
		return CuisineLogic.done(dish, next) >= 0;
	}

	/** Run {@code run} {@code seconds} from now. */
	private void after(float seconds, Runnable run) {
		// The step stores an absolute time: with clock 4.0 and seconds 0.3 it runs on the first
		// frame at or after 4.3.
		steps.add(new Step(clock + seconds, run));
	}

	/** How long a new animation has to wait out the running ones. */
	private float start() {
		// Example: busyUntil 3.2 and clock 3.0 give 0.2. An idle board gives 0, so the new
		// animation starts at once.
		return Math.max(0, busyUntil - clock);
	}

	/** Shows {@code contents} on the part nodes; with {@code pop}, newly appearing models pop in. */
	private void showContents(StationView view, List<ItemStack> contents, boolean pop) {
		var board = board(view);
		// Fall back to the board's own models when it can't model these contents.
		var models = board == null ? null : board.handson$modelsOf(contents);
		if (models == null) {
			models = board == null ? List.of() : board.handson$models();
		}
		// The stacks are copied so that later changes to the given list don't move the parts.
		shown = copy(contents);
		float turn = turn(view);
		// Only models that weren't shown before pop in.
		var before = new HashSet<>(shownModels);
		for (int k = 0; k < PARTS; k++) {
			final int i = k;
			// Nodes past the model list get null and are hidden.
			ResourceLocation model = i < models.size() ? models.get(i) : null;
			boolean fresh = model != null && !before.contains(model);
			view.node("part_" + i).ifPresent(node -> {
				node.setVisible(model != null);
				if (model == null) {
					return;
				}
				node.setVisual(Visual.ofModel(model));
				node.rotateTo(0, turn, 0, 0);
				node.setTint(-1);
				// A fresh model starts 1.2 up at 0.85 scale and eases to rest at full size over
				// POP seconds; every other part snaps to rest at once.
				if (pop && fresh) {
					node.moveTo(REST.x, 1.2f, REST.z, 0);
					node.scaleTo(0.85f, 0);
					node.moveTo(REST.x, REST.y, REST.z, POP);
					node.scaleTo(1, POP);
				} else {
					node.moveTo(REST.x, REST.y, REST.z, 0);
					node.scaleTo(1, 0);
				}
			});
		}
		shownModels.clear();
		// Kept to PARTS entries, so index i still matches node part_i.
		shownModels.addAll(models.subList(0, Math.min(models.size(), PARTS)));
		// Clearing the key forces preview() to rebuild against the new parts.
		previewFor = null;
		// The parts were just put back at rest.
		lifted = false;
	}

	/** While the cursor holds something the board takes, shows the models it would add as translucent ghosts. */
	private void preview(StationView view, KitchenCuisine board) {
		var player = Minecraft.getInstance().player;
		// Hovering only counts when focused and idle, with the cursor over the surface or mouth
		// node.
		boolean over = view.isFocused() && player != null && clock >= busyUntil && !cutting
				&& (hovered(view, "surface") || hovered(view, "mouth"));
		ItemStack carried = player == null ? ItemStack.EMPTY : player.inventoryMenu.getCarried();
		// An empty cursor over a dish shaped by hand lifts it.
		lift(view, over && carried.isEmpty() && board.handson$byHand() && overDish(view).isPresent());
		List<ItemStack> next = null;
		// A preview is built only when the carried stack is something the board takes; it is the
		// shown stacks plus one item of it.
		if (over && !carried.isEmpty() && board.handson$takes(carried) > 0) {
			next = new ArrayList<>(shown);
			next.add(carried.copyWithCount(1));
		}
		// Keyed by item, not the full stack, so two stacks of one item with different data share a
		// preview. The hash of shownModels makes any change on the board rebuild it.
		Object key = next == null ? null : List.of(carried.getItem(), shown.size(), shownModels.hashCode());
		if (Objects.equals(key, previewFor)) {
			return;
		}
		previewFor = key;
		var models = next == null ? null : board.handson$modelsOf(next);
		// A null from modelsOf leaves no preview. Otherwise only models not already on the board
		// are ghosted.
		previewModels = models == null ? List.of()
				: models.stream().filter(model -> !shownModels.contains(model)).toList(); // only what isn't shown yet
		float turn = turn(view);
		// Preview nodes past the list are hidden, so an empty list clears every ghost.
		for (int k = 0; k < PARTS; k++) {
			final int i = k;
			ResourceLocation model = i < previewModels.size() ? previewModels.get(i) : null;
			view.node("preview_" + i).ifPresent(node -> {
				node.setVisible(model != null);
				if (model != null) {
					node.setVisual(Visual.ofModel(model).asTranslucent());
					node.setTint(PREVIEW);
					node.rotateTo(0, turn, 0, 0);
					node.moveTo(REST.x, REST.y + 0.02f, REST.z, 0); // a hair above the parts
				}
			});
		}
	}

	/** Raises or lowers every visible part. */
	private void lift(StationView view, boolean up) {
		// Repeated calls with the same state are ignored, so lift() can run every tick.
		if (up == lifted) {
			return;
		}
		lifted = up;
		// Lowering while an animation runs only records the flag, because that animation places
		// the parts itself.
		if (!up && clock < busyUntil) {
			return; // a running animation places the parts itself
		}
		// Visible parts move up by LIFT, or back to rest, over LIFT_TIME.
		visibleParts(view)
				.forEach(part -> part.moveTo(REST.x, REST.y + (up ? LIFT : 0), REST.z, LIFT_TIME));
	}

	/** Whether the named node is hovered. */
	private static boolean hovered(StationView view, String node) {
		// A missing node counts as not hovered.
		return view.node(node).map(NodeView::isHovered).orElse(false);
	}

	/**
	 * The knife above the board: the carried knife, or, with an empty cursor, one offered from the inventory.
	 * Near the next mark it snaps to it; a chop dips the blade for a beat.
	 */
	private void knife(StationView view, KitchenCuisine board, float dt) {
		var player = Minecraft.getInstance().player;
		ItemStack finished = board.handson$finished();
		// A knife is looked for only when focused, idle, and with a finished dish on the board.
		boolean ready = view.isFocused() && player != null && !finished.isEmpty()
				&& !cutting && clock >= busyUntil;
		ItemStack carried = player == null ? ItemStack.EMPTY : player.inventoryMenu.getCarried();
		// chopAge is NaN at rest, so a number here means a dip is in progress.
		boolean striking = !Float.isNaN(chopAge);
		// A blade mid-chop keeps the knife it started with.
		if (!striking) {
			// The knife is chosen afresh every frame unless a chop is running.
			knife = ItemStack.EMPTY;
			offered = false;
			if (ready) {
				// The lookup asks the recipes, so it is only redone when something it depends on changed.
				long tick = view.level().getGameTime();
				if (tick != knifeTick || !ItemStack.matches(finished, knifeFor) || !ItemStack.matches(carried, knifeCarried)) {
					knifeTick = tick;
					knifeFor = finished.copy();
					knifeCarried = carried.copy();
					// The carried stack is asked about only when the cursor holds something.
					carriedCuts = !carried.isEmpty() && CuisineBoardStation.cuts(view.level(), board, carried);
					// With an empty cursor, the inventory is searched for a tool for this dish;
					// with a carried stack, no slot is offered.
					knifeSlot = carried.isEmpty()
							? Cutting.toolSlot(view.level(), finished, player.getInventory()) : -1;
				}
				// A carried knife wins. A carried stack that doesn't cut leaves no knife, and an
				// empty cursor falls back to the offered slot.
				if (carriedCuts) {
					knife = carried;
				} else if (carried.isEmpty()) {
					// The slot is read every frame, so a change to that slot's stack shows at
					// once.
					knife = knifeSlot >= 0 ? player.getInventory().getItem(knifeSlot) : ItemStack.EMPTY;
					offered = !knife.isEmpty();
				}
			}
		}
		Optional<Vector3f> over = knife.isEmpty() ? Optional.empty() : overDish(view);
		// A carried knife is drawn only over the dish, while an offered knife is drawn wherever
		// the cursor is.
		boolean drawn = !knife.isEmpty() && (over.isPresent() || offered);
		// While the drawn knife shows a carried knife, the cursor's own stack is hidden so it is
		// not shown twice.
		view.setCarriedHidden(drawn && !offered); // the drawn knife stands in for the carried one
		Optional<NodeView> node = view.node("knife");
		node.ifPresent(it -> it.setVisible(drawn));
		// Without a drawn knife or a knife node, nothing is aimed at.
		if (!drawn || node.isEmpty()) {
			overMark = -1;
			return;
		}
		showKnife(view, node.get(), knife);
		node.get().setTint(offered && !striking ? OFFERED : -1);
		// nextMark is -1 once every planned mark is cut, and then the blade rests over the dish's
		// middle.
		int next = nextMark(view, finished); // what it would cut, if it chopped
		float markX = next >= 0 ? markX(view, finished, next) : (box[0] + box[1]) / 2f;
		// The cursor's x is clamped to the dish. An offered knife with the cursor off the dish
		// sits over the next mark instead.
		float x = over.map(point -> Mth.clamp(point.x, box[0], box[1])).orElse(markX);
		if (!striking) {
			// The snap target is fixed at the start of a chop and kept through the dip. Example:
			// markX 8 and cursor 9.2 are 1.2 apart, under SNAP, so the mark is taken.
			overMark = next >= 0 && Math.abs(x - markX) < SNAP ? next : -1;
		}
		// Close enough to the next mark snaps the blade onto it.
		if (overMark >= 0) {
			x = markX;
		}
		// The blade rests HOVER px above the dish's top.
		float y = box[3] + HOVER;
		if (striking) {
			chopAge += dt;
			// t runs from 0 to 1 over CHOP seconds: the first half drives the dip with out(2t),
			// and the second half lifts it back with 1 - smooth(2t - 1).
			float t = chopAge / CHOP;
			float dip = t < 0.5f ? KitchenMotions.out(t * 2) : 1 - KitchenMotions.smooth(t * 2 - 1);
			y -= CHOP_DEPTH * dip;
			// The chop ends once CHOP seconds have passed, freeing the knife choice and the snap
			// again.
			if (chopAge >= CHOP) {
				chopAge = Float.NaN;
			}
		}
		// The computed spot is turned into scene space and set on knife_turn, which carries the
		// knife node.
		Vector3f at = knifeAt(turn(view), x, y);
		view.node("knife_turn").ifPresent(table -> table.moveTo(at.x, at.y, at.z, 0));
	}

	/** Where the cursor meets the dish's top plane, if it is over the dish (with some slack). */
	private Optional<Vector3f> overDish(StationView view) {
		// The hit point on the plane at the dish's top counts when it is within 1 px of the box on
		// x and 2 px on z. Example: box 2..14 accepts x in (1, 15).
		return view.cursorOn(box[3]).filter(point -> point.x > box[0] - 1 && point.x < box[1] + 1
				&& point.z > box[4] - 2 && point.z < box[5] + 2);
	}

	/** How many cut marks the finished dish gets, planned once per dish. */
	private int markCount(StationView view, ItemStack finished) {
		// No finished dish, no marks; the cached plan is left as it was.
		if (finished.isEmpty()) {
			return 0;
		}
		// Cutting.plan runs only when the finished dish differs from the one last planned.
		if (!ItemStack.matches(finished, plannedFor)) {
			plannedFor = finished.copy();
			plannedMarks = Cutting.plan(view.level(), finished).marks();
		}
		return plannedMarks;
	}

	/** The next mark to cut, or -1 when no knife is drawn or every mark is cut. */
	private int nextMark(StationView view, ItemStack finished) {
		if (knife.isEmpty()) {
			return -1;
		}
		int count = markCount(view, finished);
		// The count of cuts made comes from the station's synced state; a missing key reads as 0.
		int cuts = view.state().data().getInt("cuts");
		return cuts < count ? cuts : -1;
	}

	private float markX(StationView view, ItemStack finished, int k) {
		// The marks split the dish into count + 1 equal pieces. Example: box 2..14 with 3 marks
		// puts them at 5, 8 and 11.
		return box[0] + (box[1] - box[0]) * (k + 1) / (markCount(view, finished) + 1f);
	}

	/** Draws the cuts already made and, while a knife is drawn, the next mark and its shadow — redrawn only
	 *  when what they are drawn from changes. */
	private void marks(StationView view, KitchenCuisine board) {
		ItemStack finished = board.handson$finished();
		// Marks are drawn only for a finished dish and only while idle; otherwise every count is 0
		// and the nodes hide.
		boolean drawn = !finished.isEmpty() && !cutting && clock >= busyUntil;
		int count = drawn ? markCount(view, finished) : 0;
		// The cuts count is capped at the planned count, so a larger server value can't draw extra
		// lines.
		int cuts = drawn ? Math.min(view.state().data().getInt("cuts"), count) : 0;
		int next = drawn && !knife.isEmpty() && cuts < count ? cuts : -1;
		// Hash of everything the lines depend on; the mesh is rebuilt only when it changes.
		int key = Objects.hash(count, cuts, next, measuredFor, drawn);
		if (key == drawnMarks) {
			return;
		}
		drawnMarks = key;
		view.node("scored").ifPresent(node -> {
			node.setVisible(cuts > 0);
			if (cuts > 0) {
				MeshShape.Builder shape = MeshShape.builder();
				for (int k = 0; k < cuts; k++) {
					// With the dash set to the dish's full depth and a gap of 0, each made cut is
					// one solid quad.
					line(shape, markX(view, finished, k), box[5] - box[4], 0, MARK_WIDTH, 0.03f);
				}
				node.setShape(shape.build(), WHITE, false);
				node.setTint(SCORE_COLOR);
			}
		});
		for (String id : new String[] {"marks_shade", "marks"}) {
			boolean shade = id.equals("marks_shade");
			view.node(id).ifPresent(node -> {
				node.setVisible(next >= 0);
				if (next >= 0) {
					MeshShape.Builder shape = MeshShape.builder();
					// The shade line is wider, sits lower and is made of longer dashes than the
					// mark it lies under.
					line(shape, markX(view, finished, next), shade ? 0.8f : DASH, shade ? 0.24999999f : DASH_GAP,
							shade ? 0.352f : MARK_WIDTH, shade ? 0.02f : 0.04f);
					node.setShape(shape.build(), WHITE, !shade);
					node.setTint(shade ? SHADE_COLOR : MARK_COLOR);
				}
			});
		}
	}

	/** A dashed cut line across the top at local {@code x} — dash long filled, gap empty. */
	private void line(MeshShape.Builder shape, float x, float dash, float gap, float width, float lift) {
		// The line floats a hair above the dish's top. Subtracting 8 moves px coordinates to the
		// node's centre; for example, x 11 with width 0.16 spans 2.84..3.16.
		float y = box[3] + lift;
		float west = x - 8 - width, east = x - 8 + width;
		// Dashes start at the near edge and repeat every dash + gap; the last one is clipped at
		// the far edge, and the 0.01 slack skips a near-zero sliver.
		for (float z = box[4]; z < box[5] - 0.01f; z += dash + gap) {
			float from = z - 8, to = Math.min(box[5], z + dash) - 8;
			// Four corners of one flat quad per dash.
			shape.corner(east, y, from, 0, 1, 0, 1, 0).corner(west, y, from, 0, 0, 0, 1, 0)
					.corner(west, y, to, 1, 0, 0, 1, 0).corner(east, y, to, 1, 1, 0, 1, 0);
		}
	}

	/** Measures the bounds of the shown models in px; without anything to measure the box falls back to
	 *  {@link #ROLL_BOX}. */
	private void measure() {
		// An unchanged model list keeps the old box. An immutable copy is stored so later edits to
		// shownModels can't alter it.
		var models = List.copyOf(shownModels);
		if (models.equals(measuredFor)) {
			return;
		}
		measuredFor = models;
		// Min and max start at their extremes, so the first vertex sets both.
		float[] found = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE,
				Float.MAX_VALUE, -Float.MAX_VALUE};
		// A fixed seed makes the quads fetched for measuring the same on every call.
		var random = RandomSource.create(42);
		for (var id : models) {
			var model = ClientPlatform.INSTANCE.model(id);
			if (model == null) {
				continue;
			}
			// SIDES begins with null, the unculled quads, and then covers each face.
			for (var side : SIDES) {
				for (var quad : model.getQuads(null, side, random)) {
					int[] data = quad.getVertices();
					// Each quad has four vertices packed evenly in its int array.
					int stride = data.length / 4; // ints per vertex; x, y, z come first
					for (int corner = 0; corner < 4; corner++) {
						for (int axis = 0; axis < 3; axis++) {
							// Vertex positions are stored as float bits in block units, so
							// multiplying by 16 gives px.
							float value = Float.intBitsToFloat(data[corner * stride + axis]) * 16;
							found[axis * 2] = Math.min(found[axis * 2], value);
							found[axis * 2 + 1] = Math.max(found[axis * 2 + 1], value);
						}
					}
				}
			}
		}
		// If no vertex was found, min stays above max and the default box is used.
		box = found[0] < found[1] ? found : ROLL_BOX.clone();
	}

	// Gives the knife node the knife's item and turns the shared `knife_turn` node to the knife's yaw.
	private static void showKnife(StationView view, NodeView node, ItemStack knife) {
		// The visual is set again only when the item differs (or there is no item visual yet), so
		// the node is not rebuilt every frame.
		if (node.visual().flatMap(Visual::item).map(item -> item != knife.getItem()).orElse(true)) {
			node.setVisual(Visual.ofItem(knife.getItem()).withAnchor(new Vector3f(8, 8, 8)));
		}
		float yaw = knifeYaw(turn(view));
		view.node("knife_turn").ifPresent(turn -> turn.rotateTo(0, yaw, 0, 0));
	}

	/** The turn the parts stand at, in degrees — the board is not turned. */
	static float turn(StationView view) {
		// Always 0, so every rotation that takes the turn leaves the dish's axes unturned.
		return 0;
	}

	// A local offset turned into scene space about the y axis.
	private static Vector3f toScene(float turn, float x, float y, float z) {
		// Rotates a local offset about y by turn degrees.
		return new Vector3f(x, y, z).rotateY(turn * Mth.DEG_TO_RAD);
	}

	/**
	 * The board's long axis in scene space; with a turn of 0 it is +x.
	 */
	private static Vector3f along(float turn) {
		return toScene(turn, 1, 0, 0);
	}

	/** The direction the knife's tip points: across the board's long axis, flipped to a fixed side, and turned
	 *  by {@link #KNIFE_SKEW} degrees. */
	private static Vector3f knifeTip(float turn) {
		var d = along(turn);
		// perpendicular to the long axis in the horizontal plane
		var tip = new Vector3f(-d.z, 0, d.x);
		// The tip is flipped to point toward +z, or toward +x when z is nearly 0, so it always
		// sits on the same side whatever the turn.
		if (Math.abs(tip.z) > 0.001f ? tip.z < 0 : tip.x < 0) {
			tip.negate();
		}
		// Then turned about y by a fixed angle.
		return tip.rotateY(0.34906584f);
	}

	/** The knife's yaw in degrees, read off its tip direction. */
	private static float knifeYaw(float turn) {
		var tip = knifeTip(turn);
		// The yaw is measured from -x toward +z.
		return (float) Math.toDegrees(Math.atan2(tip.z, -tip.x));
	}

	private static Vector3f knifeAt(float turn, float spot, float y) {
		var d = along(turn);
		// pulled back along the tip so the tip, not the grip, is over the spot
		var tip = knifeTip(turn);
		// The spot is measured along the long axis from the centre (8 px). Example: with a turn of
		// 0 and spot 8, the only offset is the KNIFE_BACK pullback against the tip.
		return new Vector3f(d.x * (spot - 8) - tip.x * KNIFE_BACK, y - KNIFE_BASE,
				d.z * (spot - 8) - tip.z * KNIFE_BACK);
	}

	@Override
	public void onEvent(StationView view, SceneEvent event) {
		// Only clicks are handled; every other scene event is ignored.
		if (event instanceof SceneEvent.Click click) {
			if ("book_open".equals(click.node())) {
				book.click(view, click.button());
				return;
			}
			// Right click takes the last thing back; left click shapes, chops or takes the finished dish.
			var board = board(view);
			if (board != null && ("surface".equals(click.node()) || "mouth".equals(click.node()))) {
				// Button 1 (right) always asks to take the last thing back. A left click shapes a
				// dish made by hand, otherwise chops or takes a finished dish.
				if (click.button() == 1) {
					view.sendAction("back", new CompoundTag());
				} else if (board.handson$byHand()) {
					view.sendAction("shape", new CompoundTag());
				} else if (!board.handson$finished().isEmpty()) {
					// With an offered knife, a left click chops instead of taking, but only while
					// the cursor is over the dish.
					if (offered) {
						// An offered knife only chops while the cursor is over the dish.
						if (overDish(view).isPresent()) {
							chop(view);
						}
					} else {
						view.sendAction("take", new CompoundTag());
					}
				}
			}
		}
	}

	/** Chop where the knife is: the blade dips at once, and the server is asked to cut the mark it is over.
	 *  Off a mark it only knocks on the board. */
	private void chop(StationView view) {
		// Clicks during a dip are ignored.
		if (!Float.isNaN(chopAge)) {
			return;
		}
		// The dip starts at once, even before the server answers.
		chopAge = 0;
		// Off a mark, the chop only plays a knock.
		if (overMark < 0) {
			view.playSound(SoundEvents.WOOD_HIT, "surface", 0.25f, 1.6f);
			return;
		}
		// Repeated clicks on one mark within a second send no new request, although the blade
		// still dips.
		if (overMark == askedMark && clock - askedAt < 1f) {
			return; // the same cut was just asked for
		}
		askedMark = overMark;
		askedAt = clock;
		var how = new CompoundTag();
		how.putInt("mark", overMark);
		view.sendAction("cut", how);
	}

	@Override
	public boolean onKey(StationView view, int keyCode, int scanCode, int modifiers) {
		return book.key(view, keyCode, modifiers);
	}

	@Override
	public boolean onChar(StationView view, char character, int modifiers) {
		return book.typed(view, character);
	}

	@Override
	public boolean onScroll(StationView view, String node, double amount) {
		// Scrolling only reaches the book, and only when it uses the amount.
		return "book_open".equals(node) && book.scroll(amount);
	}

	/** A click on the board with a stack in the cursor: a cutting tool chops, anything else is put on the board. */
	@Override
	public boolean onItemClick(StationView view, String node, ItemStack stack, int button, boolean shift) {
		if ("book_open".equals(node)) {
			book.click(view, button);
			return true;
		}
		var board = board(view);
		if (board == null) {
			return false;
		}
		var how = new CompoundTag();
		// A cutting tool the board doesn't take chops when over the dish. The click is consumed
		// either way, so the tool is never put on the board.
		if (board.handson$takes(stack) <= 0 && CuisineBoardStation.cuts(view.level(), board, stack)) {
			if (overDish(view).isPresent()) {
				chop(view);
			}
			return true;
		}
		// Shift puts the whole stack instead of a single item.
		how.putBoolean("all", shift);
		view.sendAction("put", how);
		// A copy of the contents when the put is sent; putAway waits for them to differ.
		putFrom = copy(board.handson$contents());
		putAt = clock;
		return true;
	}

	/** Shift-click from the inventory: a cutting tool cuts, a stack the board takes or uses as a step is put whole. */
	@Override
	public boolean onInventoryShiftClick(StationView view, int slot, ItemStack stack) {
		var board = board(view);
		if (stack.isEmpty() || board == null) {
			return false;
		}
		var how = new CompoundTag();
		how.putInt("from", slot);
		// A cutting tool in the slot sends a cut straight from that slot instead of a put.
		if (board.handson$takes(stack) <= 0 && CuisineBoardStation.cuts(view.level(), board, stack)) {
			how.putBoolean("all", true);
			view.sendAction("cut", how);
			return true;
		}
		// A stack the board takes none of and that is not a step is left for other handlers.
		if (board.handson$takes(stack) <= 0 && !CuisineBoardStation.isStep(board, stack)) {
			return false; // nothing here takes it
		}
		how.putBoolean("all", true);
		view.sendAction("put", how);
		return true;
	}

	@Override
	public void onEffect(StationView view, ResourceLocation effect, String node, CompoundTag data) {
		if (CuisineBoardStation.EFFECT_LAID.equals(effect)) {
			laid(view, data);
		} else if (CuisineBoardStation.EFFECT_TAKEN.equals(effect)) {
			taken(view, data);
		} else if (CuisineBoardStation.EFFECT_BACK.equals(effect)) {
			back(view, data);
		} else if (CuisineBoardStation.EFFECT_CHOPPED.equals(effect)) {
			// A chop plays the knife sound at a slightly random pitch and shakes the visible
			// parts.
			view.playSound(FarmersDelightContent.KNIFE_CUT, "surface", 0.8f, 0.95f + view.level().getRandom().nextFloat() * 0.15f);
			visibleParts(view).forEach(part -> part.shake(0.2f, 0.1f));
		} else if (CuisineBoardStation.EFFECT_CUT.equals(effect)) {
			cut(view, data);
		} else if (CuisineBoardStation.EFFECT_REFUSED.equals(effect)) {
			// A refusal answers the pending put, so putAway won't wait for a change that never
			// comes.
			putFrom = null; // the pending put was answered with a refusal
			refused(view, ItemStack.parseOptional(view.level().registryAccess(), data.getCompound("stack")));
		}
	}

	/**
	 * Something was laid: each step plays out in turn after the running animations, and the board is busy
	 * until the last one ends.
	 */
	private void laid(StationView view, CompoundTag data) {
		// Each entry holds the laid stack and the contents after it. The steps are chained from
		// the end of the running animations, each starting when the previous one ends plus GAP.
		var told = data.getList("steps", Tag.TAG_COMPOUND);
		float at = start();
		for (int i = 0; i < told.size(); i++) {
			var step = told.getCompound(i);
			ItemStack laid = ItemStack.parseOptional(view.level().registryAccess(), step.getCompound("stack"));
			List<ItemStack> afterIt = stacks(view, step.getList("after", Tag.TAG_COMPOUND));
			final int index = i;
			float begins = at;
			// An empty laid stack marks a step that shaped the dish by hand.
			if (laid.isEmpty()) {
				// Nothing laid: the step was shaping by hand.
				after(begins, () -> byHand(view, afterIt));
				at += handTime(afterIt) + GAP;
			} else if (KitchenLooks.isPoured(laid) && view.node("hand_0").isPresent()) {
				float poured = pourTime(view, laid);
				after(begins, () -> pour(view, laid, afterIt));
				at += poured + GAP;
			} else {
				after(begins, () -> flyIn(view, laid, afterIt, index));
				at += FLY_TIME + GAP;
			}
		}
		// Busy until the last step plus its GAP; for example, two flights starting idle give clock
		// + 0.72.
		busyUntil = clock + at;
	}

	/** The laid stack flies in from the player's side and lands on the board. */
	private void flyIn(StationView view, ItemStack laid, List<ItemStack> afterIt, int index) {
		// Without a fly node, the board just shows the new contents with a pop.
		view.node("fly_" + index % FLIERS).ifPresentOrElse(node -> {
			show(node, laid, FLY_SIZE);
			// The flight starts 8.5 px out on the player's side, 8.5 px up.
			Vector3f from = FromPlayer.offset(view, 8.5f, 0, 1);
			node.moveTo(from.x, 8.5f, from.z, 0);
			// A yaw between -30 and 29 degrees that varies with the index, so stacked flights
			// don't line up.
			node.rotateTo(0, (index * 37) % 60 - 30, 0, 0);
			node.scaleTo(0.6f, 0);
			node.setVisible(true);
			node.hopTo(0, 0.5f, 0, LAND_Y, FLY_TIME);
			node.scaleTo(1, FLY_TIME * 0.7f);
			// On landing, the flier hides and the real parts take over, the new ones popping in.
			after(FLY_TIME, () -> {
				node.setVisible(false);
				showContents(view, afterIt, true);
				view.playSound(FarmersDelightContent.BOARD_PLACE, "surface", 0.5f,
						1.1f + view.level().getRandom().nextFloat() * 0.2f);
			});
		}, () -> showContents(view, afterIt, true));
	}

	/** How long the pour takes. */
	private static float pourTime(StationView view, ItemStack laid) {
		// The pour time as KitchenMotions reports it for this stack, plus a short settle.
		return KitchenMotions.Pour.pouredBy(laid) + 0.3f;
	}

	/** The hand pours the laid stack onto the board from the player's side. */
	private void pour(StationView view, ItemStack laid, List<ItemStack> afterIt) {
		// The node can be gone by the time the step runs; then the contents just pop in.
		var node = view.node("hand_0").orElse(null);
		if (node == null) {
			showContents(view, afterIt, true);
			return;
		}
		if (hand != null) {
			hand.stop(); // only one motion has the hand at a time
		}
		// The pour starts from the player's side, 6.5 px out and 6.5 px up, in the board's px
		// space, and lands at the centre at LAND_Y.
		Vector3f from = FromPlayer.offset(view, 6.5f, 0, 1).add(8, 6.5f, 8);
		var pour = new KitchenMotions.Pour(node, "youkai_board_pour", laid, from,
				new Vector3f(8, LAND_Y, 8), () -> 2.5, null, POUR_SIZE, -1, 0);
		// The parts change when the pour starts to flow rather than when the motion ends.
		pour.onFlow(() -> showContents(view, afterIt, true));
		hand = pour;
	}

	private float handTime(List<ItemStack> afterIt) {
		return rolls(afterIt) ? 0.71000004f : 0.39999998f;
	}

	private static boolean rolls(List<ItemStack> afterIt) {
		// A hand step rolls up only when it leaves exactly one non-empty stack.
		return afterIt.size() == 1 && !afterIt.get(0).isEmpty();
	}

	/**
	 * Shaped by hand: a single result rolls up; anything else is pressed down and then shown as it now is.
	 */
	private void byHand(StationView view, List<ItemStack> afterIt) {
		var parts = visibleParts(view);
		if (rolls(afterIt)) {
			rollUp(view, parts, afterIt);
			return;
		}
		// Everything else is pressed down and flattened; the reshow follows after twice PRESS.
		parts.forEach(part -> {
			part.scaleTo(0.86f, PRESS);
			part.moveTo(REST.x, -0.3f, REST.z, PRESS);
		});
		view.playSound(SoundEvents.WOOL_STEP, "surface", 0.45f, 0.8f);
		after(PRESS * 2, () -> {
			showContents(view, afterIt, true);
			view.playSound(FarmersDelightContent.BOARD_PLACE, "surface", 0.4f, 1.2f);
		});
	}

	/** The sheet shrinks toward its far edge while the rolled model rolls in, turning as it goes. */
	private void rollUp(StationView view, List<NodeView> parts, List<ItemStack> afterIt) {
		float turn = turn(view);
		var board = board(view);
		var rolled = board == null ? null : board.handson$modelsOf(afterIt);
		var roll = view.node("roll");
		if (rolled == null || rolled.isEmpty() || roll.isEmpty()) {
			showContents(view, afterIt, true); // nothing to roll with
			return;
		}
		// The parts shrink toward the sheet's far edge.
		Vector3f near = new Vector3f(0, 0, -1).rotateY(-turn * Mth.DEG_TO_RAD);
		float side = Math.abs(near.z) > 0.5f ? Math.signum(near.z) : -1;
		float far = -side * SHEET_HALF; // the sheet's far edge — where the roll starts
		Vector3f pivot = toScene(turn, 0, SHEET_Y, far);
		for (var part : parts) {
			var model = part.visual().flatMap(Visual::model);
			if (model.isEmpty()) {
				continue;
			}
			// Each part is re-anchored on the far edge, so scaling down shrinks it toward that
			// edge.
			part.setVisual(Visual.ofModel(model.get()).withAnchor(new Vector3f(8, SHEET_Y, 8 + far)));
			part.moveTo(pivot.x, pivot.y, pivot.z, 0);
			part.scaleTo(0.2f, ROLL_TIME);
		}
		// The roll travels to the middle, turning as it goes.
		var node = roll.get();
		node.setVisual(Visual.ofModel(rolled.get(0)).withAnchor(new Vector3f(8, ROLL_MIDDLE, 8)));
		Vector3f from = toScene(turn, 0, ROLL_MIDDLE, side * ROLL_START);
		Vector3f to = toScene(turn, 0, ROLL_MIDDLE, 0);
		node.moveTo(from.x, from.y, from.z, 0);
		// The roll starts turned ROLL_TURNS about x and unwinds to level while it moves to the
		// middle and grows.
		node.rotateTo(side * ROLL_TURNS, turn, 0, 0);
		node.scaleTo(0.55f, 0);
		node.setVisible(true);
		node.moveTo(to.x, to.y, to.z, ROLL_TIME);
		node.rotateTo(0, turn, 0, ROLL_TIME);
		node.scaleTo(1, ROLL_TIME);
		view.playSound(SoundEvents.WOOL_STEP, "surface", 0.4f, 1.0f);
		after(0.2475f, () -> view.playSound(SoundEvents.WOOL_STEP, "surface", 0.35f, 1.15f));
		after(ROLL_TIME, () -> {
			node.setVisible(false);
			// The roll already showed the result, so it appears without a pop.
			showContents(view, afterIt, false);
			view.playSound(FarmersDelightContent.BOARD_PLACE, "surface", 0.5f, 0.9f);
		});
	}

	/**
	 * Parts found visible at the moment of the call, in node order.
	 */
	private List<NodeView> visibleParts(StationView view) {
		List<NodeView> parts = new ArrayList<>();
		for (int k = 0; k < PARTS; k++) {
			int i = k;
			view.node("part_" + i).filter(NodeView::isVisible).ifPresent(parts::add);
		}
		return parts;
	}

	/**
	 * Something was taken: the parts fly off toward the player and shrink, then the board shows what is left.
	 */
	private void taken(StationView view, CompoundTag data) {
		float at = start();
		// With an after list, the remaining stacks pop back in. Without one, the board is shown
		// empty and nothing pops.
		boolean batch = data.contains("after");
		List<ItemStack> afterIt = batch ? stacks(view, data.getList("after", Tag.TAG_COMPOUND)) : List.of();
		after(at, () -> {
			leave(view, visibleParts(view));
			view.playSound(SoundEvents.ITEM_PICKUP, "surface", 0.35f, 1.4f);
			// The reshow waits for the 0.35 s hop of the leaving parts.
			after(0.35f, () -> showContents(view, afterIt, batch));
		});
		// Busy until the start, the hop and a GAP have passed.
		busyUntil = clock + at + 0.35f + GAP;
	}

	/**
	 * Something was taken back: when the remaining models are a subset of the shown ones, only the
	 * parts that lost their model fly off. Otherwise the board is reshown and the returned stack
	 * flies out alone.
	 */
	private void back(StationView view, CompoundTag data) {
		float at = start();
		List<ItemStack> afterIt = stacks(view, data.getList("after", Tag.TAG_COMPOUND));
		var off = ItemStack.parseOptional(view.level().registryAccess(), data.getCompound("stack"));
		after(at, () -> {
			var board = board(view);
			var left = board == null ? null : board.handson$modelsOf(afterIt);
			view.playSound(SoundEvents.ITEM_PICKUP, "surface", 0.3f, 1.5f);
			if (left != null && shownModels.containsAll(left)) {
				// Only the parts whose models are gone fly off.
				List<NodeView> going = new ArrayList<>();
				// Indexes into shownModels match the part_N nodes, which lets each missing model
				// be mapped to its node.
				for (int i = 0; i < shownModels.size(); i++) {
					if (!left.contains(shownModels.get(i))) {
						int k = i;
						view.node("part_" + k).ifPresent(going::add);
					}
				}
				leave(view, going);
				after(0.35f, () -> showContents(view, afterIt, false));
			} else {
				// Otherwise the board is reshown and the returned stack flies back.
				showContents(view, afterIt, false);
				goesBack(view, off);
			}
		});
		busyUntil = clock + at + 0.35f + GAP;
	}

	/** The returned stack flies from the board back toward the player. */
	private void goesBack(StationView view, ItemStack stack) {
		// Nothing flies when no stack was returned.
		if (stack.isEmpty()) {
			return;
		}
		view.node("fly_0").ifPresent(node -> {
			show(node, stack, FLY_SIZE);
			node.moveTo(0, 0.5f, 0, 0);
			node.rotateTo(0, 0, 0, 0);
			node.scaleTo(1, 0);
			node.setVisible(true);
			Vector3f away = FromPlayer.offset(view, 8.5f, 0, 1);
			// Starts at the board's centre and hops 8.5 px out toward the player, shrinking to
			// nothing in 0.35 s.
			node.hopTo(away.x, 6.5f, away.z, 2f, 0.35f);
			node.scaleTo(0, 0.35f);
			after(0.35f, () -> node.setVisible(false));
		});
	}

	/** The parts hop toward the player and shrink away. */
	private static void leave(StationView view, List<NodeView> parts) {
		// Every given part hops 6 px out toward the player and 4 px up, shrinking to nothing in
		// 0.35 s.
		Vector3f away = FromPlayer.offset(view, PARTS / 2f, 0, 1);
		for (var part : parts) {
			part.hopTo(away.x, PARTS / 3f, away.z, 2f, 0.35f);
			part.scaleTo(0, 0.35f);
		}
	}

	/**
	 * A cut went through: the dish vanishes, its pieces appear along its length and spread apart, then fly
	 * off toward the player one after another.
	 */
	private void cut(StationView view, CompoundTag data) {
		var told = data.getList("results", Tag.TAG_COMPOUND);
		ItemStack piece = told.isEmpty() ? ItemStack.EMPTY
				: ItemStack.parseOptional(view.level().registryAccess(), told.getCompound(0));
		// Only the first result is shown. A count of 1, 0 (no result) or 9 gives 2, 2 and 6
		// pieces.
		int pieces = Mth.clamp(piece.getCount(), 2, PIECES);
		view.playSound(FarmersDelightContent.KNIFE_CUT, "surface", 0.8f, 0.95f + view.level().getRandom().nextFloat() * 0.15f);
		// cutting blocks the resync, the hover, the knife and the marks until the whole animation
		// has played.
		cutting = true;
		// Copied now, because the parts are cleared and the box may be remeasured before the
		// pieces use it.
		float[] at = box.clone(); // the dish's bounds as they were when cut
		float through = 0.08f; // a beat for the blade to land before the dish parts
		after(through, () -> {
			visibleParts(view).forEach(part -> part.setVisible(false));
			view.node("scored").ifPresent(node -> node.setVisible(false));
			view.node("marks").ifPresent(node -> node.setVisible(false));
			// The board is shown as empty, so once cutting ends, tick() resyncs with whatever the
			// server now holds.
			shown = List.of();
			shownModels.clear();
			Vector3f away = FromPlayer.offset(view, PARTS / 2f, 0, 1);
			float y = (at[2] + at[3]) / 2 - 1;
			for (int k = 0; k < pieces; k++) {
				int i = k;
				// Pieces sit at the centres of equal slices. Example: box 2..14 with 3 pieces
				// gives x = -4, 0 and 4 about the centre.
				float x = at[0] + ((at[1] - at[0]) * (k + 0.5f)) / pieces - 8; // evenly along the dish
				view.node("piece_" + i).ifPresent(node -> {
					show(node, piece, PIECE_SIZE);
					node.moveTo(x, y, (at[4] + at[5]) / 2 - 8, 0);
					node.rotateTo(0, (i * 53) % 40 - 20, 0, 0);
					node.scaleTo(1, 0);
					node.setVisible(true);
					// Pushing each x 15% further from the centre opens gaps between the pieces.
					node.moveTo(x * 1.15f, y, (at[4] + at[5]) / 2 - 8, 0.12f); // spread apart
					// Piece i leaves 0.05 s after the one before it.
					after(FLY_TIME + i * 0.05f, () -> {
						node.hopTo(away.x, y + PARTS / 3f, away.z, 2f, 0.35f);
						node.scaleTo(0, 0.35f);
					});
					after(FLY_TIME + i * 0.05f + 0.35f, () -> node.setVisible(false));
				});
			}
			view.playSound(SoundEvents.ITEM_PICKUP, "surface", 0.35f, 1.3f);
		});
		// Example: 3 pieces give 0.08 + 0.3 + 0.15 + 0.35 = 0.88 s; by then the last piece has
		// hidden.
		float done = through + FLY_TIME + pieces * 0.05f + 0.35f;
		after(done, () -> cutting = false);
		busyUntil = clock + done;
	}

	/** A refused stack drops onto the board and bounces away. */
	private void refused(StationView view, ItemStack stack) {
		// Moves to the next ghost before use, so three refusals in a row each get their own node.
		ghost = (ghost + 1) % GHOSTS;
		view.node("lift_" + ghost).ifPresent(node -> {
			show(node, stack, FLY_SIZE - 1);
			node.rotateTo(0, 0, 0, 0);
			node.scaleTo(1, 0);
			node.moveTo(0, 4f, 0, 0);
			node.setVisible(true);
			node.moveTo(0, 1.5f, 0, 0.09f);
			// After the 0.09 s drop from 4 to 1.5, the ghost hops 6 px toward -z and hides when
			// the hop ends.
			after(0.09f, () -> node.hopTo(0, 4f, -6f, 1.2f, 0.22f));
			after(0.31f, () -> node.setVisible(false));
		});
		view.playSound(SoundEvents.WOOD_HIT, "surface", 0.4f, 0.8f);
	}

	private static void show(NodeView node, ItemStack stack, float size) {
		// Voxels of the item's icon where there is one, otherwise the item's own model.
		var icon = ItemVoxels.icon(stack);
		if (icon.isPresent()) {
			node.setVisual(null); // replaces, never layers
			// The visual is cleared before the shape is set, and the shape before the visual, so a
			// reused node never shows both.
			node.setShape(ItemVoxels.build(icon.get(), size, List.of(), 0), icon.get().sprite());
		} else {
			node.setShape(null, null); // replaces, never layers
			node.setVisual(Visual.ofItem(stack.getItem()).withAnchor(new Vector3f(8, 8, 8)));
		}
		node.setTint(-1);
	}

	/**
	 * One parsed stack per tag, in list order.
	 */
	private static List<ItemStack> stacks(StationView view, ListTag list) {
		List<ItemStack> stacks = new ArrayList<>();
		for (int i = 0; i < list.size(); i++) {
			stacks.add(ItemStack.parseOptional(view.level().registryAccess(), list.getCompound(i)));
		}
		return stacks;
	}

	/** Fresh copies, so later changes to the given stacks don't reach them. */
	private static List<ItemStack> copy(List<ItemStack> stacks) {
		List<ItemStack> copy = new ArrayList<>();
		stacks.forEach(stack -> copy.add(stack.copy()));
		return copy;
	}

	/**
	 * Order matters, and each pair must match in item, count and data according to
	 * ItemStack.matches.
	 */
	private static boolean sameStacks(List<ItemStack> a, List<ItemStack> b) {
		if (a.size() != b.size()) {
			return false;
		}
		for (int i = 0; i < a.size(); i++) {
			if (!ItemStack.matches(a.get(i), b.get(i))) {
				return false;
			}
		}
		return true;
	}
}
