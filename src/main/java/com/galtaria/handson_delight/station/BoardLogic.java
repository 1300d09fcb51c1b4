/*
 * Runs the server side of a cutting-board station: custom actions from the player place items,
 * carve, chop along rolled marks, pick a dish from the book and take things back. The block entity
 * holds the piece on the board and up to nine stacked layers. Two slot groups, "board" and
 * "layers", pass straight through to that block entity, so state reads and writes reach the same
 * storage. restart rolls a cutting plan and mark positions whenever the piece changes, and chop
 * must hit those marks in order. publish pushes the marks, spots, angles and predicted dish into
 * the station data after every tick and action.
 */
package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.api.state.SlotRef;
import com.galtaria.diegesis.api.state.SlotStorage;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.diegesis.api.station.StationContext;
import com.galtaria.diegesis.api.station.StationLogic;
import com.galtaria.handson_delight.assembly.Assembling;
import com.galtaria.handson_delight.assembly.AssemblyRecipes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

/**
 * Server logic for the cutting board station: placing pieces on the board,
 * carving, chopping along rolled marks, and stacking layers into dishes.
 */
public final class BoardLogic implements StationLogic {

	/** Largest lean of an across mark, in radians (35 degrees). */
	public static final float MOST_LEAN = 0.61086524f;

	/** Minimum ticks between two chops. */
	private static final int CHOP_GAP = 3;

	/** Range of the across marks over the item, 0 to 1. */
	private static final float SPOT_FROM = 0.2f;
	/**
	 * Across marks are centred in equal cells between SPOT_FROM and SPOT_TO; with three marks the
	 * span of 0.6 gives cells of 0.2 centred at 0.3, 0.5 and 0.7.
	 */
	private static final float SPOT_TO = 0.8f;
	/** A spot drifts by at most a fifth of its cell. */
	private static final float SPOT_JITTER = 0.2f;

	/**
	 * Cast from the station's block entity, so the station must be backed by a KitchenBoard; the
	 * same object also serves as the BoardLayers view for the layer slots.
	 */
	private final KitchenBoard board;
	/**
	 * How many marks have been chopped since the last restart; a chop must name exactly this
	 * index, so the marks are cut one after another in the shuffled order.
	 */
	private int marks;
	/** Where each mark lies across the item (0 to 1), and its angle. */
	private final float[] spots = new float[3];
	/**
	 * Both arrays hold three entries and are filled up to plan.marks(), so plans are assumed to
	 * have at most three marks. Across angles are stored from -1 to 1 and scaled by MOST_LEAN only
	 * when tested for crossing.
	 */
	private final float[] angles = new float[3];
	/** The cutting plan for the piece on the board. */
	private Cutting.Plan plan = new Cutting.Plan(1, Cutting.Style.ACROSS);
	/**
	 * One item of the piece the current plan was rolled for; tick compares the board against it to
	 * notice a new piece.
	 */
	private ItemStack cutting = ItemStack.EMPTY;
	/**
	 * Starts at minus the gap so that a first chop at game time 0 already passes: 0 - (-3) = 3,
	 * which is not below CHOP_GAP.
	 */
	private long lastChop = -CHOP_GAP;
	/** The dish the player picked from the book, if any. */
	private ResourceLocation picked;

	public BoardLogic(StationContext station) {
		board = (KitchenBoard)station.blockEntity();
		// The holding slot passes through to the block entity; mayTake and
		// mayPlace are the access rule.
		station.state().bindSlots("board", new SlotStorage() {
			@Override
			public int size() {
				return 1;
			}

			@Override
			public ItemStack get(int slot) {
				// The group has one slot, so the index is ignored and the stored piece is always
				// returned.
				return board.handson$stored();
			}

			@Override
			public void set(int slot, ItemStack stack) {
				// Writes go through setOnBoard so that a server-side write also ends carving.
				setOnBoard(stack);
			}
		});
		// The stacked layers pass through the same way.
		BoardLayers layers = board;
		station.state().bindSlots("layers", new SlotStorage() {
			@Override
			public int size() {
				return 9;
			}

			@Override
			public ItemStack get(int slot) {
				return layers.handson$layers().get(slot);
			}

			@Override
			public void set(int slot, ItemStack stack) {
				layers.handson$layers().set(slot, stack);
				// Called after every write so the block entity learns that its layers changed.
				layers.handson$layersChanged();
			}
		});
		// Rolls a plan for whatever the board already holds; cutting stays EMPTY, so the first
		// tick with a piece on the board rolls once more.
		restart(station);
	}

	/** The non-empty layers of the dish being laid out, bottom first. */
	public static List<ItemStack> layers(StationState state) {
		var out = new ArrayList<ItemStack>();
		// Empty slots are skipped, so callers treat the list size as the index of the next free
		// layer.
		for (ItemStack layer : state.getItems("layers")) if (!layer.isEmpty()) out.add(layer);
		return out;
	}

	/**
	 * Always false, so no slot accepts items directly; the place and carve actions do all the
	 * placing.
	 */
	public boolean mayPlace(StationContext station, Player player, SlotRef slot, ItemStack stack) {
		return false; // Placing goes through the custom actions only
	}

	public boolean mayTake(StationContext station, Player player, SlotRef slot) {
		// Only the holding slot may be taken from directly.
		return slot.group().equals("board");
	}

	public void tick(StationContext station) {
		// Only the server rolls plans and publishes; a client tick does nothing.
		if (station.level().isClientSide()) return;
		// A different piece on the board gets a fresh cutting plan.
		var onBoard = board.handson$stored();
		// Compares item and components but not count, so adding more of the same piece keeps the
		// marks already chopped.
		if (!ItemStack.isSameItemSameComponents(onBoard, cutting)) {
			cutting = onBoard.copyWithCount(1);
			restart(station);
		}
		// Runs every server tick; publish writes only when the data changed.
		publish(station);
	}

	@Override
	public void onOpen(StationContext station, Player player) {
		// The whole assembly book is sent with each opening as the parameters of the book effect.
		var params = new CompoundTag();
		params.put("book", AssemblyRecipes.book());
		station.effect(CuttingBoardStation.EFFECT_BOOK, "surface", params);
	}

	public void onClose(StationContext station, Player player) {
		// Chopped marks and the picked dish are forgotten only when the last user leaves, so one
		// player closing does not reset another's work.
		if (station.users().isEmpty()) {
			restart(station);
			picked = null;
		}
		publish(station);
	}

	public void onCustomAction(StationContext station, Player player, String action, CompoundTag data) {
		switch (action) {
			// A missing "from" means the cursor stack, marked by -1; "at_x" is optional and NaN
			// stands for its absence in chop.
			case "place" -> place(station, player, data.getBoolean("one"),
				data.contains("from") ? data.getInt("from") : -1, data.getBoolean("by_use"));
			case "carve" -> carve(station, player);
			case "chop" -> chop(station, player, data.getInt("mark"), data.getFloat("at"),
				data.contains("at_x") ? data.getFloat("at_x") : Float.NaN);
			case "assemble" -> assemble(station, player);
			case "pick" -> pick(station, player, ResourceLocation.tryParse(data.getString("dish")),
				data.getBoolean("all"));
			case "take" -> take(station, player);
			// Unknown actions do nothing but still publish.
			default -> {}
		}
		publish(station);
	}

	private void place(StationContext station, Player player, boolean one, int from, boolean byUse) {
		// Only the 36 main inventory slots or the cursor (-1) may be the source.
		if (from >= 36) return;
		ItemStack carried = from >= 0 ? player.getInventory().getItem(from)
			: player.inventoryMenu.getCarried();
		if (carried.isEmpty()) return;
		StationState state = station.state();
		List<ItemStack> layers = layers(state);
		ItemStack onBoard = board.handson$stored();
		// A tool is never placed: it is used for chopping.
		if (Cutting.isTool(station.level(), carried, onBoard, AssemblyRecipes.all())) return;
		// Anything with a cutting recipe may go onto an empty board.
		boolean cuttable = !Cutting.recipesFor(station.level(), carried).isEmpty();
		// Something that fits with the piece on the board starts a dish with
		// that piece as its base; otherwise a finished piece is handed back
		// to make room for a new cuttable or base item.
		if (layers.isEmpty() && !onBoard.isEmpty()
			&& !ItemStack.isSameItemSameComponents(onBoard, carried)
			&& AssemblyRecipes.fits(List.of(onBoard.copyWithCount(1), carried.copyWithCount(1)))) {
			// The piece moves up as layer 0, and the carried item then goes on below as the next
			// layer, since layers is no longer empty.
			layers = startDish(station, player, onBoard);
			onBoard = ItemStack.EMPTY;
		} else if (layers.isEmpty()
			&& !onBoard.isEmpty()
			&& !ItemStack.isSameItemSameComponents(onBoard, carried)
			&& isDone(station.level())
			&& (cuttable || AssemblyRecipes.isBase(carried))) {
			// A finished piece makes way only for something cuttable or a dish base; anything else
			// falls through and is refused or layered.
			clear(station, player, onBoard);
			onBoard = ItemStack.EMPTY;
		}
		// The board itself is the target while no dish is started and either a piece already lies
		// there, the item is cuttable, or it is not a base; a bare base item starts a dish as
		// layer 0 instead.
		if (layers.isEmpty() && (!onBoard.isEmpty() || cuttable || !AssemblyRecipes.isBase(carried))) {
			// Onto the board itself: an empty board takes something cuttable,
			// a loaded one only more of the same, and not while carving.
			boolean fits = onBoard.isEmpty() ? cuttable
				: ItemStack.isSameItemSameComponents(onBoard, carried) && !board.handson$isCarving();
			// Example: a board limit of 16 with 10 already on it leaves room for 6; carrying 20
			// without `one`, 6 are moved and 14 stay in hand.
			int room = Math.min(carried.getMaxStackSize(), board.handson$maxStack()) - onBoard.getCount();
			int moved = Math.min(one ? 1 : carried.getCount(), room);
			if (fits && moved > 0) {
				ItemStack put = onBoard.isEmpty() ? carried.copyWithCount(moved)
					: onBoard.copyWithCount(onBoard.getCount() + moved);
				carried.shrink(moved);
				putBack(player, from, carried);
				setOnBoard(put);
				// onBoard still holds the value from before placing, so only a fresh piece on an
				// empty board rolls a new plan; topping up keeps the marks.
				if (onBoard.isEmpty()) {
					cutting = put.copyWithCount(1);
					restart(station);
				}
				station.effect(CuttingBoardStation.EFFECT_PLACED, "surface", new CompoundTag());
				return;
			}
			// With by_use the refusal is quiet and carries no stack.
			refuse(station, byUse ? ItemStack.EMPTY : carried, byUse);
			return;
		}
		// Otherwise it goes on as the next layer, if the dish grows with it.
		List<ItemStack> next = new ArrayList<>(layers);
		next.add(carried.copyWithCount(1));
		// Nine layer slots at most, and the candidate list with one more item must still fit some
		// assembly.
		if (layers.size() < 9 && AssemblyRecipes.fits(next)) {
			// The first layer sets the batch: a new dish takes up to 16, and later layers match
			// the base count, so a base of 4 takes 4 of each topping.
			int batch = layers.isEmpty() ? 16 : layers.get(0).getCount();
			state.setItem(SlotRef.of("layers", layers.size()),
				carried.split(one ? 1 : Math.min(carried.getCount(), batch)));
			putBack(player, from, carried);
			var where = new CompoundTag();
			where.putInt("at", layers.size());
			station.effect(CuttingBoardStation.EFFECT_PLACED, "surface", where);
			// Finishes at once when the grown layers already make the picked dish or cannot grow
			// further.
			finishIfWanted(station, player, next);
			return;
		}
		// Nowhere for it to go; a placement by use refuses quietly.
		refuse(station, byUse ? ItemStack.EMPTY : carried, byUse);
	}

	/** Whether the piece on the board is finished: carved, or with nothing
	 * left to cut. */
	private boolean isDone(Level level) {
		ItemStack onBoard = board.handson$stored();
		// A carved piece counts as finished even if it still has cutting recipes.
		return !onBoard.isEmpty()
			&& (board.handson$isCarving() || Cutting.recipesFor(level, onBoard).isEmpty());
	}

	/** Hands the piece on the board back to the player and clears the board. */
	private void clear(StationContext station, Player player, ItemStack onBoard) {
		// Read before setOnBoard, which ends carving on the server, so the effect can still report
		// that the piece was carved.
		boolean carved = board.handson$isCarving();
		setOnBoard(ItemStack.EMPTY);
		cutting = ItemStack.EMPTY;
		restart(station);
		// Announced before give, because give splits and empties the stack it hands out.
		taken(station, onBoard, -1, carved);
		give(player, onBoard);
	}

	/** Sticks one of the carried items onto the empty board to be carved;
	 * nothing is spent unless the board takes it. */
	private void carve(StationContext station, Player player) {
		ItemStack carried = player.inventoryMenu.getCarried();
		// Only a stickable cursor stack, on an empty board with no layers, may be carved; every
		// other case shows the refusal with the carried stack.
		if (carried.isEmpty() || !Cutting.canStick(carried)
			|| !layers(station.state()).isEmpty() || !board.handson$stored().isEmpty()) {
			refuse(station, carried, false);
			return;
		}
		// The board gets a one-item copy, so if it declines, the cursor stack is untouched.
		if (!board.handson$carve(carried.copyWithCount(1))) {
			refuse(station, carried, false);
			return;
		}
		carried.shrink(1);
		player.inventoryMenu.setCarried(carried.isEmpty() ? ItemStack.EMPTY : carried);
		// The plan is rolled for what the board actually holds after carving.
		cutting = board.handson$stored().copyWithCount(1);
		restart(station);
		station.effect(CuttingBoardStation.EFFECT_CARVED, "surface", new CompoundTag());
	}

	/** Moves the piece on the board up as the first layer of a dish, at most
	 * 16; the rest goes back to the player. */
	private List<ItemStack> startDish(StationContext station, Player player, ItemStack onBoard) {
		// Example: 20 on the board gives a base of 16 and 4 returned to the player.
		var base = onBoard.copyWithCount(Math.min(onBoard.getCount(), 16));
		var rest = onBoard.copyWithCount(onBoard.getCount() - base.getCount());
		setOnBoard(ItemStack.EMPTY);
		cutting = ItemStack.EMPTY;
		restart(station);
		station.state().setItem(SlotRef.of("layers", 0), base);
		if (!rest.isEmpty()) give(player, rest);
		return List.of(base);
	}

	/** Assembles once the layers make a dish that is either the picked one
	 * or cannot grow any further. */
	private void finishIfWanted(StationContext station, Player player, List<ItemStack> layers) {
		Optional<AssemblyRecipes.Assembly> dish = Assembling.dishOf(layers, station.level(), picked);
		// A dish that is not the picked one is still finished when nothing more can be added.
		if (dish.isPresent() && (dish.get().id().equals(picked)
			|| !AssemblyRecipes.canGrow(layers))) {
			assemble(station, player);
		}
	}

	/** The player picked a dish from the book: it becomes the picked one, its
	 * missing ingredients are laid from the inventory, and it is finished if
	 * it stands. `all` asks for up to a full batch instead of one set. */
	private void pick(StationContext station, Player player, ResourceLocation id, boolean all) {
		Optional<AssemblyRecipes.Assembly> dish = AssemblyRecipes.all().stream()
			.filter(assembly -> assembly.id().equals(id))
			.findFirst();
		if (dish.isEmpty()) return; // Nothing in the book matches: nothing happens
		// Set before filling so finishIfWanted and publish prefer this dish.
		picked = id;
		fill(station, player, dish.get(), all);
		finishIfWanted(station, player, layers(station.state()));
	}

	/** Takes the dish's missing ingredients from the player's inventory and
	 * lays them as layers, as many sets as the inventory affords. */
	private void fill(StationContext station, Player player, AssemblyRecipes.Assembly dish, boolean all) {
		StationState state = station.state();
		List<ItemStack> layers = layers(state);
		ItemStack onBoard = board.handson$stored();
		// With no layers yet, a piece on the board that fits the base starts
		// the dish; an unfinished piece that does not fit blocks it.
		boolean startsOnBoard = false;
		if (layers.isEmpty() && !onBoard.isEmpty()) {
			// The dish's base ingredient decides whether the piece starts it; like startDish, the
			// base is capped at 16.
			if (dish.ingredients().get(dish.base()).test(onBoard)) {
				startsOnBoard = true;
				layers = List.of(onBoard.copyWithCount(Math.min(onBoard.getCount(), 16)));
			} else if (!AssemblyRecipes.isDish(onBoard.getItem())
				&& !Cutting.recipesFor(station.level(), onBoard).isEmpty()) {
				// Leaves the picked dish set but lays nothing.
				return;
			}
		}
		// With no layers nothing is taken yet; otherwise assign maps the layers to the ingredients
		// they fill, and null means they do not belong to this dish.
		int[] taken = layers.isEmpty() ? new int[0] : AssemblyRecipes.assign(dish, layers, false);
		if (taken == null) return;
		// Everything missing, base first.
		var missing = new ArrayList<Integer>();
		for (int i = 0; i < dish.ingredients().size(); i++) {
			int ingredient = i;
			if (Arrays.stream(taken).noneMatch(used -> used == ingredient)) missing.add(i);
		}
		// false sorts before true, so the base index comes first and lands in the lowest free
		// layer.
		missing.sort(Comparator.comparing(i -> i != dish.base()));
		if (layers.size() + missing.size() > 9) return; // too many layers for the board
		// Nothing is missing, so only a base still lying on the board needs lifting into the
		// layers.
		if (missing.isEmpty()) {
			if (startsOnBoard) startDish(station, player, onBoard);
			return;
		}
		// Gather whole sets from a copy of the inventory, one item per missing
		// ingredient each, keeping to one kind per ingredient; unstackable
		// kinds are taken once. Stops at the first incomplete set.
		int want = layers.isEmpty() ? (all ? 16 : 1) : layers.get(0).getCount();
		Inventory inventory = player.getInventory();
		ItemStack[] left = new ItemStack[36];
		// Works on copies so a run that stops early changes nothing; the real inventory is touched
		// only once whole sets are known.
		for (int s = 0; s < left.length; s++) left[s] = inventory.getItem(s).copy();
		ItemStack[] kinds = new ItemStack[missing.size()];
		int[] counts = new int[missing.size()]; // gathered so far, per missing ingredient
		var removals = new ArrayList<int[]>(); // inventory slot, missing index
		int sets = 0;
		while (sets < want) {
			var set = new ArrayList<int[]>();
			boolean whole = true;
			for (int m = 0; m < missing.size() && whole; m++) {
				// An unstackable ingredient is laid as a single item however many sets are made,
				// so it is skipped after the first set.
				if (kinds[m] != null && kinds[m].getMaxStackSize() == 1) continue;
				// A layer cannot exceed its item's stack size, so reaching that size ends the
				// gathering.
				if (kinds[m] != null && counts[m] >= kinds[m].getMaxStackSize()) {
					whole = false;
					continue;
				}
				int slot = source(left, dish.ingredients().get(missing.get(m)), kinds[m]);
				if (slot < 0) whole = false;
				else {
					// The first match fixes the kind, so later sets take the same item and
					// components.
					if (kinds[m] == null) kinds[m] = left[slot].copyWithCount(1);
					left[slot].shrink(1);
					set.add(new int[]{slot, m});
				}
			}
			// An incomplete set is dropped; its shrinks stay on the copies, which are not used
			// again.
			if (!whole) break;
			for (int[] taking : set) counts[taking[1]]++;
			removals.addAll(set);
			sets++;
		}
		// Not even one set: the inventory and layers are left as they were.
		if (sets == 0) return;
		for (int[] taking : removals) inventory.removeItem(taking[0], 1);
		if (startsOnBoard) startDish(station, player, onBoard);
		else if (layers.isEmpty() && !onBoard.isEmpty()) clear(station, player, onBoard);
		for (int m = 0; m < missing.size(); m++) {
			// The missing ingredients are laid in sorted order above the existing layers, each
			// with the count gathered, for example 4 after four sets.
			state.setItem(SlotRef.of("layers", layers.size() + m),
				kinds[m].copyWithCount(counts[m]));
		}
		var where = new CompoundTag();
		where.putInt("at", layers.size() + missing.size() - 1);
		station.effect(CuttingBoardStation.EFFECT_PLACED, "surface", where);
	}

	/** The first inventory slot matching the ingredient and, if given, the
	 * kind already chosen; -1 if none. */
	private static int source(ItemStack[] inventory, Ingredient ingredient, ItemStack kind) {
		// Scans from the lowest index, so earlier slots are drawn first.
		for (int slot = 0; slot < inventory.length; slot++) {
			ItemStack stack = inventory[slot];
			if (!stack.isEmpty() && ingredient.test(stack)
				&& (kind == null || ItemStack.isSameItemSameComponents(kind, stack))) return slot;
		}
		return -1;
	}

	private void chop(StationContext station, Player player, int mark, float at, float atX) {
		Level level = station.level();
		ItemStack onBoard = board.handson$stored();
		long now = level.getGameTime();
		// A chop must hit the next mark, and not too soon after the last one.
		if (onBoard.isEmpty() || mark != marks || now - lastChop < CHOP_GAP) {
			refuse(station);
			return;
		}
		// Stamped before the tool checks, so even a chop refused for lack of a tool starts the
		// gap.
		lastChop = now;
		// The carried item is the knife if it cuts this piece; with an empty
		// hand, a fitting tool from the inventory is used.
		ItemStack tool = player.inventoryMenu.getCarried();
		int toolSlot = -1;
		// The cursor stack is the knife if some recipe cuts the piece with it.
		if (Cutting.findWith(level, onBoard, tool).isEmpty()) {
			// A fitting tool is looked up in the inventory only with an empty hand; holding
			// anything else refuses.
			toolSlot = tool.isEmpty() ? Cutting.toolSlot(level, onBoard, player.getInventory()) : -1;
			if (toolSlot < 0) {
				refuse(station);
				return;
			}
			tool = player.getInventory().getItem(toolSlot);
		}
		final ItemStack knife = tool; // for the lambda below
		var chopped = new CompoundTag();
		// Where the strike landed, 0-16.
		chopped.putFloat("at", Mth.clamp(at, 0, 16));
		if (!Float.isNaN(atX)) chopped.putFloat("at_x", Mth.clamp(atX, 0, 16));
		// The spot and angle of the mark just hit are read before marks is advanced.
		chopped.putFloat("spot", spots[mark]);
		chopped.putFloat("angle", angles[mark]);
		marks++;
		chopped.putString("tool", BuiltInRegistries.ITEM.getKey(tool.getItem()).toString());
		// With a three-mark plan, chops 0 and 1 only show the strike; chop 2 brings marks to 3 and
		// cuts.
		if (marks < plan.marks()) {
			// Marks left: only show this one.
			station.effect(CuttingBoardStation.EFFECT_CHOPPED, "item", chopped);
			return;
		}
		// The last mark: cut the pieces one by one, at most 16, while the
		// board holds something and the tool lasts.
		restart(station);
		int done = 0; int i = 0;
		List<ItemStack> pieces = new ArrayList<>();
		// i counts attempts, so at most 16 cuts run; the loop also stops once the stack handed to
		// the cut as knife is empty.
		while (i++ < 16 && !board.handson$stored().isEmpty() && !tool.isEmpty()) {
			List<ItemStack> results = CaughtDrops.catching(done > 0,
				() -> board.handson$cut(knife, player));
			// A null result ends the run without being counted.
			if (results == null) break;
			pieces.addAll(results);
			done++;
		}
		// The tool stack goes back where it came from, as EMPTY if it ran out.
		if (toolSlot < 0) player.inventoryMenu.setCarried(tool.isEmpty() ? ItemStack.EMPTY : tool);
		else player.getInventory().setItem(toolSlot, tool.isEmpty() ? ItemStack.EMPTY : tool);
		pieces.forEach(piece -> give(player, piece));
		// Pieces are already given out; with no cut done the chop is refused, although the marks
		// were already reset.
		if (done == 0) {
			refuse(station);
			return;
		}
		chopped.putInt("count", done);
		chopped.putBoolean("done", true);
		station.effect(CuttingBoardStation.EFFECT_CHOPPED, "item", chopped);
	}

	private void take(StationContext station, Player player) {
		StationState state = station.state();
		List<ItemStack> layers = layers(state);
		// Layers come off top first; the piece on the board is handed back only once no layers
		// remain.
		if (!layers.isEmpty()) {
			SlotRef top = SlotRef.of("layers", layers.size() - 1);
			ItemStack taken = state.getItem(top);
			// Announced before give, which empties the stack it hands out.
			taken(station, taken, layers.size() - 1, false);
			give(player, taken);
			state.setItem(top, ItemStack.EMPTY);
			return;
		}
		ItemStack onBoard = board.handson$stored();
		if (!onBoard.isEmpty()) clear(station, player, onBoard);
	}

	private void assemble(StationContext station, Player player) {
		StationState state = station.state();
		List<ItemStack> layers = layers(state);
		// The picked dish if the layers make it, else the dish they make.
		Optional<AssemblyRecipes.Assembly> dish = Assembling.dishOf(layers, station.level(), picked);
		// At most 16 rounds are made; zero rounds means the layers make nothing.
		Assembling.Made made = dish.map(it -> Assembling.make(it, layers, station.level(), 16)).orElse(null);
		if (made == null || made.rounds() == 0) {
			refuse(station); // the layers make no dish
			return;
		}
		// All nine slots are cleared, then whatever Made reports as unused comes back to the
		// player.
		for (int i = 0; i < 9; i++) state.setItem(SlotRef.of("layers", i), ItemStack.EMPTY);
		// Unused layers and leftovers go back to the player.
		made.layers().forEach(layer -> give(player, layer));
		made.leftovers().forEach(layer -> give(player, layer));
		// Each result fills the board as far as it may; the rest goes to
		// the player.
		for (ItemStack result : made.dishes()) {
			result.onCraftedBy(station.level(), player, result.getCount());
			ItemStack onBoard = board.handson$stored();
			// A result goes onto the board only if the board is empty or holds the same item and
			// components.
			if (onBoard.isEmpty() || ItemStack.isSameItemSameComponents(onBoard, result)) {
				int room = Math.min(result.getMaxStackSize(), board.handson$maxStack()) - onBoard.getCount();
				// Clamped at zero in case the board already holds more than its limit.
				int there = Math.max(0, Math.min(room, result.getCount()));
				if (there > 0) {
					setOnBoard(result.copyWithCount(onBoard.getCount() + there));
					result.shrink(there);
				}
			}
			give(player, result);
		}
		var how = new CompoundTag();
		var from = new ListTag();
		// layers was read before the slots were cleared, so one of each layer can still be saved
		// for the effect.
		layers.forEach(layer -> from.add(layer.copyWithCount(1).saveOptional(station.level().registryAccess())));
		how.put("layers", from);
		// dish is present here, because made would be null otherwise.
		how.putString("finish", dish.get().finish().name());
		how.putBoolean("block", dish.get().isBlock());
		station.effect(CuttingBoardStation.EFFECT_ASSEMBLED, "item", how);
	}

	private static void refuse(StationContext station) {
		refuse(station, ItemStack.EMPTY, false);
	}

	/** Shows a refusal, with `stack` if not empty; `quiet` shows nothing. */
	private static void refuse(StationContext station, ItemStack stack, boolean quiet) {
		// A quiet refusal sends no effect at all.
		if (quiet) return;
		var data = new CompoundTag();
		// Only one item is saved even when a larger stack was refused.
		if (!stack.isEmpty()) data.put("stack", stack.copyWithCount(1)
			.saveOptional(station.level().registryAccess()));
		station.effect(CuttingBoardStation.EFFECT_REFUSED, "surface", data);
	}

	/** Announces a stack leaving the board; `at` is its layer index, or -1
	 * for the piece on the board. */
	private static void taken(StationContext station, ItemStack stack, int layer, boolean carved) {
		var data = new CompoundTag();
		// Saved with its full count; callers send this before give empties the stack.
		data.put("stack", stack.saveOptional(station.level().registryAccess()));
		data.putInt("at", layer);
		if (carved) data.putBoolean("carved", true);
		station.effect(CuttingBoardStation.EFFECT_TAKEN, "surface", data);
	}

	/** Clears the marks made and rolls a fresh plan and set of marks for the
	 * piece on the board. */
	private void restart(StationContext station) {
		marks = 0;
		ItemStack onBoard = board.handson$stored();
		// An empty board gets a one-mark ACROSS plan, so the arrays always hold at least one
		// rolled mark.
		plan = onBoard.isEmpty() ? new Cutting.Plan(1, Cutting.Style.ACROSS)
			: Cutting.plan(station.level(), onBoard);
		RandomSource random = station.level().getRandom();
		int count = plan.marks();
		// For three ACROSS marks the pitch is 0.6 / 3 = 0.2, with centres at 0.3, 0.5 and 0.7 and
		// a play of 0.2 * 0.2 = 0.04 around each.
		float basePitch = (SPOT_TO - SPOT_FROM) / count;
		// A random turn from 0 to pi shared by all wedge marks.
		float twist = random.nextFloat() * (float)Math.PI;
		for (int m = 0; m < count; m++) {
			switch (plan.style()) {
				case WEDGES -> { // all through the center, evenly turned
					spots[m] = 0.5f;
					// Three wedges get twist, twist + pi/3 and twist + 2pi/3, spreading over half
					// a turn since each line runs both ways.
					angles[m] = twist + (float)Math.PI * m / count;
				}
				case STRAIGHT, STRIPS -> { // straight rows, evenly spread
					float span = plan.style() == Cutting.Style.STRIPS ? 0.5f : 1;
					// Three STRAIGHT marks land at 0.25, 0.5 and 0.75; STRIPS halves the spread to
					// 0.375, 0.5 and 0.625.
					spots[m] = 0.5f + ((m + 1f) / (count + 1f) - 0.5f) * span;
					angles[m] = 0;
				}
				case ACROSS -> { // one cell each, jittered and leaning
					float center = SPOT_FROM + basePitch * (m + 0.5f);
					// A single mark gets a fixed play of 0.15, since its one cell is the whole
					// span.
					float play = count == 1 ? 0.15f : basePitch * SPOT_JITTER;
					spots[m] = center + Mth.nextFloat(random, -play, play);
					// A lean from -1 to 1, scaled by MOST_LEAN only when tested for crossing.
					angles[m] = Mth.nextFloat(random, -1, 1);
				}
				default -> {}
			}
		}
		// Only across marks lean independently and can cross, so the other styles end here.
		if (plan.style() != Cutting.Style.ACROSS) return;
		// Up to 30 rerolls of all the angles, keeping the spots.
		for (int attempt = 0; attempt < 30 && crosses(count); attempt++) {
			for (int m = 0; m < count; m++) {
				angles[m] = Mth.nextFloat(random, -1, 1);
			}
		}
		if (crosses(count)) {
			// Still crossing: make them all parallel.
			Arrays.fill(angles, 0, count, angles[0]);
		}
		// Shuffle the order in which the marks are cut.
		for (int i = count - 1; i > 0; i--) {
			// Spot and angle swap together, so each mark keeps its pair while the cutting order
			// changes.
			int j = random.nextInt(i + 1);
			float spot = spots[i]; spots[i] = spots[j]; spots[j] = spot;
			float angle = angles[i]; angles[i] = angles[j]; angles[j] = angle;
		}
	}

	/** Whether any two of the first `count` marks cross on the item. */
	private boolean crosses(int count) {
		for (int i = 0; i < count; i++) for (int j = i + 1; j < count; j++) {
			// Only across marks reach here, and their stored angles are fractions of MOST_LEAN.
			if (crossOnTheItem(spots[i], angles[i] * MOST_LEAN, spots[j], angles[j] * MOST_LEAN)) {
				return true;
			}
		}
		return false;
	}

	/** Whether two marks, each a line through (0.5, spot) at its angle, meet
	 * inside the item's unit square. */
	public static boolean crossOnTheItem(float spot0, float angle0, float spot1, float angle1) {
		float dx0 = Mth.cos(angle0), dz0 = Mth.sin(angle0);
		float dx1 = Mth.cos(angle1), dz1 = Mth.sin(angle1);
		float cross = dx0 * dz1 - dz0 * dx1;
		// Near-parallel lines count as not crossing, even when they overlap.
		if (Math.abs(cross) < 1e-4f) return false; // parallel
		// Solves 0.5 + t*dx0 = 0.5 + u*dx1 and spot0 + t*dz0 = spot1 + u*dz1 for t; the x offsets
		// cancel, hence the zero term. Example: spot0 0.3 at angle 0 and spot1 0.7 at pi/2 give
		// cross 1, t 0 and the meeting point (0.5, 0.3), which is inside.
		float t = (0 * dz1 - (spot1 - spot0) * dx1) / cross; // along mark 0, item coords
		float x = 0.5f + t * dx0;
		float z = spot0 + t * dz0;
		// Points on the edges count as inside.
		return x >= 0 && x <= 1 && z >= 0 && z <= 1;
	}

	public Cutting.Plan plan() {
		return plan;
	}

	/** Copies of the current marks. */
	public float[] spots() {
		// Cloned so callers cannot change the marks.
		return spots.clone();
	}

	public float[] angles() {
		return angles.clone();
	}

	/** Stores a stack on the board; on the server this also ends any carving. */
	private void setOnBoard(ItemStack stack) {
		// The level may be null, and only a server level ends carving.
		if (board.handson$blockEntity().getLevel() != null && !board.handson$blockEntity().getLevel().isClientSide()) {
			board.handson$setCarving(false);
		}
		board.handson$store(stack);
	}

	/** Returns what is left of a stack to the inventory slot it came from,
	 * or to the cursor. */
	private static void putBack(Player player, int from, ItemStack stack) {
		// EMPTY replaces a stack shrunk to zero, so the slot or cursor reads as empty.
		if (from >= 0) player.getInventory().setItem(from, stack.isEmpty() ? ItemStack.EMPTY : stack);
		else player.inventoryMenu.setCarried(stack.isEmpty() ? ItemStack.EMPTY : stack);
	}

	/** Gives a stack to the player; whatever the inventory refuses drops. */
	private static void give(Player player, ItemStack stack) {
		while (!stack.isEmpty()) {
			// Split by the maximum stack size so each add handles one stack at a time; splitting
			// empties the caller's stack as it goes.
			ItemStack part = stack.split(stack.getMaxStackSize());
			// Whatever add leaves of a part is dropped at the player.
			if (!player.getInventory().add(part)) player.drop(part, false);
		}
	}

	private void publish(StationContext station) {
		StationState state = station.state();
		var data = new CompoundTag();
		// marks is left out at zero, so the tag stays unchanged while nothing is chopped.
		if (marks > 0) data.putInt("marks", marks);
		// The marks show only for a piece on the board with no layers on top.
		if (!board.handson$stored().isEmpty() && layers(state).isEmpty()) {
			var where = new ListTag(); var how = new ListTag();
			// Only the plan's marks are sent, so entries left over from a longer earlier plan are
			// not published.
			for (int m = 0; m < plan.marks(); m++) {
				where.add(FloatTag.valueOf(spots[m]));
				how.add(FloatTag.valueOf(angles[m]));
			}
			data.put("spots", where);
			data.put("angles", how);
		}
		// The dish the layers would make.
		Assembling.dishOf(layers(state), station.level(), picked)
			.ifPresent(dish -> data.putString("dish",
				BuiltInRegistries.ITEM.getKey(dish.result().getItem()).toString()));
		// Compared first so unchanged data is not set again every tick.
		if (!data.equals(state.data())) state.setData(data);
	}
}
