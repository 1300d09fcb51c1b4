/*
 * Drives the client view of a mixing bowl station. It turns the station's synced state into flying
 * and settling ingredients, a coloured batter surface, a stirrable spoon, hand motions for pours
 * and cracked eggs, and a progress badge, and it sends "put", "draw" and "stir" actions back.
 * refresh runs on scene ready, open, close and every state change: it copies the ingredient stacks
 * into shown, lays them out by kind, queues arrivals and pours, and compares counters with their
 * last seen values to fire one-off effects. frame then advances every animation from that shared
 * state, with time as the common clock.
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
import com.galtaria.handson_delight.RecipeParts;
import com.galtaria.handson_delight.station.BowlLogic;
import com.galtaria.handson_delight.station.KitchenBowl;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Client side of the mixing bowl: ingredients fly in, the spoon stirs the
    batter, and finished batter is dipped or lifted out. */
public final class BowlBehavior implements StationBehavior {

	/**
	 * Number of ingredient slots; every per-slot array and the node names item_N, food_N, hand_N
	 * and spill_N are indexed against it.
	 */
	private static final int SLOTS = 9;
	/**
	 * Item shown rising from a cracked egg; when nothing is registered under this id the lookup
	 * gives air and yolkFrom shows nothing.
	 */
	private static final ResourceLocation EGG_YOLK = ResourceLocation.fromNamespaceAndPath("extradelight", "egg_yolk");
	/** Height of the bowl's floor, in pixels from the model origin. */
	private static final float FLOOR = 1f;
	/** How far the batter's surface rises above the floor when the bowl is full. */
	private static final float DEPTH = 4.5f;
	private static final float RIM = 6f;
	/**
	 * Radius in pixels of the circle the kinds are spread around when there are two or more; home
	 * shrinks it by up to 35% as work reaches 1, so 2.4 becomes 1.56.
	 */
	private static final float KINDS_RADIUS = 2.4f;
	/**
	 * Each further slot of the same kind sits a quarter pixel higher and is turned 38 degrees
	 * more, so stacked copies stay visible.
	 */
	private static final float PILE_STEP = 0.25f;
	private static final float PILE_TURN = 38f;
	/**
	 * Drawn scale of an ingredient before mixing; place eases it toward 0.5 × 0.45 = 0.225 as work
	 * reaches 1, while home sinks it by up to MIXED_SINK pixels.
	 */
	private static final float FOOD_SCALE = 0.5f;
	private static final float MIXED_SIZE = 0.45f;
	private static final float MIXED_SINK = 0.8f;
	/**
	 * Settling rate: each frame a landed ingredient covers dt × 6 of its remaining distance,
	 * capped at all of it.
	 */
	private static final float SETTLE = 6f;
	private static final float ARRIVE_FROM = 10f;
	/**
	 * ARRIVE_ARC is the height added at the middle of a flight, ARRIVE_TIME the flight length in
	 * seconds, and ARRIVE_STAGGER the delay between successive arrivals from one refresh.
	 */
	private static final float ARRIVE_ARC = 3f;
	private static final float ARRIVE_TIME = 0.4f;
	private static final float ARRIVE_STAGGER = 0.14f;
	/**
	 * Target of every Pour motion, and the drawn size of the hand doing it.
	 */
	private static final float POUR_X = 6.2f;
	private static final float POUR_Z = 7.2f;
	private static final float HAND_SIZE = 3.4f;
	/**
	 * Minimum seconds between starting two queued pours.
	 */
	private static final float POUR_STAGGER = 0.45f;
	/**
	 * Point on the rim where every egg is cracked, handed to each Crack motion.
	 */
	private static final Vector3f RIM_AT = new Vector3f(13.5f, 6f, 8f);
	/**
	 * Farthest the spoon's tip may stand from the centre, in pixels; also the unit of the
	 * positions sent in "stir" and read back from spoon_x and spoon_z, so 1.0 means the edge of
	 * reach.
	 */
	private static final float REACH = 3.6f;
	/**
	 * Where the tip rests when nobody stirs, relative to the centre.
	 */
	private static final float REST_X = 2.4f;
	private static final float REST_Z = 2f;
	private static final float SPOON_SCALE = 0.5f;
	/**
	 * Roll and height offset given to the spoon's item: one pair for items drawn flat, the other
	 * for block models.
	 */
	private static final float FLAT_TURN = 135f;
	private static final float FLAT_END = 1.3f;
	private static final float MODEL_TURN = 180f;
	private static final float MODEL_END = 1f;
	/**
	 * REST_LEAN is the fixed tilt at rest; HELD_LEAN is the sideways part of the tilt toward the
	 * tip when it stands at full reach.
	 */
	private static final Vector3f REST_LEAN = new Vector3f(0.5f, 1f, 0.4f);
	private static final float HELD_LEAN = 0.35f;
	/**
	 * Strokes shorter than this, in seconds, count as a click that keeps the spoon held.
	 */
	private static final float SPOON_CLICK = 0.3f;
	/**
	 * Minimum seconds between two "stir" actions sent while this player stirs.
	 */
	private static final float SEND_INTERVAL = 0.06f;
	/** Tint of a spoon nobody is holding. */
	private static final int OFFERED = 0x8CFFFFFF;
	private static final float SWIRL_HALF_LIFE = 0.6f;
	/**
	 * Share of the spoon's angular speed, in radians per second, that the swirl takes up.
	 */
	private static final float SWIRL_TAKES = 0.7f;
	private static final float STIR_VOLUME = 0.55f;
	/**
	 * Least weight given to the food colour in a wet batter; batter raises it with the work.
	 */
	private static final float FOOD_TINT = 0.25f;
	/**
	 * Largest weight given to the result's colour, reached at full work.
	 */
	private static final float TURNING = 0.85f;
	private static final int WATER = 0xFF3F76E4;
	private static final int UNKNOWN_LIQUID = 0xFFE6DCC4;
	/**
	 * Alpha forced onto the batter colour, replacing whatever alpha the mix produced.
	 */
	private static final int BATTER_ALPHA = 240;
	private static final int PLATE_COLOR = 0x8C1E140C;
	private static final int DIAL_COLOR = 0xFFFFCB6B;
	private static final int TRACK_COLOR = 0x50FFF2DC;
	/**
	 * Bar geometry in badge pixels: the bar starts at column -7 on row 10 and holds 14 pixels; the
	 * count text starts on row 13.
	 */
	private static final int BAR_LEFT = -7;
	private static final int BAR_TOP = 10;
	private static final int BAR_LENGTH = 14;
	private static final int TEXT_TOP = 13;
	/**
	 * Glyph drawn by text for the character 'x', read row by row with '#' marking a lit pixel.
	 */
	private static final String[] TIMES = {"...", "#.#", ".#.", "#.#", "..."};
	/**
	 * The badge grows by up to 35% over 0.6 seconds after a finish.
	 */
	private static final float DONE_SWELL = 0.35f;
	private static final float DONE_TIME = 0.6f;
	/**
	 * Where the dipper enters the batter, and the drawn size of what it holds.
	 */
	private static final Vector3f DIP_AT = new Vector3f(8.6f, 0f, 7.6f);
	private static final float DIP_SIZE = 3.6f;
	/**
	 * Seconds the yolk takes to fly from the batter to the player.
	 */
	private static final float YOLK_TIME = 0.4f;
	private static final float ITEM_PIXELS = 8f;

	/**
	 * book paints the book_open node and receives its clicks, keys, characters and scrolls; usable
	 * memoises usable() per stack and is cleared on open and whenever the bowl turns wet or dry.
	 */
	private final RecipeBook book = new RecipeBook(new BowlBook());
	private final UsableCache usable = new UsableCache();
	/** Recipes available here, fetched when the scene is ready and on opening. */
	private List<KitchenBowl.Mixing> recipes = List.of();

	/**
	 * Copy of each slot as of the last refresh; refresh compares the new state against it to find
	 * arrivals, then overwrites it.
	 */
	private final ItemStack[] shown = new ItemStack[SLOTS];
	/** The item drawn into each food node, so a node is only redrawn when its
	    item changes. */
	private final Item[] drawnFood = new Item[SLOTS];
	/** The kind of ingredient each slot holds, as an index into the distinct
	    items in the bowl, or -1 for an empty slot. Kinds share the circle, so
	    the same item keeps the same part of it. */
	private final int[] kindOf = new int[SLOTS];
	/** How many slots of the same kind lie under each one. */
	private final int[] layerOf = new int[SLOTS];
	/**
	 * Number of distinct items among shown, set by layOut; home divides the circle by it.
	 */
	private int kinds;

	/** Every ingredient's current position, eased toward its place in the
	    batter. */
	private final Vector3f[] at = new Vector3f[SLOTS];
	/** Time until each newcomer starts toward its place; NaN when none is
	    waiting. */
	private final float[] arriveIn = new float[SLOTS];
	/** Seconds each newcomer has been in flight; NaN once it has landed. */
	private final float[] flying = new float[SLOTS];
	/** Where each newcomer is coming from. */
	private final Vector3f[] arriveFrom = new Vector3f[SLOTS];

	/** The acting player's hands, so several ingredients can be brought in at
	    once. */
	private static final int HANDS = 4;
	/** An egg on its way to crack, for each slot that holds one, borrowing one
	    of the hands. */
	private final KitchenMotions.Motion[] cracking = new KitchenMotions.Motion[SLOTS];
	/** Items poured in since the last update, brought in one at a time. */
	private final Deque<ItemStack> toPour = new ArrayDeque<>();
	/** What each hand is doing; {@code null} while the hand is free. */
	private final KitchenMotions.Motion[] hands = new KitchenMotions.Motion[HANDS];
	/** The turn of the ingredients around the bowl, driven by the stirring. */
	private float swirlAngle;
	/** Its turning rate, which dies away on its own once stirring stops. */
	private float swirl;
	/** Where the spoon's tip stands, relative to the bowl's centre, in pixels. */
	private float tipX = REST_X, tipZ = REST_Z;
	/** The bearing last seen, in radians, so the batter turns by how far the
	    spoon actually went around; NaN while not stirring. */
	private float tipAngle = Float.NaN;
	/** Whether the spoon is being stirred by this player, and whether that
	    stroke is being held after a short click. */
	private boolean stroking;
	private boolean heldByClick;
	/**
	 * Time at which the current stroke began; kept from the first press while a click hold is
	 * active, so the release is measured from there.
	 */
	private float strokeStart;
	/**
	 * Countdown until the next "stir" action may be sent.
	 */
	private float sendClock;
	/** What the spoon currently shows, and whether it is drawn as a flat item
	    rather than a block model. */
	private Item drawnUtensil;
	private boolean flatUtensil;
	/**
	 * Scratch rotation reused each frame to turn the spoon's lean into angles.
	 */
	private final Quaternionf lean = new Quaternionf();
	/** The bar and text last drawn on the dial, so it is only rebuilt when they
	    change. */
	private String drawnDial = "";
	/**
	 * Item last set on the preview node, so its visual is only replaced on change.
	 */
	private Item shownIcon;
	/**
	 * Recipe named by the state's "making" id; empty when the id is blank, unparsable or matches
	 * none of recipes.
	 */
	private Optional<KitchenBowl.Mixing> making = Optional.empty();
	/** The recipe last being made, kept once the state clears it: completion
	    arrives after the recipe has gone. */
	private KitchenBowl.Mixing lastMaking;
	/**
	 * Counters last seen in the state. poured and made start at -1, so their effects stay off
	 * until onSceneReady takes a baseline; stirredSeen starts at 0.
	 */
	private int pouredSeen = -1, madeSeen = -1, stirredSeen;

	/** When finishing was last announced, so the badge can swell from there. */
	private float doneAt = -10f;

	/** Seconds since a finished item started being lifted out of the batter;
	    NaN when nothing is lifted. */
	private float lifting = Float.NaN;
	/**
	 * Point the lifted result flies to, near the player.
	 */
	private Vector3f liftAway = new Vector3f();

	/**
	 * The lift rises for 0.35 seconds, then flies away for 0.3.
	 */
	private static final float LIFT_TIME = 0.35f;
	private static final float AWAY_TIME = 0.3f;

	/** Centres item visuals on their node's pivot. */
	private static final Vector3f ICON_MIDDLE = new Vector3f(8, 8, 8);

	/**
	 * Every slot starts empty with no arrival pending or in flight; the position vectors are
	 * allocated once and then reused through set and lerp.
	 */
	public BowlBehavior(StationView station) {
		Arrays.fill(shown, ItemStack.EMPTY);
		Arrays.fill(arriveIn, Float.NaN);
		Arrays.fill(flying, Float.NaN);
		for (int i = 0; i < SLOTS; i++) {
			at[i] = new Vector3f();
			arriveFrom[i] = new Vector3f();
		}
	}

	@Override public void onSceneReady(StationView station) {
		// Clearing the drawn caches forces the dial, preview, spoon, batter colour and food nodes
		// to be rebuilt on the new scene.
		drawnDial = "";
		shownIcon = null;
		drawnUtensil = null;
		shownColor = 0;
		Arrays.fill(drawnFood, null);
		recipes = KitchenBowl.recipes(station.level());

		station.node("dial").ifPresent(n -> n.setTint(DIAL_COLOR));
		station.node("dial_track").ifPresent(n -> n.setTint(TRACK_COLOR));
		/* The plate behind the dial and the preview, drawn on a plain block face. */
		station.node("badge").ifPresent(n -> {
			n.setTint(PLATE_COLOR);
			var plate = MeshShape.builder();
			// The plate is a 20 by 31 rectangle with an 18-wide strip of one pixel above and below
			// it, giving stepped corners.
			PotBehavior.pixels(plate, -10, -12, 20, 31);
			PotBehavior.pixels(plate, -9, -13, 18, 1);
			PotBehavior.pixels(plate, -9, 19, 18, 1);
			n.setShape(plate.build(), BADGE_TEXTURE, true);
		});
		// Badge parts are drawn on top so the batter and bowl never hide them.
		for (String badge : BADGE_PARTS) station.node(badge).ifPresent(n -> n.setOnTop(true));
		station.node("book_open").ifPresent(n -> n.setPainter(book));
		station.node("batter").ifPresent(n -> {
			n.setWakeLook(2.5f, 0.5f);
			n.setFloatingWake(0f);
		});
		var st = station.state();
		// Counters are read as a baseline, so pour, finish and stir effects only play for changes
		// after this point.
		pouredSeen = st.data().getInt("poured_n");
		madeSeen = st.data().getInt("made_n");
		stirredSeen = st.data().getInt("stirred");
		refresh(station);
	}

	/**
	 * Reloads recipes, resets the usability cache and narrows the inventory to stacks usable()
	 * accepts, then acts on the held item when the bowl was opened by using it.
	 */
	@Override public void onOpen(StationView station) {
		recipes = KitchenBowl.recipes(station.level());
		usable.clear();
		station.setInventoryFilter(s -> usable.test(s, stack -> usable(station, stack)));
		book.opened(station);
		/* Opened by using the bowl with something in hand: that item is put in
		   or used right away. */
		var player = Minecraft.getInstance().player;
		// Acts only when the bowl was opened by use and the cursor is empty, so the held main-hand
		// item is what the player used.
		if (player != null && station.openedByUse()
				&& player.inventoryMenu.getCarried().isEmpty()) {
			var held = player.getMainHandItem();
			int hotbar = player.getInventory().selected;
			var at = bowl(station);
			if (at != null && !held.isEmpty()) {
				// Cracked food is tested before plain food, so an egg goes in one at a time as a
				// separate put; a container is only drawn when a simulated fill yields something.
				var kind = BowlLogic.kind(recipes, at, held);
				if (kind == BowlLogic.Kind.FOOD && KitchenLooks.isCracked(held))
					put(station, hotbar, true, true);
				else if (kind == BowlLogic.Kind.LIQUID)
					put(station, hotbar, true, false);
				else if (kind == BowlLogic.Kind.FOOD)
					put(station, hotbar, false, false);
				else if (kind == BowlLogic.Kind.CONTAINER && at.handson$draw(held, true) != null)
					draw(station, hotbar, false);
			}
		}
		refresh(station);
	}

	@Override public void onClose(StationView station) {
		// Closing drops any stroke, including a click hold, so the spoon does not keep following
		// the cursor.
		stroking = false;
		heldByClick = false;
		book.shut(station);
		refresh(station);
	}

	@Override public void onStateChanged(StationView station, StationState.Changes changes) {
		refresh(station);
	}

	/**
	 * Callers treat a null result as no bowl here and back out.
	 */
	private static KitchenBowl bowl(StationView station) {
		return KitchenBowl.of(station.level().getBlockEntity(station.pos()));
	}

	/** Whether the stack can be put into or used with this bowl. */
	private boolean usable(StationView station, ItemStack stack) {
		var at = bowl(station);
		if (stack.isEmpty() || at == null) return false;
		return switch (BowlLogic.kind(recipes, at, stack)) {
			case FOOD, UTENSIL -> true;
			case LIQUID -> {
				var liquid = at.handson$liquidOf(stack);
				/* Only a liquid some recipe takes. */
				yield recipes.stream().anyMatch(r ->
						r.liquids().stream().anyMatch(n -> n.takes(liquid.fluid())));
			}
			case CONTAINER -> at.handson$draw(stack, true) != null;
			case NONE -> false;
		};
	}

	/**
	 * Shift-click sends foods and liquids in as a whole stack and fills containers with "all";
	 * utensils and anything else return false, leaving the click unhandled.
	 */
	@Override public boolean onInventoryShiftClick(StationView station, int slot, ItemStack stack) {
		var at = bowl(station);
		if (at == null || !usable(station, stack)) return false;
		switch (BowlLogic.kind(recipes, at, stack)) {
			case FOOD, LIQUID -> put(station, slot, false, false);
			case CONTAINER -> draw(station, slot, true);
			default -> { return false; }
		}
		return true;
	}

	/**
	 * Asks the station to put items in from a slot, where -1 means the carried stack; "one" limits
	 * it to a single item and "separate" is set for cracked eggs.
	 */
	private void put(StationView station, int slot, boolean one, boolean separate) {
		var data = new CompoundTag();
		data.putInt("from", slot);
		data.putBoolean("one", one);
		data.putBoolean("separate", separate);
		station.sendAction("put", data);
	}

	/** Fills the container from the given slot, or the carried one when the
	    slot is negative, showing the dip right away. */
	private void draw(StationView station, int from, boolean shift) {
		// A slot of -1 reads the carried stack; with no player the stack is empty and nothing
		// happens.
		var player = Minecraft.getInstance().player;
		var bowl = bowl(station);
		var des = player == null ? ItemStack.EMPTY : from < 0
				? player.inventoryMenu.getCarried() : player.getInventory().getItem(from);
		var jar = bowl != null && !des.isEmpty() ? bowl.handson$draw(des, true) : null;
		if (jar == null) return;
		// The dip is shown before the station answers, and only when none is already playing, so
		// quick repeated draws do not restart it.
		if (dip == null) {
			dipFrom(station, des.getItem(), jar.getItem(),
					() -> station.playSound(SoundEvents.BOTTLE_FILL, "batter", 0.45f, 1));
		}
		var data = new CompoundTag();
		data.putInt("from", from);
		data.putBoolean("all", shift);
		station.sendAction("draw", data);
	}

	/**
	 * Spoon strokes drive stroking and the click hold; clicks on the open book go to the recipe
	 * book.
	 */
	@Override public void onEvent(StationView station, SceneEvent event) {
		if (event instanceof SceneEvent.Stroke stroke && stroke.node().equals("spoon")) {
			switch (stroke.phase()) {
				case START -> {
					stroking = true;
					// A press that ends a click hold keeps the original strokeStart.
					if (!heldByClick) strokeStart = time;
				}
				case END -> {
					stroking = false;
					if (heldByClick) { heldByClick = false; break; }
					// Pressing and releasing within 0.3 seconds keeps the stroke going through
					// holdStroke; the next release then only clears the hold.
					if (time - strokeStart < SPOON_CLICK) {
						/* A short click keeps the spoon held until the next one. */
						heldByClick = true;
						station.holdStroke();
					}
				}
				default -> { }
			}
		} else if (event instanceof SceneEvent.Click click && click.node().equals("book_open")) {
			book.click(station, click.button());
		}
	}

	@Override public boolean onKey(StationView station, int keyCode, int scan, int modifiers) {
		return book.key(station, keyCode, modifiers);
	}

	@Override public boolean onChar(StationView station, char chr, int modifiers) {
		return book.typed(station, chr);
	}

	@Override public boolean onScroll(StationView station, String node, double value) {
		return "book_open".equals(node) && book.scroll(value);
	}

	/**
	 * Clicks with a carried stack: the book takes any click, and the preview is never a target.
	 */
	@Override public boolean onItemClick(StationView station, String node, ItemStack carried,
			int button, boolean shift) {
		if ("book_open".equals(node)) {
			book.click(station, button);
			return true;
		}
		var bowl = bowl(station);
		if (bowl == null || "preview".equals(node)) return false;
		return switch (BowlLogic.kind(recipes, bowl, carried)) {
			/* A right click cracks a single egg in. */
			case FOOD -> {
				// Button 1 is the right button; only a cracked item is put in this way.
				if (button != 1 || !KitchenLooks.isCracked(carried)) yield false;
				put(station, -1, true, true);
				yield true;
			}
			// A carried utensil is put away rather than dropped into the bowl.
			case UTENSIL -> { station.putAwayCarried(); yield true; }
			/* One at a time, or the whole stack with shift. */
			case LIQUID -> { put(station, -1, !shift, false); yield true; }
			case CONTAINER -> {
				if (bowl.handson$draw(carried, true) == null) yield false;
				draw(station, -1, shift);
				yield true;
			}
			default -> false;
		};
	}

	/** Reads the station state: new ingredients fly in, and counters that went
	    up set off pouring, finishing and stirring effects. */
	private void refresh(StationView station) {
		// Ingredients are compared first; recipe, liquids and counters are read afterwards,
		// because readLiquids averages the freshly copied shown stacks.
		var state = station.state();
		ItemStack[] items = state.getItems("ingredients");
		/* Only a growing total brings anything in flying. */
		boolean more = Arrays.stream(items).mapToInt(ItemStack::getCount).sum()
				> Arrays.stream(shown).mapToInt(ItemStack::getCount).sum();
		List<Integer> arrivals = new ArrayList<>();
		// Bounded by both sizes, so a shorter ingredients array leaves the remaining slots
		// untouched.
		for (int i = 0; i < SLOTS && i < items.length; i++) {
			// A slot flies in only when it gained or changed item, the station is focused and the
			// total count grew; a pure swap or a removal brings nothing in.
			if (!items[i].isEmpty() && (shown[i].isEmpty() || !ItemStack.isSameItem(items[i], shown[i]))
					&& station.isFocused() && more)
				arrivals.add(i);
			// An emptied slot cancels its pending flight and stops any hand still cracking its
			// egg.
			if (items[i].isEmpty()) {
				arriveIn[i] = Float.NaN;
				flying[i] = Float.NaN;
				for (int hand = 0; hand < HANDS; hand++)
					if (cracking[i] != null && hands[hand] == cracking[i]) {
						hands[hand].stop();
						free(hand);
					}
				cracking[i] = null;
			}
			// A copy, so later changes to the state's stacks cannot alter what is compared next
			// time.
			shown[i] = items[i].copy();
		}
		// Laid out before arrivals start, so home already sees the new kinds and layers.
		layOut();
		for (int k = 0; k < arrivals.size(); k++) {
			int slot = arrivals.get(k);
			// Each arrival gets its own point near the player and its own delay: with three
			// arrivals the third waits 2 × 0.14 = 0.28 seconds.
			var from = FromPlayer.point(station, 16f, k, arrivals.size());
			if (from.isPresent()) {
				arriveIn[slot] = k * ARRIVE_STAGGER;
				arriveFrom[slot].set(from.get());
				// Hidden until arrive places it at its starting point.
				station.node("item_" + slot).ifPresent(n -> n.setVisible(false));
			}
		}
		var data = state.data();
		String id = data.getString("making");
		ResourceLocation key = id.isEmpty() ? null : ResourceLocation.tryParse(id);
		making = key == null ? Optional.empty()
				: recipes.stream().filter(r -> r.id().equals(key)).findFirst();
		// Kept after the state clears making, since done needs to know the recipe once it has
		// finished.
		making.ifPresent(r -> lastMaking = r);
		readLiquids(station);
		int poured = data.getInt("poured_n");
		// The poured list is only read when the counter went up; entries that resolve to air are
		// dropped.
		if (pouredSeen >= 0 && poured > pouredSeen) {
			for (Tag entry : data.getList("poured", Tag.TAG_STRING)) {
				var item = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(entry.getAsString()));
				if (item != Items.AIR) toPour.add(new ItemStack(item));
			}
		}
		pouredSeen = poured;
		int made = data.getInt("made_n");
		if (madeSeen >= 0 && made > madeSeen) done(station, data);
		madeSeen = made;
		int stirred = data.getInt("stirred");
		// Fires one stir effect per change, however many strokes the counter moved by.
		if (stirred > stirredSeen) stirred(station);
		stirredSeen = stirred;
	}

	/** The liquids' colour, averaged per channel by amount, and the food's, an
	    even average over the filled slots. */
	private void readLiquids(StationView station) {
		var bowl = bowl(station);
		List<KitchenBowl.Liquid> liquids = bowl == null ? List.of() : bowl.handson$liquids();
		float r = 0, g = 0, b = 0, weight = 0;
		for (var liquid : liquids) {
			var bottle = KitchenBowl.shown(liquid.fluid(), 250);
			int color = liquid.fluid().equals(ResourceLocation.withDefaultNamespace("water")) ? WATER
					: bottle.isEmpty() ? UNKNOWN_LIQUID : KitchenLooks.liquidColor(bottle);
			// Each channel is weighted by amount: 300 units with red 60 and 100 units with red 200
			// give (60×300 + 200×100) / 400 = 95.
			float w = liquid.amount();
			r += (color >> 16 & 0xFF) * w;
			g += (color >> 8 & 0xFF) * w;
			b += (color & 0xFF) * w;
			weight += w;
		}
		// wet flips the usability cache because usable() depends on whether the bowl holds liquid.
		boolean wasWet = wet;
		wet = weight > 0;
		/* What is usable depends on whether there is liquid in the bowl. */
		if (wet != wasWet) usable.clear();
		// With no liquid the previous liquid colour is kept, but batter then uses the food colour
		// alone.
		if (wet)
			liquidColor = 0xFF000000 | Math.round(r / weight) << 16 | Math.round(g / weight) << 8
					| Math.round(b / weight);
		float fr = 0, fg = 0, fb = 0;
		int count = 0;
		for (var stack : shown) {
			if (stack.isEmpty()) continue;
			// A cracked egg counts as one fixed colour; any other food uses its main colour made
			// opaque.
			int color = KitchenLooks.isCracked(stack) ? 0xFFF2DC9A : 0xFF000000 | FoodColors.main(stack);
			fr += color >> 16 & 0xFF;
			fg += color >> 8 & 0xFF;
			fb += color & 0xFF;
			count++;
		}
		// With no food the previous food colour stays.
		if (count > 0)
			foodColor = 0xFF000000 | Math.round(fr / count) << 16 | Math.round(fg / count) << 8
					| Math.round(fb / count);
	}

	/** Groups the slots by item, and stacks the slots of one item in layers. */
	private void layOut() {
		// Kinds are numbered by first appearance in slot order: slots flour, sugar, flour give
		// flour kind 0 and sugar kind 1, and the second flour slot gets layer 1.
		List<Item> seen = new ArrayList<>();
		for (var stack : shown)
			if (!stack.isEmpty() && !seen.contains(stack.getItem())) seen.add(stack.getItem());
		kinds = seen.size();
		// Sized at least 1 so the array exists even for an empty bowl.
		int[] layers = new int[Math.max(1, kinds)];
		for (int i = 0; i < SLOTS; i++) {
			if (shown[i].isEmpty()) {
				kindOf[i] = -1;
			} else {
				int kind = seen.indexOf(shown[i].getItem());
				kindOf[i] = kind;
				layerOf[i] = layers[kind]++;
			}
		}
	}

	/** How high the batter's surface sits, which follows how full the bowl is. */
	private float surface() {
		// At level 0.5 the surface sits at 1 + 4.5 × 0.5 = 3.25 pixels.
		return FLOOR + DEPTH * level;
	}

	/**
	 * Fill of the batter, eased each frame toward the batter tank's amount divided by 100.
	 */
	private float level;
	private int liquidColor = WATER;
	private boolean wet;
	private int foodColor = 0xFFE8DCC0;
	/**
	 * Batter colour last sent to the node, 0 until batter first runs; also the tint of splashes
	 * and drips.
	 */
	private int shownColor;

	/**
	 * One stir effect at the tip, which sits 8 pixels from the node's corner: a ripple always,
	 * then a splash and scoop sound when there is batter, or a dry scrape otherwise.
	 */
	private void stirred(StationView station) {
		float gx = 8f + tipX;
		float gz = 8f + tipZ;
		station.node("batter").ifPresent(n -> n.ripple(gx, gz, 0.3f));
		if (level > 0.02f) {
			station.spawnParticles(DiegesisParticles.SPLASH,
					new Vector3f(gx, surface(), gz), new Vector3f(0, 3, 0), 0.4f, 2, shownColor);
			station.playSound(PotSounds.SCOOP, "batter", 0.18f,
					1.4f + station.level().getRandom().nextFloat() * 0.2f);
		} else station.playSound(SoundEvents.SAND_STEP, "batter", 0.12f, 1.6f);
	}

	private void done(StationView station, CompoundTag data) {
		// Starts the badge swell from now.
		doneAt = time;
		var made = BuiltInRegistries.ITEM.get(
				ResourceLocation.tryParse(data.getString("made")));
		station.spawnParticles(DiegesisParticles.GLINT,
				new Vector3f(8f, surface() + 0.5f, 8f),
				new Vector3f(0, 2, 0), 3, 6, 0xFFFFE6A0);
		// Chimes only while the station is in use; the glint is shown either way.
		if (station.isInUse()) {
			station.playSound(SoundEvents.NOTE_BLOCK_CHIME.value(), "badge", 0.35f, 1.26f);
			station.playSound(SoundEvents.NOTE_BLOCK_CHIME.value(), "badge", 0.30f, 1.5f);
		}
		// Only the focused viewer sees the result dipped or lifted out, and only when the made id
		// names an item.
		if (made == Items.AIR || !station.isFocused()) return;
		/* A recipe made in a container is dipped out in it; otherwise the result
		   itself is lifted out. */
		var recipe = lastMaking;
		if (recipe != null && recipe.hasContainer()) {
			dipFrom(station, recipe.container().getItem(), made,
					() -> station.playSound(PotSounds.SCOOP, "batter", 0.45f, 1.1f));
		} else {
			station.node("dipper").ifPresent(n -> {
				KitchenMotions.showItem(n, made, DIP_SIZE, -1);
				n.moveTo(DIP_AT.x, surface() - 0.5f, DIP_AT.z, 0);
			});
			// Starting lifting at 0 hands the dipper node to lift.
			lifting = 0;
			liftAway = FromPlayer.point(station, 16f, 0, 1)
					.orElse(new Vector3f(8, 14, 0));
			station.playSound(PotSounds.PLOP, "batter", 0.4f, 1.2f);
		}
	}

	/** A container being dipped into the batter and carried off; null when
	    none is. */
	private KitchenMotions.Dip dip;
	/**
	 * Sets up the dipper to hold the tool above the batter, then lets a Dip motion carry it down,
	 * fill it with the shown item and take it to the player, running whenDipped along the way.
	 */
	private void dipFrom(StationView station, Item tool, Item shown, Runnable whenDipped) {
		var dipper = station.node("dipper");
		if (dipper.isEmpty()) return;
		// Any lift in progress is cancelled, since it drives the same dipper node.
		lifting = Float.NaN;
		var under = new Vector3f(DIP_AT.x, surface() + 3f, DIP_AT.z);
		var away = FromPlayer.point(station, 16f, 0, 1)
				.orElse(new Vector3f(8, 14, 0));
		KitchenMotions.showItem(dipper.get(), tool, DIP_SIZE, -1);
		dipper.get().moveTo(under.x, under.y, under.z, 0);
		dipper.get().rotateTo(0, 0, 0, 0);
		dip = new KitchenMotions.Dip(dipper.get(), shown,
				under, new Vector3f(), away, this::surface,
				station.node("batter").orElse(null), 0.45f, DIP_SIZE,
				0xFF000000 | shownColor, whenDipped);
	}

	@Override public void frame(StationView station, float dt) {
		// Advanced before anything else, so every step this frame reads the same time.
		time += dt;
		var state = station.state();
		boolean inUse = station.isInUse();
		// The progress control serves as work for colour, layout, shrinking and the badge.
		float work = state.getControl("progress");
		batter(station, dt, work);
		spoon(station, dt);
		/* The swirl dies away by half every half-life once nothing drives it. */
		swirl *= (float) Math.pow(0.5, dt / SWIRL_HALF_LIFE);
		// swirl is in radians per second, so this adds the turn made during the frame.
		swirlAngle += swirl * dt;
		station.node("batter").ifPresent(n -> n.setCurrent(swirl));

		// Per slot: food redraws the visual when the item changes, arrive advances the timers, and
		// place moves the node along its flight or toward its place.
		for (int i = 0; i < SLOTS; i++) {
			food(station, i);
			arrive(station, i, dt);
			place(station, i, dt, work);
		}
		pours(station, dt);
		// The dip clears itself once its motion reports it is done.
		if (dip != null && !dip.frame(station, dt)) dip = null;

		lift(station, dt);
		yolk(station, dt);

		station.node("mouth").ifPresent(n -> n.setEnabled(inUse));

		book.frame(station, dt);
		float appear = RecipeBook.appear(station);
		// The badge needs both use and the book's appear check, and shows only once the book is
		// more than 8% appeared.
		boolean inUseHere = inUse && RecipeBook.isWorkedAt(station);
		badge(station, inUseHere && appear > .08f, work);
		float swell = badgeSwell();
		for (String badge : BADGE_PARTS)
			station.node(badge).ifPresent(n -> n.scaleTo(appear * swell, 0f));
	}

	/** The batter's level and colour: the liquid mixed with the food, turning
	    toward the result as the work progresses. */
	private void batter(StationView station, float dt, float work) {
		var node = station.node("batter");
		if (node.isEmpty()) return;
		float target = station.state().getTank("batter").amount() / 100f;
		// At dt 0.05 the level closes 15% of the gap to the tank each frame.
		level = Mth.lerp(Math.min(1f, dt * 3f), level, target);

		// In a wet bowl the food weight rises from 0.25 at no work to 0.625 at full work; a dry
		// bowl shows the food colour alone.
		int base = wet ? KitchenLooks.mix(liquidColor, foodColor, FOOD_TINT + (1 - FOOD_TINT) * work * 0.5f)
				: foodColor;
		int color = making.map(n -> KitchenLooks.mix(base, 0xFF000000 | FoodColors.main(n.result()),
				TURNING * KitchenMotions.smooth(work)))
				.orElse(base);
		color = BATTER_ALPHA << 24 | (color & 0xFFFFFF);
		// Only pushed to the node when it differs from the last colour sent.
		if (color != shownColor) node.get().setLiquidColor(shownColor = color);
		node.get().setMottle(0.15f + 0.25f * work);

		// The batter is only drawn while the station is in use.
		node.get().setVisible(station.isInUse());
	}

	/** The spoon follows this player's cursor while stirred, another player's
	    reported position while they stir, and rests otherwise. */
	private void spoon(StationView station, float dt) {
		var spoon = station.node("spoon").orElse(null);
		var item = station.node("spoon_item").orElse(null);
		if (spoon == null || item == null) return;
		var state = station.state();
		// Another player is taken as stirring only while this one is not stroking.
		boolean others = state.getControl("stirring") > 0.5f && !stroking;
		int from = utensilSlot(station);
		var held = utensilAt(from);
		// With no utensil of their own but a stir in progress, the spoon shows the first item the
		// recipe's utensil accepts.
		if (held.isEmpty() && (others || stroking) && making.isPresent()) {
			var stacks = RecipeParts.items(making.get().utensil());
			held = stacks.length > 0 ? stacks[0] : ItemStack.EMPTY;
		}
		boolean shown = station.isInUse() && making.isPresent() && !held.isEmpty();
		spoon.setVisible(shown);
		/* -2 means the player has no fitting utensil. */
		spoon.setEnabled(shown && station.isFocused() && from > -2);
		if (!shown) {
			// While the spoon is hidden a stroke survives only if the station is focused.
			stroking = stroking && station.isFocused();
			return;
		}
		// The spoon's item is rebuilt only when its item changes.
		if (held.getItem() != drawnUtensil) {
			drawnUtensil = held.getItem();
			/* A flat item is laid along the handle; a block model stands. */
			var part = Minecraft.getInstance().getItemRenderer().getModel(held, station.level(), null, 0);
			// Items whose GUI model does not use block lighting are treated as flat and laid along
			// the handle.
			flatUtensil = !part.usesBlockLight();
			item.setVisual(Visual.ofItem(drawnUtensil).withAnchor(ICON_MIDDLE));
			item.scaleTo(SPOON_SCALE, 0);
			item.rotateTo(0, 0, flatUtensil ? FLAT_TURN : MODEL_TURN, 0);
			item.moveTo(0, flatUtensil ? FLAT_END : MODEL_END, 0, 0);
		}
		// Only a stroke on a focused station follows the cursor; without one the spoon is tinted
		// as offered unless another player stirs.
		boolean hand = stroking && station.isFocused();
		item.setTint(hand || others ? 0xFFFFFFFF : OFFERED);
		float px = REST_X, pz = REST_Z;
		if (hand) {
			// The cursor is projected onto the batter's surface height.
			var at = station.cursorOn(surface());
			if (at.isPresent()) {
				float dx = at.get().x - 8f, dz = at.get().z - 8f;
				float over = (float) Math.hypot(dx, dz);
				// The tip is held within reach: a cursor 7.2 pixels out gives cap 0.5 and a tip
				// 3.6 pixels out in the same direction.
				float cap = over > REACH ? REACH / over : 1f;
				px = dx * cap;
				pz = dz * cap;
			} else {
				/* Off the surface the spoon waits where it last was. */
				px = tipX;
				pz = tipZ;
			}
		} else if (others) {
			px = state.getControl("spoon_x") * REACH;
			pz = state.getControl("spoon_z") * REACH;
		}
		// Framerate-independent easing: at dt 0.05 and pull 20 the tip covers 1 − e^-1, about 63%,
		// of the gap each frame.
		float pull = hand ? 20f : others ? 9f : 5f;
		float stepX = (px - tipX) * (1 - (float) Math.exp(-dt * pull));
		float stepZ = (pz - tipZ) * (1 - (float) Math.exp(-dt * pull));
		tipX += stepX;
		tipZ += stepZ;
		float drift = (float) Math.hypot(stepX, stepZ);
		/* The batter turns by how far the spoon goes around the centre, and
		   only while it is stirred. */
		boolean stirred = hand || others;
		// Within 0.8 pixels of the centre the bearing is unsteady, so it is dropped and the next
		// frame starts afresh.
		if (stirred && dt > 0 && Math.hypot(tipX, tipZ) > .8f) {
			float bearing = (float) Mth.atan2(tipZ, tipX);
			if (!Float.isNaN(tipAngle)) {
				// Wrapping keeps the step short, so going from 179 to -179 degrees counts as +2
				// degrees, not -358.
				float spun = Mth.wrapDegrees((bearing - tipAngle) * Mth.RAD_TO_DEG) * Mth.DEG_TO_RAD;
				float turned = spun / dt;
				// The swirl is only pushed harder or reversed here; slowing is left to the decay
				// in frame.
				if (Math.abs(turned * SWIRL_TAKES) > Math.abs(swirl)
						|| !Mth.equal(Math.signum(turned), Math.signum(swirl)))
					swirl = Mth.lerp(Math.min(1, dt * 3), swirl, turned * SWIRL_TAKES);
			}
			tipAngle = bearing;
		} else tipAngle = Float.NaN;
		// Small moves leave no wake, so a still spoon does not keep stirring up the surface.
		if (stirred && drift > .005f) {
			float gx = 8f + tipX, gz = 8f + tipZ;
			station.node("batter").ifPresent(n -> n.leaveWake(gx, gz));
		}

		// Volume grows with the swirl up to 6 radians per second and is halved in a dry bowl,
		// where the pitch is also higher.
		station.loopSound("stir", PotSounds.STIR,
				Math.min(1, Math.abs(swirl) / 6f) * STIR_VOLUME * (level > .02f ? 1 : .5f),
				level > .02f ? 1.15f : 1.45f);
		// Positions are sent at most every 0.06 seconds and only when the tip moved, together with
		// the utensil's slot.
		if (hand) {
			sendClock -= dt;
			if (sendClock <= 0 && drift > .002f) {
				sendClock = SEND_INTERVAL;
				/* Sent as a fraction of the reach. */
				var where = new CompoundTag();
				where.putFloat("x", tipX / REACH);
				where.putFloat("z", tipZ / REACH);
				where.putInt("from", from);
				station.sendAction("stir", where);
			}
		}

		// A nearly empty bowl keeps the spoon at a fixed low height instead of following the
		// surface.
		float buried = level > .02f ? surface() - .6f : 1.5f;
		spoon.moveTo(tipX, buried - 1f, tipZ, 0);

		/* While stirred the spoon leans outward with the tip; at rest it leans
		   a fixed way. */
		Vector3f leanTo = stirred
				? new Vector3f(tipX / REACH * HELD_LEAN, 1f, tipZ / REACH * HELD_LEAN)
				: new Vector3f(REST_LEAN);
		// The rotation takes straight up to the lean direction, then is read back as YXZ angles in
		// degrees for rotateTo.
		lean.rotationTo(new Vector3f(0, 1, 0), leanTo.normalize());
		var euler = lean.getEulerAnglesYXZ(new Vector3f()).mul(Mth.RAD_TO_DEG);
		spoon.rotateTo(euler.x, euler.y, euler.z, 0);
	}

	/** The slot holding a utensil the current recipe takes: -1 for the carried
	    stack, -2 when there is none. */
	private int utensilSlot(StationView station) {
		var player = Minecraft.getInstance().player;
		// Without a player, focus or recipe there is nothing to search.
		if (player == null || !station.isFocused() || making.isEmpty()) return -2;
		Ingredient need = making.get().utensil();
		if (need.test(player.inventoryMenu.getCarried())) return -1;
		Inventory inv = player.getInventory();
		// Search order is carried stack, then the selected slot, then the whole inventory from
		// slot 0.
		if (need.test(inv.getSelected())) return inv.selected;
		for (int i = 0; i < inv.getContainerSize(); i++)
			if (need.test(inv.getItem(i))) return i;
		return -2;
	}

	/** What the slot found by {@link #utensilSlot(StationView)} holds. */
	private static ItemStack utensilAt(int slot) {
		LocalPlayer player = Minecraft.getInstance().player;
		// Any slot below -1 means no utensil.
		if (player == null || slot < -1) return ItemStack.EMPTY;
		return slot == -1 ? player.inventoryMenu.getCarried()
				: player.getInventory().getItem(slot);
	}

	/**
	 * Shows the item in a slot's food node, redrawing only when the item differs from the last one
	 * drawn.
	 */
	private void food(StationView station, int slot) {
		var stack = shown[slot];
		var item = stack.isEmpty() ? null : stack.getItem();
		if (item == drawnFood[slot]) return;
		drawnFood[slot] = item;
		station.node("food_" + slot).ifPresent(n -> {
			n.setVisible(item != null);
			if (item == null) return;
			/* A cracked egg is drawn as its opened contents, tinted. */
			boolean cracked = KitchenLooks.isCracked(stack);
			n.setVisual(Visual.ofItem(
					cracked ? KitchenLooks.opened(stack).getItem() : item)
					.withAnchor(ICON_MIDDLE));
			n.setTint(cracked ? 0xC8E6E2D8 : 0xFFFFFFFF);
		});
	}

	/**
	 * Two phases: the delay before starting, then the flight. When the delay runs out a cracked
	 * egg is handed to a hand if one is available; everything else starts flying from its arrival
	 * point.
	 */
	private void arrive(StationView station, int slot, float dt) {
		if (!Float.isNaN(arriveIn[slot])) {
			arriveIn[slot] -= dt;
			if (arriveIn[slot] > 0) return;
			arriveIn[slot] = Float.NaN;
			var stack = shown[slot];
			// If a hand or spill node is missing the egg falls through and flies in like any other
			// item.
			if (KitchenLooks.isCracked(stack) && cracking[slot] == null) {
				int hand = nextHand();
				var arm = station.node("hand_" + hand).orElse(null);
				var egg = station.node("spill_" + hand).orElse(null);
				if (arm != null && egg != null) {
					// The egg rests at its place for no work, moved from the item offset into bowl
					// coordinates.
					var rest = home(slot, 0).add(8f, 1f, 8f);
					cracking[slot] = new KitchenMotions.Crack(
							arm, egg, stack, arriveFrom[slot], RIM_AT, rest,
							this::surface, station.node("batter").orElse(null),
							ARRIVE_ARC, 3f, false, 0);
					hands[hand] = cracking[slot];
					return;
				}
			}
			/* Anything else flies in from the player. */
			flying[slot] = 0;
			// Item nodes are positioned relative to (8, 1, 8), so the arrival point is shifted the
			// same way.
			var from = new Vector3f(arriveFrom[slot]).sub(8f, 1f, 8f);
			at[slot].set(from);
			station.node("item_" + slot).ifPresent(n -> {
				n.moveTo(from.x, from.y, from.z, 0);
				n.setVisible(true);
			});
			return;
		}
		if (Float.isNaN(flying[slot])) return;
		float was = flying[slot];
		flying[slot] += dt;
		// Landing is caught on the frame the flight time crosses ARRIVE_TIME, so it fires once.
		if (was < ARRIVE_TIME && flying[slot] >= ARRIVE_TIME) {
			flying[slot] = Float.NaN;
			var landedAt = new Vector3f(at[slot]).add(8f, 1f, 8f);
			if (level > .02f) {
				station.node("batter").ifPresent(n -> n.ripple(landedAt.x, landedAt.z, 0.45f));
				station.spawnParticles(DiegesisParticles.SPLASH, landedAt,
						new Vector3f(0, 5, 0), 0.6f, 4, 0xFF000000 | shownColor);
				station.playSound(PotSounds.PLOP, "item_" + slot, 0.25f, 1.5f);
			} else station.playSound(SoundEvents.WOOD_HIT, "item_" + slot, 0.2f, 1.6f);
		}
	}

	/** Frees a hand, forgetting any egg it was cracking. */
	private void free(int hand) {
		// Clears every slot pointing to this motion, so that slot's item is drawn again by place.
		for (int i = 0; i < SLOTS; i++)
			if (cracking[i] == hands[hand]) cracking[i] = null;
		hands[hand] = null;
	}

	private int nextHand;
	private float pourClock;

	/** The next free hand, taking turns; when all are busy, the next one in
	    turn is stopped and taken. */
	private int nextHand() {
		// Search starts at nextHand and moves it past the hand found, so hands are used in turn.
		for (int k = 0; k < HANDS; k++) {
			int hand = (nextHand + k) % HANDS;
			if (hands[hand] == null) {
				nextHand = (hand + 1) % HANDS;
				return hand;
			}
		}
		// With all four busy the hand next in turn is stopped and reused.
		int hand = nextHand;
		hands[hand].stop();
		free(hand);
		nextHand = (hand + 1) % HANDS;
		return hand;
	}

	/** Where a settled ingredient sits: its kind's part of the circle, its own
	    layer within the kind, drawn in and sunk as the work progresses. */
	private Vector3f home(int slot, float work) {
		// An empty slot is treated as kind 0 so the angle stays defined.
		int kind = Math.max(0, kindOf[slot]);
		// Kinds sit evenly around the circle and turn with the swirl: with 3 kinds they are 120
		// degrees apart, starting 0.6 radians past the swirl angle.
		float angle = swirlAngle + kind * Mth.TWO_PI / Math.max(1, kinds) + 0.6f;
		float spread = kinds <= 1 ? .6f : KINDS_RADIUS * (1 - 0.35f * work);
		// A wet bowl puts items just under the surface and a dry one on the floor; layers raise
		// them, work sinks them, and they never go below 0.05.
		float sunk = level > .02f ? surface() - 1f + 0.05f : 0.05f;
		sunk += PILE_STEP * layerOf[slot] - MIXED_SINK * work;
		return new Vector3f(Mth.cos(angle) * spread,
				Math.max(0.05f, sunk),
				Mth.sin(angle) * spread);
	}

	/**
	 * Moves a slot's node: along the arc while flying, otherwise easing toward home; it waits
	 * while an arrival is still pending.
	 */
	private void place(StationView station, int slot, float dt, float work) {
		var node = station.node("item_" + slot);
		if (node.isEmpty() || !Float.isNaN(arriveIn[slot]) || shown[slot].isEmpty()) return;
		var goal = home(slot, work);
		if (!Float.isNaN(flying[slot])) {
			/* In flight: an arc from where it came from to its place. */
			float t = Math.min(1f, flying[slot] / ARRIVE_TIME);
			// Eased along the straight line with a sine lift on top, peaking at 3 pixels halfway.
			var from = new Vector3f(arriveFrom[slot]).sub(8f, 1f, 8f);
			at[slot].set(from).lerp(goal, KitchenMotions.smooth(t))
					.add(0, ARRIVE_ARC * Mth.sin(Mth.PI * t), 0);
		} else at[slot].lerp(goal, Math.min(1f, dt * SETTLE));
		// The turn mixes the layer, the kind and 60% of the swirl, so kinds and layers face
		// different ways.
		node.get().moveTo(at[slot].x, at[slot].y, at[slot].z, 0);
		node.get().rotateTo(0, PILE_TURN * layerOf[slot] + 25f * kindOf[slot]
				+ swirlAngle * Mth.RAD_TO_DEG * 0.6f, 0, 0);
		/* An egg still being cracked is drawn by the hand, not here. */
		boolean landed = cracking[slot] == null;
		// && binds tighter than ||, so an item in flight shows even when the station is not in
		// use.
		node.get().setVisible(station.isInUse() && landed || !Float.isNaN(flying[slot]));
		/* Ingredients shrink as they are mixed in. */
		station.node("food_" + slot).ifPresent(n ->
				n.scaleTo(FOOD_SCALE * Mth.lerp(KitchenMotions.smooth(work),
						1f, MIXED_SIZE), 0));
	}

	/**
	 * Runs every hand's motion and frees the finished ones, then starts at most one queued pour
	 * per POUR_STAGGER.
	 */
	private void pours(StationView station, float dt) {
		for (int hand = 0; hand < HANDS; hand++)
			if (hands[hand] != null && !hands[hand].frame(station, dt)) free(hand);
		pourClock -= dt;
		if (toPour.isEmpty() || pourClock > 0) return;
		// The item is taken from the queue before the node checks, so a missing node drops that
		// pour.
		var tool = toPour.poll();
		pourClock = POUR_STAGGER;
		int hand = nextHand();
		var arm = station.node("hand_" + hand).orElse(null);
		if (arm == null) return;
		var from = FromPlayer.point(station, 16f, 0, 1)
				.orElse(new Vector3f(8f, 16f, 0));
		// A cracked egg cracks on the rim instead of pouring, and the yolk rises once it lands.
		if (KitchenLooks.isCracked(tool)) {
			var egg = station.node("spill_" + hand).orElse(null);
			if (egg == null) return;
			/* Cracked over the bowl; the yolk is then lifted back out. */
			var landing = new Vector3f(7.2f, 0, 7.2f);
			hands[hand] = new KitchenMotions.Crack(arm, egg, tool, from,
					RIM_AT, landing, this::surface, station.node("batter").orElse(null),
					ARRIVE_ARC, 3f, true, 0)
					.onLanded(() -> yolkFrom(station, landing));
			return;
		}
		// The batter level is held up by what the tool pours, less half a unit, before the pour
		// starts.
		station.node("batter").ifPresent(n -> n.holdLevel(KitchenMotions.Pour.pouredBy(tool) - 0.5f, 0.6f));
		hands[hand] = new KitchenMotions.Pour(arm, "pour_" + hand, tool, from,
				new Vector3f(POUR_X, 0, POUR_Z), this::surface, "batter",
				HAND_SIZE, -1f, 0f).lipAtLeast(7f);
	}

	/** Shows the yolk rising from where the egg landed and flying back to the
	    player. */
	private void yolkFrom(StationView station, Vector3f landing) {
		// Starts the yolk flight only on the focused station and when the yolk item exists.
		var yolk = BuiltInRegistries.ITEM.get(EGG_YOLK);
		if (yolk == Items.AIR || !station.isFocused()) return;
		station.node("yolk").ifPresent(n -> {
			KitchenMotions.showItem(n, yolk, 2.6f, -1);
			n.moveTo(landing.x, surface() + 0.6f, landing.z, 0);
		});
		// Start and end are fixed now, so yolk only interpolates between them.
		yolkAway.set(FromPlayer.point(station, 16f, 0, 1)
				.orElse(new Vector3f(8f, 14f, 0)));
		yolkStart.set(landing.x, surface() + 0.6f, landing.z);
		yolkFlying = 0;
	}

	private float yolkFlying = Float.NaN;
	private final Vector3f yolkStart = new Vector3f();
	private final Vector3f yolkAway = new Vector3f();

	/**
	 * Moves the yolk along an eased arc 2.5 pixels high, shrinking it from 0.325 to 0.13, and
	 * hides it once YOLK_TIME has passed.
	 */
	private void yolk(StationView station, float dt) {
		if (!Float.isNaN(yolkFlying)) {
			yolkFlying += dt;
			float t = KitchenMotions.smooth(yolkFlying / YOLK_TIME);
			var at = new Vector3f(yolkStart).lerp(yolkAway, t)
					.add(0, 2.5f * Mth.sin(Mth.PI * t), 0);
			station.node("yolk").ifPresent(n -> {
				n.moveTo(at.x, at.y, at.z, 0);
				n.scaleTo(0.325f * (1 - 0.6f * t), 0);
				if (yolkFlying >= YOLK_TIME) n.setVisible(false);
			});
			if (yolkFlying >= YOLK_TIME) yolkFlying = Float.NaN;
		}
	}

	/** The finished item is lifted out, dripping, then flies to the player. */
	private void lift(StationView station, float dt) {
		if (Float.isNaN(lifting)) return;
		lifting += dt;
		var node = station.node("dipper").orElse(null);
		if (node == null) { lifting = Float.NaN; return; }
		// Top of the rise, 3 pixels above the surface.
		float onOut = surface() + 3f;
		if (lifting < LIFT_TIME) {
			float t = KitchenMotions.out(lifting / LIFT_TIME);
			node.moveTo(DIP_AT.x, Mth.lerp(t, surface() - 0.5f, onOut), DIP_AT.z, 0);
			// Drips appear with probability dt × 14 per frame, about 14 a second.
			if (station.level().getRandom().nextFloat() < dt * 14)
				station.spawnParticles(DiegesisParticles.DROPLET,
						new Vector3f(DIP_AT.x, Mth.lerp(t, surface(), onOut) - 1f, DIP_AT.z),
						new Vector3f(0, -2, 0), 0.6f, 1, 0xFF000000 | shownColor);
			return;
		}
		// Second phase: flies from above the dip point to liftAway while shrinking from 0.45 to
		// nothing.
		float t = KitchenMotions.smooth((lifting - LIFT_TIME) / AWAY_TIME);
		var at = new Vector3f(DIP_AT.x, onOut, DIP_AT.z).lerp(liftAway, t);
		node.moveTo(at.x, at.y, at.z, 0);
		node.scaleTo(0.45f * (1 - t), 0);
		if (t >= 1f) {
			node.setVisible(false);
			lifting = Float.NaN;
		}
	}

	/** The badge swells briefly when something is finished. */
	private float badgeSwell() {
		// Swell peaks at 1.35 when 0.3 seconds have passed and is 1 outside the 0.6 second window;
		// doneAt starts at -10, so nothing swells at first.
		float since = time - doneAt;
		if (since < 0 || since >= DONE_TIME) return 1f;
		return 1f + DONE_SWELL * Mth.sin(Mth.PI * since / DONE_TIME);
	}

	/**
	 * Seconds of frames seen by this behaviour; the clock for strokes, swelling and blinking.
	 */
	private float time;

	/** The plate, the progress bar with its track and count, and the preview of
	    what is being made. */
	private static final String[] BADGE_PARTS = {"badge", "dial_track", "dial", "preview"};
	/**
	 * Texture drawn under the tinted plate, bar and text.
	 */
	private static final ResourceLocation BADGE_TEXTURE =
			ResourceLocation.fromNamespaceAndPath("minecraft", "block/white_concrete");

	/**
	 * Shows the plate and dial only while a recipe is being made and the badge is shown, then
	 * rebuilds the bar and count when they change and picks the preview icon.
	 */
	private void badge(StationView station, boolean shown, float work) {
		boolean here = shown && making.isPresent();
		station.node("badge").ifPresent(n -> n.setVisible(here));
		station.node("dial_track").ifPresent(n -> n.setVisible(here));
		station.node("dial").ifPresent(n -> n.setVisible(here));

		/* The bar fills with the progress; the text counts the sets when more
		   than one is made, up to 99. */
		var data = station.state().data();
		int need = data.getInt("sets");
		// At work 0.5 the bar fills 7 of its 14 pixels; a count of 3 sets reads "x3", and more
		// than 99 reads "x99".
		int fill = Math.round(work * BAR_LENGTH);
		String readout = need > 1 ? "x" + Math.min(need, 99) : "";
		String drawn = fill + "/" + readout;
		// Bar length and text together form the key, so meshes are only rebuilt when either
		// changes.
		if (!drawn.equals(drawnDial)) {
			drawnDial = drawn;
			var track = MeshShape.builder();
			PotBehavior.pixels(track, BAR_LEFT, BAR_TOP, BAR_LENGTH, 1);
			station.node("dial_track").ifPresent(n -> n.setShape(track.build(), BADGE_TEXTURE, true));
			var shape = MeshShape.builder();
			if (fill > 0) PotBehavior.pixels(shape, BAR_LEFT, BAR_TOP, fill, 1);
			text(shape, readout);
			station.node("dial").ifPresent(
					n -> n.setShape(fill > 0 || !readout.isEmpty() ? shape.build() : null,
							BADGE_TEXTURE, true));
		}

		/* The preview asks for a wanted container, or for the utensil when the
		   player has none; otherwise it shows the result. */
		Item wait = null;
		// A container the station wants takes precedence over a missing utensil.
		String wanted = data.getString("wants");
		if (!wanted.isEmpty()) {
			var container = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(wanted));
			wait = container == Items.AIR ? null : container;
		} else if (making.isPresent() && utensilSlot(station) < -1) {
			var utensils = RecipeParts.items(making.get().utensil());
			wait = utensils.length > 0 ? utensils[0].getItem() : null;
		}
		var ask = wait;
		station.node("preview").ifPresent(n -> {
			/* Blinks while it is asking for something. */
			n.setVisible(here && (ask == null || Mth.sin(time * 9f) > -.3f));
			if (!here) return;
			// Without an ask the preview shows the recipe's result.
			var icon = ask != null ? ask : making.get().result().getItem();
			if (shownIcon != icon) {
				shownIcon = icon;
				n.setVisual(Visual.ofItem(icon).withAnchor(ICON_MIDDLE));
			}
			n.setTooltip(ask != null ? new ItemStack(ask).getHoverName()
					: making.get().result().getHoverName());
		});
	}

	/** The same pixel digits as the pot's dial, centred under the bar. */
	private static void text(MeshShape.Builder shape, String text) {
		// Width assumes four columns per character minus the last gap: "x3" is 7 wide.
		int width = -1;
		for (char c : text.toCharArray()) width += 4;
		int left = -width / 2;
		// For "x3" left is -3, then -4 because the width is odd.
		if (width % 2 == 1) left -= 1;
		for (char c : text.toCharArray()) {
			// Digits index the pot's digit glyphs by their offset from '0'.
			String[] glyph = c == 'x' ? TIMES : PotBehavior.DIGITS[c - '0'];
			for (int y = 0; y < glyph.length; y++)
				for (int x = 0; x < glyph[y].length(); x++)
					if (glyph[y].charAt(x) == '#')
						PotBehavior.pixels(shape, left + x, TEXT_TOP + y, 1, 1);
			// Advances by the glyph's width plus one column of space.
			left += glyph[0].length() + 1;
		}
	}
}
