/*
 * Draws and animates the two pieces on a grill station on the client, and turns clicks and item
 * use into actions sent to the server. `refresh` compares what the state reports at each place
 * with what is drawn (`shown` and `shownLook`), redraws a piece only when its look key changes,
 * and animates new arrivals unless `quiet` is set. All timing runs on `clock`, which `frame`
 * advances: `after` queues runnables against it, and fields such as `heldUntil`, `leavingUntil`
 * and `seasonedFrom` are compared with it. Server effects trigger the turn, take, refuse and
 * seasoning animations, and `heat` spawns particles and sizzles each frame while the grill is lit.
 */
package com.galtaria.handson_delight.client;

import com.galtaria.diegesis.api.client.DiegesisParticles;
import com.galtaria.diegesis.api.client.NodeView;
import com.galtaria.diegesis.api.client.StationBehavior;
import com.galtaria.diegesis.api.client.StationView;
import com.galtaria.diegesis.api.event.SceneEvent;
import com.galtaria.diegesis.api.scene.Visual;
import com.galtaria.diegesis.api.state.StationState;
import com.galtaria.handson_delight.FarmersDelightContent;
import com.galtaria.handson_delight.station.GrillStation;
import com.galtaria.handson_delight.station.KitchenGrill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Client-side behaviour of the grill station: draws the two pieces on the grate, animates them
 * going on, being turned and coming off, shows their seasoning, and gives off heat shimmer,
 * steam, smoke and sizzling while the grill is lit.
 */
public final class GrillBehavior implements StationBehavior
{

    /** Size of a piece's voxel model, in pixels. */
    private static final float SIZE = 8.5F;
    /** Height of the grate surface, in pixels. */
    private static final float TOP = 15.05F;
    private static final float APART = 3.2F;
    /** Base yaw of the pieces on the grate. */
    private static final float ALONG = 45.0F;
    /** Tint a piece fades towards as it burns. */
    private static final int BURNING = 0xFF4E3B2E;
    /** Duration of the hop when a piece comes from the player or is turned. */
    private static final float FLIGHT = 0.32F;
    /**
     * Upward speed given to the bursts of steam, smoke and glint spawned from a piece when it
     * changes, lands or is turned.
     */
    private static final float RISE = 3.0F;
    /**
     * Length of the straight-down drop in `land`, and also the delay before the landing puff for a
     * single piece.
     */
    private static final float LAND_TIME = 0.2F;
    /**
     * Height a piece starts from when it flies in from the player; it is also passed as the
     * distance to `FromPlayer.offset`.
     */
    private static final float LAND_FROM = 4.0F;
    /** Delay between pieces landing when several arrive at once. */
    private static final float PIECE_STAGGER = 0.14F;
    private static final float PLAYER_LAND_TIME = 0.32F;
    private static final float AWAY_TIME = 0.3F;
    /** How long a taken stack is kept off the grate while the server catches up. */
    private static final float LEAVING_TIME = 1F;
    /** Heat shimmer particles per second while lit. */
    private static final float SHIMMER_RATE = 1.6F;
    /** Steam particles per second per cooking piece. */
    private static final float VAPOUR_RATE = 0.9F;
    /** Smoke particles per second per waiting piece. */
    private static final float SMOKE_RATE = 2.5F;
    /** Extra smoke per second, scaled by how far the pieces have burnt. */
    private static final float BURN_SMOKE_RATE = 6F;
    /**
     * Seconds between sizzles while pieces are only cooking.
     */
    private static final float SIZZLE_TIME = 1.6F;
    /**
     * Shorter gap between sizzles while a piece is waiting or burning.
     */
    private static final float WAITING_SIZZLE_TIME = 1.1F;
    /**
     * Size of the hand model used in the seasoning shake.
     */
    private static final float HAND_SIZE = 3.6F;
    /** Thickness of the seasoning layer over a piece. */
    private static final float FILM_THICK = 0.12F;
    /** Coverage of spice specks. */
    private static final float SPECKLED = 0.22F;
    /** Coverage of sauce. */
    private static final float GLAZED = 0.6F;

    /** How many lift nodes are cycled through for stacks lifted off or refused. */
    private static final int GHOSTS = 3;

    /**
     * Pages painted by `book`, which is set as the painter of the `book_open` node in
     * `onSceneReady`.
     */
    private final GrillBook pages = new GrillBook();
    private final RecipeBook book = new RecipeBook(pages);
    /**
     * Caches whether each item passes the inventory filter; it is cleared on every open so the
     * answer is worked out again each time.
     */
    private final Map<Item, Boolean> usable = new HashMap<>();
    /**
     * Source for all particle jitter, sizzle pitch and choice of piece.
     */
    private final RandomSource random = RandomSource.create();
    /** What is drawn at each place; compared against the state to find what changed. */
    private final ItemStack[] shown = new ItemStack[2];
    /** Look key of what is drawn at each place; the model is only rebuilt when it changes. */
    private final String[] shownLook = new String[2];
    /**
     * A stack that was just taken from a place; while it is set, `onGrill` hides that same stack
     * if the state still reports it, until `leavingUntil` passes.
     */
    private final ItemStack[] leaving = new ItemStack[2];
    /**
     * Clock time until which `leaving` may hide its stack.
     */
    private final float[] leavingUntil = new float[2];
    /**
     * Clock time of the last turn at each place; `heat`, `onEvent` and `onEffect` measure the gap
     * since then.
     */
    private final float[] turnedAt = new float[2];
    /**
     * Clock time until which `heldTurned` overrides the state's `turned` flag, so the old look
     * stays through the first half of a flip.
     */
    private final float[] heldUntil = new float[2];
    /**
     * The turned flag shown while `heldUntil` has not passed.
     */
    private final boolean[] heldTurned = new boolean[2];
    /**
     * Clock time from which the seasoning dressing may show; the default of zero means it shows at
     * once.
     */
    private final float[] seasonedFrom = new float[2];
    /**
     * Motion running at each place, currently the seasoning shake; `frame` steps it until it
     * reports it is done.
     */
    private final KitchenMotions.Motion[] going = new KitchenMotions.Motion[2];
    /**
     * Delayed runnables, each due at an absolute clock time.
     */
    private final List<Step> steps = new ArrayList<>();
    /**
     * Suppresses the reaction to pieces arriving, so the state already present when the scene
     * becomes ready does not animate in.
     */
    private boolean quiet = true;

    /**
     * Seconds accumulated from frame deltas; every timing field is measured against it.
     */
    private float clock;
    /**
     * Fractional particle counts carried between frames, so low rates still emit over time.
     */
    private float shimmer;
    private float vapour;
    private float smoke;
    /**
     * Countdown to the next sizzle sound.
     */
    private float sizzle;
    /**
     * Index of the lift node used last; `ghost` advances it before each use.
     */
    private int ghost;

    /**
     * A runnable due once `clock` reaches `at`.
     */
    private record Step(float at, Runnable run)
    {

    }

    /**
     * Starts every place empty, and puts `turnedAt` far in the past so the turn-gap checks pass
     * from the start.
     */
    public GrillBehavior(final StationView view)
    {
        Arrays.fill(this.shown, ItemStack.EMPTY);
        Arrays.fill(this.leaving, ItemStack.EMPTY);
        Arrays.fill(this.turnedAt, -10.0F);
    }

    /**
     * Clearing `shown` and `shownLook` forces `refresh` to redraw both places from the state,
     * while `quiet` stops those pieces from animating in; `refresh` clears `quiet` at its end.
     */
    @Override
    public void onSceneReady(final StationView view)
    {
        /* Whatever is on the grill now is not news: suppress every reaction to it. */
        Arrays.fill(this.shown, ItemStack.EMPTY);
        Arrays.fill(this.shownLook, null);
        Arrays.fill(this.leaving, ItemStack.EMPTY);
        this.steps.clear();
        this.quiet = true;
        view.node("book_open").ifPresent(node -> node.setPainter(this.book));
        this.refresh(view);
    }

    @Override
    public void onOpen(final StationView view)
    {
        // Opens the recipe book along with the station.
        this.book.opened(view);
        /* Only items that can be grilled or used as seasoning are offered from the inventory. */
        this.usable.clear();
        // The result is memoised per item, so a stack is judged only by its item type for the rest
        // of this opening.
        view.setInventoryFilter(stack -> this.usable.computeIfAbsent(stack.getItem(),
                item -> KitchenGrill.grills(view.level(), stack) || KitchenGrill.isSeasoning(stack)));
        final LocalPlayer player = Minecraft.getInstance().player;
        // When the station is opened by using it with nothing on the cursor, the held item is
        // offered as if it had been shift-clicked from the selected hotbar slot; empty or unusable
        // stacks send nothing.
        if (player != null && view.openedByUse() && player.inventoryMenu.getCarried().isEmpty())
        {
            this.onInventoryShiftClick(view, player.getInventory().selected, player.getMainHandItem());
        }
    }

    @Override
    public void onClose(final StationView view)
    {
        this.book.shut(view);
    }

    /**
     * Redraws whenever the server state changes.
     */
    @Override
    public void onStateChanged(final StationView view, final StationState.Changes changes)
    {
        this.refresh(view);
    }

    /**
     * Refreshing every tick also catches changes that come from time rather than from state
     * events, such as a `leaving` hold expiring or burn progress crossing a tenth.
     */
    @Override
    public void tick(final StationView view)
    {
        this.refresh(view);
        /* Lift nodes that have finished moving are hidden again. */
        for (var index = 0; index < GrillBehavior.GHOSTS; index++)
        {
            // Up to three lift nodes are in use at once; each is hidden once its motion ends.
            view.node("lift_" + index)
                    .filter(it -> it.isVisible() && !it.isMoving())
                    .ifPresent(it -> it.setVisible(false));
        }
    }

    /**
     * Compares each place with what is drawn, redraws what changed, and animates pieces that
     * appear. For example, when both places go from empty to filled in one refresh (and `quiet` is
     * off), `together` is true: the first piece flies in at once, the second is hidden and lands
     * 0.14 s later, and each takes its own offset from `FromPlayer.offset` by its stagger index.
     */
    private void refresh(final StationView view)
    {
        final var state = view.state();
        var landing = 0F;
        var stagger = 0;
        /* Pieces arriving together in one refresh are staggered as they land. */
        var arriving = 0;
        for (var place = 0; place < 2; place++)
        {
            // Counted before the main loop so every arriving piece knows whether it is one of
            // several.
            arriving += this.shown[place].isEmpty() && !this.onGrill(state, place).isEmpty() ? 1 : 0;
        }
        final var together = arriving > 1 && !this.quiet;
        // Read once here, so the landing puff depends on whether the grill was lit when the piece
        // appeared.
        final var lit = state.data().getBoolean("lit");
        for (var place = 0; place < 2; place++)
        {
            final var now = this.onGrill(state, place);
            final var look = this.lookKey(view, place, now);
            // Nothing to do when both the look key and the stack match what is drawn.
            if (Objects.equals(look, this.shownLook[place]) && ItemStack.isSameItemSameComponents(now, this.shown[place]))
            {
                continue;
            }
            final var was = this.shown[place];
            final var arrives = was.isEmpty() && !now.isEmpty();
            // A copy is kept so the next comparison is against what was actually drawn.
            this.shown[place] = now.copy();
            this.shownLook[place] = look;
            final var index = place;
            final Optional<NodeView> node = view.node("piece_" + place);
            node.ifPresent(it -> this.draw(view, it, index));
            /* A piece that turned into a different item reports it. */
            if (!this.quiet && !arrives && !was.isEmpty() && !now.isEmpty() &&
                    !was.is(now.getItem()))
            {
                this.changed(view, place, now);
            }
            // Only arrivals animate, and never while quiet or without a piece node.
            if (!arrives || this.quiet || node.isEmpty())
            {
                continue;
            }
            landing = together ? GrillBehavior.PIECE_STAGGER * stagger : 0F;
            /* Only pieces arriving together fly in from the player; a single one drops straight down. */
            final var from = together ? FromPlayer.offset(view, GrillBehavior.LAND_FROM, stagger, arriving) : null;
            stagger++;
            // A delayed piece stays hidden so it does not appear on the grate before its turn to
            // land.
            node.get().setVisible(landing <= 0F);
            final Runnable lands = () ->
            {
                /* Taken before it landed. */
                if (this.shown[index].isEmpty())
                {
                    return;
                }
                node.get().setVisible(true);
                this.land(node.get(), from, index);
                if (lit)
                {
                    // The puff waits for the hop to finish: `LAND_TIME` for a drop, `FLIGHT` for a
                    // piece flown in.
                    this.after(from == null ? GrillBehavior.LAND_TIME : GrillBehavior.FLIGHT,
                                     () -> this.hitsTheGrill(view, index));
                }
            };
            if (landing > 0F)
            {
                this.after(landing, lands);
                continue;
            }
            lands.run();
        }
        // Only the first refresh after `onSceneReady` is quiet.
        this.quiet = false;
    }

    /**
     * What is shown at a place: the real contents, or nothing while a stack that was just taken
     * is still reported there by the state.
     */
    private ItemStack onGrill(final StationState state, final int place)
    {

        // For example, a stack taken at clock 5 hides the place until 6 while the state still
        // reports that same stack; once the state differs or the time passes, `leaving` is cleared
        // for good.
        final var now = state.getItem(GrillStation.place(place));
        if (!this.leaving[place].isEmpty())
        {

            if (this.clock < this.leavingUntil[place] && ItemStack.isSameItemSameComponents(now, this.leaving[place]))
            {
                return ItemStack.EMPTY;
            }
            this.leaving[place] = ItemStack.EMPTY;
        }
        return now;
    }

    /** Everything that decides how a piece looks, as one key; {@code null} for an empty place. */
    private String lookKey(final StationView view, final int place, final ItemStack stack)
    {
        // An empty place gives `null`, which matches the `null` that `onSceneReady` leaves in
        // `shownLook`.
        if (stack.isEmpty())
        {
            return null;
        }
        final var data = view.state().data();
        // Mid-flip, the held value wins over the server's flag.
        final var turned = this.clock < this.heldUntil[place] ? this.heldTurned[place] : data.getBoolean("turned" + place);
        /* Burn progress in tenths, so the tint is redrawn as it darkens. */
        final var burn = Mth.floor(data.getFloat("burn" + place) * 10F);
        // The piece counts as unseasoned until `seasonedFrom`, so the dressing appears partway
        // through the shake.
        final var seasoned = this.clock >= this.seasonedFrom[place] && KitchenGrill.isSeasoned(stack);
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + "/" + turned + "/" + burn + "/" + seasoned;
    }

    /** Rebuilds the piece node at a place, and its dressing, from what is shown there. */
    private void draw(final StationView view, final NodeView node, final int place)
    {

        // Reads `shown`, so the caller must have updated it first.
        final var stack = this.shown[place];
        node.setVisible(!stack.isEmpty());
        final var dressing = view.node("dressing_" + place);
        if (stack.isEmpty())
        {
            dressing.ifPresent(side -> side.setVisible(false));
            return;
        }
        final var data = view.state().data();
        final var turned = this.clock < this.heldUntil[place] ? this.heldTurned[place] : data.getBoolean("turned" + place);

        /* A turned piece shows its grilled result. */
        final var look = turned ? GrillBehavior.grilled(view, stack) : stack;
        // A voxel model is built when the item has an icon; otherwise the item's own visual is
        // used, anchored at the centre of the block.
        final var icon = ItemVoxels.icon(look);
        if (icon.isPresent())
        {
            node.setVisual(null);
            node.setShape(ItemVoxels.build(icon.get(), GrillBehavior.SIZE, List.of(), 0F), icon.get().sprite());
        }
        else
        {
            node.setShape(null, null);
            node.setVisual(Visual.ofItem(look.getItem())
                    .withAnchor(new Vector3f(8F, 8F, 8F)));
        }
        // Burnt stacks get no burn tint at all.
        final var burn = KitchenGrill.isBurnt(stack) ? 0F : data.getFloat("burn" + place);
        // Burn progress is clamped to 0..1 and smoothed, then scaled by 0.8, so the tint never
        // goes all the way to `BURNING`.
        node.setTint(KitchenLooks.mix(0xFFFFFFFF, GrillBehavior.BURNING, KitchenMotions.smooth(Mth.clamp(burn, 0F, 1F)) * 0.8F));
        // A node in the middle of a hop or flip keeps its motion; only a resting node is snapped
        // back to rest.
        if (!node.isMoving())
        {
            node.moveTo(0F, 0F, 0F, 0F);
            node.rotateTo(0F, GrillBehavior.yaw(place), 0F, 0F);
        }

        dressing.ifPresent(it -> GrillBehavior.dress(it, icon, stack, this.clock >= this.seasonedFrom[place]));
    }

    /** Lays the seasoning over the piece's model, or hides the dressing when there is none to show. */
    private static void dress(final NodeView node, final Optional<ItemVoxels.Icon> skewer,
                               final ItemStack stack, final boolean arrived)
    {

        // The dressing is drawn over the piece's voxel model, so it needs icons for both the
        // seasoning and the piece.
        final var seasoning = KitchenGrill.seasoning(stack);
        final var full = seasoning.flatMap(ItemVoxels::icon);
        // Hidden before the shake reaches the piece, when either model is missing, or once the
        // piece is burnt.
        if (!arrived || full.isEmpty() || skewer.isEmpty() || KitchenGrill.isBurnt(stack))
        {
            node.setVisible(false);
            return;
        }
        final var sauce = GrillBehavior.isSauce(seasoning.get());
        final var counterpart = GrillBehavior.otherOfItsKind(seasoning.get(), sauce);
        final var other = ItemVoxels.icon(new ItemStack(counterpart));
        /* The seasoning's own colours are found by comparing it with another of its kind. */
        final var at = sauce ? ItemVoxels.contents(full.get(), other) : ItemVoxels.lightest(full.get(), other);
        node.setVisible(true);
        node.setTint(~0);
        // Seeding from the piece's sprite keeps the same speck pattern every time the piece is
        // redrawn.
        final long seed = skewer.get().sprite().hashCode();
        node.setShape(ItemVoxels.specks(skewer.get(), GrillBehavior.SIZE, GrillBehavior.FILM_THICK, full.get(),
                at[0], at[1], seed, sauce ? GrillBehavior.GLAZED : GrillBehavior.SPECKLED, 3),
                      full.get().sprite());
    }

    /** Another seasoning of the same kind (sauce or powder) to compare against. */
    private static Item otherOfItsKind(final ItemStack seasoning, final boolean sauce)
    {

        // Never returns the seasoning's own item: chili powder compares with cumin powder, cumin
        // powder with chili powder, and any sauce but barbeque sauce with barbeque sauce.
        final var id = BuiltInRegistries.ITEM.getKey(seasoning.getItem()).getPath();
        final var other = sauce ? id.equals("barbeque_sauce") ? "buffalo_sauce" : "barbeque_sauce"
                : id.equals("cumin_powder") ? "chili_powder" : "cumin_powder";
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("barbequesdelight", other));
    }

    /**
     * Decides by the item id's path, so any id ending in `_sauce` counts as a sauce.
     */
    static boolean isSauce(final ItemStack seasoning)
    {

        return BuiltInRegistries.ITEM.getKey(seasoning.getItem()).getPath().endsWith("_sauce");
    }

    /** The result of grilling a stack, or the stack itself when there is none. */
    private static ItemStack grilled(final StationView view, final ItemStack raw)
    {

        // A recipe whose result is empty also falls back to the raw stack.
        return KitchenGrill.recipe(view.level(), raw).map(KitchenGrill.Grilling::result).filter(one -> !one.isEmpty()).orElse(raw);
    }

    /** Which way each piece faces; the two are angled slightly differently. */
    private static float yaw(final int place)
    {

        // Place 0 faces 41 degrees and place 1 faces 50.
        return GrillBehavior.ALONG + (place == 0 ? -4F : 5F);
    }

    /** Where each piece sits on the grate. */
    static Vector3f placeOf(final int place)
    {

        // Pixel position of a place's centre on the grate: the two places sit either side of the
        // block's middle in x, both centred in z.
        return new Vector3f(place == 0 ? 11.2F : 4.8F, GrillBehavior.TOP, 8F);
    }

    /** Drops a piece onto the grate, either straight down or from the given offset. */
    private void land(final NodeView node, final Vector3f from, final int place)
    {
        // A drop starts 4 pixels above rest and hops down over `LAND_TIME`; a flown-in piece
        // starts at the offset at height `LAND_FROM` and arcs 2 pixels high over `FLIGHT`.
        node.rotateTo(0, GrillBehavior.yaw(place), 0, 0);
        if (from == null)
        {
            node.moveTo(0, 4, 0, 0);
            node.hopTo(0, 0, 0, 0.8F, GrillBehavior.LAND_TIME);
            return;
        }
        node.moveTo(from.x, GrillBehavior.LAND_FROM, from.z, 0);
        node.hopTo(0, 0, 0, 2.0F, GrillBehavior.FLIGHT);
    }

    /** A piece became a different item: smoke if it burnt, otherwise steam and a glint. */
    private void changed(final StationView view, final int place, final ItemStack now)
    {
        // Both bursts rise from a random point on top of the piece.
        if (KitchenGrill.isBurnt(now))
        {
            view.spawnParticles(DiegesisParticles.SMOKE, this.onPiece(place), new Vector3f(0F, GrillBehavior.RISE, 0F),
                    1.8F, 8, 0xC0302824);
            view.playSound(SoundEvents.FIRE_EXTINGUISH, "grill", 0.35F, 1.4F);
            return;
        }
        view.spawnParticles(DiegesisParticles.STEAM, this.onPiece(place), new Vector3f(0F, GrillBehavior.RISE, 0F), 1.5F, 3, 0x60FFFFFF);
        view.spawnParticles(DiegesisParticles.GLINT, this.onPiece(place), new Vector3f(0F, GrillBehavior.RISE - 1F, 0F),
                1.5F, 3, 0xFFFFE9A0);
        // The chime plays only for the focused view.
        if (view.isFocused())
        {
            view.playSound(SoundEvents.NOTE_BLOCK_CHIME.value(), "grill", 0.3F, 1.26F);
        }
    }

    // region Per-frame

    @Override
    public void frame(final StationView view, final float dt)
    {

        // Steps that fall due are first collected, then removed, then run; a step queued by a
        // running step goes onto the list afterwards and runs no earlier than the next frame.
        this.clock += dt;
        if (!this.steps.isEmpty())
        {
            final var due = this.steps.stream().filter(step -> step.at <= this.clock).toList();
            this.steps.removeAll(due);
            due.forEach(step -> step.run.run());
        }
        for (var place = 0; place < 2; place++)
        {
            // A motion returns false from `frame` once it has finished, and the place is then
            // freed.
            if (this.going[place] != null && !this.going[place].frame(view, dt))
            {
                this.going[place] = null;
            }
        }
        this.heat(view, dt);
        this.book.frame(view, dt);
    }

    /**
     * Emits the lit grill's particles and sound, choosing for each piece whether it is cooking,
     * waiting or burning.
     */
    private void heat(final StationView view, final float dt)
    {
        final var data = view.state().data();
        if (!data.getBoolean("lit"))
        {
            // Resetting to zero means the first sizzle after relighting plays at once.
            this.sizzle = 0F;
            return;
        }
        /* Heat shimmer above the grate. */
        this.shimmer += dt * GrillBehavior.SHIMMER_RATE;
        while (this.shimmer >= 1F)
        {
            this.shimmer -= 1F;
            view.spawnParticles(HandsOnDelightClient.HEAT,
                    new Vector3f(8F + this.randomly(5.5F),
                            17.05F + this.random.nextFloat() * 2F,
                            8F + this.randomly(5.5F)),
                    new Vector3f(0F, 3F, 0F), 0.3F, 1, 0);
        }
        /* Pieces still cooking give off steam. */
        final var cooking = new ArrayList<Integer>();
        /* Pieces waiting to be turned, or burning, give off smoke. */
        final var waiting = new ArrayList<Integer>();
        var burning = 0F;
        for (var place = 0; place < 2; place++)
        {
            // Empty and burnt places give off nothing, and neither does a piece less than `FLIGHT`
            // seconds into a turn, while it is in the air.
            if (this.shown[place].isEmpty() || KitchenGrill.isBurnt(this.shown[place]) || this.clock - this.turnedAt[place] < GrillBehavior.FLIGHT)
            {
                continue;
            }
            final var burn = data.getFloat("burn" + place);
            // The first matching case wins: any burn progress means smoking, then waiting to be
            // turned, then cooking while unturned or while `lower` is below one.
            if (burn > 0F)
            {
                burning += burn;
                waiting.add(place);
            }
            else if (data.getBoolean("waits" + place))
            {
                waiting.add(place);
            }
            else if (!data.getBoolean("turned" + place) || data.getFloat("lower" + place) < 1F)
            {
                cooking.add(place);
            }
        }
        // Steam scales with the number of cooking pieces, and each puff rises from one of them
        // chosen at random.
        this.vapour += dt * GrillBehavior.VAPOUR_RATE * cooking.size();
        while (this.vapour >= 1F && !cooking.isEmpty())
        {
            this.vapour -= 1F;
            view.spawnParticles(DiegesisParticles.STEAM, this.onPiece(cooking.get(this.random.nextInt(cooking.size()))),
                    new Vector3f(this.randomly(0.4F), 2.2F, this.randomly(0.4F)), 0.4F, 1, 0x40FFFFFF);
        }
        // For example, one waiting piece at burn 0.5 gives 2.5 + 6 × 0.5 = 5.5 smoke particles per
        // second.
        this.smoke += dt * (GrillBehavior.SMOKE_RATE * waiting.size() + GrillBehavior.BURN_SMOKE_RATE * burning);
        while (this.smoke >= 1F && !waiting.isEmpty())
        {
            this.smoke -= 1F;
            final var side = waiting.get(this.random.nextInt(waiting.size()));
            final var at = data.getFloat("burn" + side);
            /* Smoke rises from beside the piece, darker once it is well on its way to burning. */
            view.spawnParticles(HandsOnDelightClient.PAN_SMOKE, this.roundPiece(side),
                    new Vector3f(this.randomly(0.5F), 4F, this.randomly(0.5F)), 0.3F, 1,
                    at > 0.4F ? 0xA0605650 : 0);
        }
        // The countdown resets when nothing is cooking or waiting, so sizzling starts straight
        // away when something does.
        if (cooking.isEmpty() && waiting.isEmpty())
        {
            this.sizzle = 0F;
            return;
        }
        /* A sizzle every so often, louder and more often while a piece waits to be turned. */
        this.sizzle -= dt;
        if (this.sizzle > 0F)
        {
            return;
        }
        // For example, a waiting piece sizzles every 1.1 s at volume 0.3 and pitch 1.15 to 1.25; a
        // cooking piece sizzles every 1.6 s at 0.15 and pitch 1.0 to 1.1.
        final var reminding = !waiting.isEmpty();
        this.sizzle = reminding ? GrillBehavior.WAITING_SIZZLE_TIME : GrillBehavior.SIZZLE_TIME;
        view.playSound(FarmersDelightContent.SKILLET_SIZZLE, "grill", reminding ? 0.3F : 0.15F, (reminding ? 1.15F : 1F)
                                                                                                    + this.random.nextFloat() * 0.1F);
    }

    /** A piece landing on the lit grill: a puff of steam and the sound of food going on. */
    private void hitsTheGrill(final StationView view, final int place)
    {
        // Called from `refresh` once a piece has finished landing on a lit grill.
        view.spawnParticles(DiegesisParticles.STEAM, this.onPiece(place), new Vector3f(0F, GrillBehavior.RISE, 0F), 1.2F, 2, 0x50FFFFFF);
        view.playSound(FarmersDelightContent.SKILLET_ADD_FOOD, "grill", 0.45F, 1.05F + this.random.nextFloat() * 0.1F);
    }

    /** A random point on top of a piece. */
    private Vector3f onPiece(final int place)
    {

        // Within ±0.8 pixels across the piece and ±4.25 along it, 0.6 pixels above the place.
        return GrillBehavior.placeOf(place).add(this.randomly(0.8F), 0.6F, this.randomly(4.25F));
    }

    /** A random point beside one of the long sides of a piece. */
    private Vector3f roundPiece(final int place)
    {

        // Between 1.3 and 1.7 pixels to either side of the place in x, anywhere along its length.
        final var side = this.random.nextBoolean() ? 1F : -1F;
        return GrillBehavior.placeOf(place).add(side * (1.3F + 0.4F * this.random.nextFloat()),
                0.15F, this.randomly(4.25F));
    }

    private float randomly(final float most)
    {

        // Uniform in −most to +most.
        return (this.random.nextFloat() * 2F - 1F) * most;
    }

    private void after(final float seconds, final Runnable run)
    {

        // Due times are absolute, so a step queued at clock 3 with 0.5 runs on the first frame at
        // or after 3.5.
        this.steps.add(new Step(this.clock + seconds, run));
    }

    // endregion

    // region Events

    @Override
    public void onEvent(final StationView view, final SceneEvent event)
    {
        // Only clicks matter; a click on the book goes to the book.
        if (!(event instanceof SceneEvent.Click click)) return;

        if ("book_open".equals(click.node()))
        {
            this.book.click(view, click.button());
            return;
        }
        // Clicks on anything but a drawn piece are ignored.
        final var place = GrillBehavior.placeOf(click.node());
        if (place < 0 || this.shown[place].isEmpty())
        {
            return;
        }
        final var data = view.state().data();
        final var at = new CompoundTag();
        at.putInt("place", place);
        /* Burnt, or nothing to grill it into: the only thing left to do is take it. */
        final var hands_off = KitchenGrill.isBurnt(this.shown[place]) || KitchenGrill.recipe(view.level(), this.shown[place]).isEmpty();
        if (click.button() == 1 || hands_off)
        {
            view.sendAction("take", at);
            return;
        }
        // A piece that is waiting is turned, provided more than 0.37 s have passed since the last
        // turn.
        if (data.getBoolean("waits" + place))
        {
            /* Ignore presses while the previous turn is still playing. */
            if (this.clock - this.turnedAt[place] > 0.37F)
            {
                view.sendAction("turn", at);
                // Animated locally straight away; `onEffect` then skips the server's echo for this
                // view.
                this.turned(view, place);
            }
            return;
        }
        /* Not ready to turn yet. */
        this.twitch(view, place);
    }

    /** The place a piece node stands for, or {@code -1} if the node is not a piece. */
    private static int placeOf(final String node)
    {

        // For example, `piece_1` gives 1, while `piece_2`, `piece_x` and `lift_0` give −1.
        if (node == null || !node.startsWith("piece_"))
        {
            return -1;
        }
        try
        {
            final var place = Integer.parseInt(node.substring("piece_".length()));
            return place >= 0 && place < 2 ? place : -1;
        }
        catch (final NumberFormatException notAPiece)
        {
            return -1;
        }
    }

    /**
     * Turns a piece: it hops and tips over, switches to its turned look halfway, and settles
     * back down from the other side.
     */
    private void turned(final StationView view, final int place)
    {

        // Holding the unturned look for 0.16 s keeps the old side showing while the piece tips up,
        // even if the server flag has already flipped.
        this.turnedAt[place] = this.clock;
        this.heldTurned[place] = false;
        this.heldUntil[place] = this.clock + 0.16F;
        view.node("piece_" + place).ifPresent(node ->
        {
            final var yaw = GrillBehavior.yaw(place);
            // The hop lasts `FLIGHT` while the roll to 90 degrees takes the first 0.16 s.
            node.hopTo(0, 0, 0, 3.0F, GrillBehavior.FLIGHT);
            node.rotateTo(0, yaw, 90F, 0.16F);
            this.after(0.16F, () ->
            {
                // At the halfway point the hold is released and the look is forced to redraw, now
                // reading the state's turned flag.
                this.heldUntil[place] = 0F;
                this.heldTurned[place] = true;
                this.shownLook[place] = null;
                this.refresh(view);
                // The piece snaps to −90 degrees and rolls back to flat, so it seems to come down
                // from the other side.
                node.rotateTo(0, yaw, -90F, 0F);
                node.rotateTo(0, yaw, 0, 0.16F);
            });
        });
        /* The dressing is hidden while the piece turns. */
        view.node("dressing_" + place).ifPresent(node -> node.setVisible(false));
        view.playSound(SoundEvents.LANTERN_STEP, "grill", 0.25F, 1.3F);
        // Once the hop ends, the forced redraw brings the hidden dressing back.
        this.after(FLIGHT, () ->
        {
            view.spawnParticles(DiegesisParticles.STEAM, this.onPiece(place), new Vector3f(0F, GrillBehavior.RISE, 0F), 0.8F, 2, 0x50FFFFFF);
            this.shownLook[place] = null;
            this.refresh(view);
        });
    }

    /** A small hop and a sound, for a press that does not turn the piece. */
    private void twitch(final StationView view, final int place)
    {
        // A piece already moving is left alone; only the sound plays.
        view.node("piece_" + place).filter(node -> !node.isMoving()).ifPresent(node ->
                node.hopTo(0, 0, 0, 0.6F, 0.14F));
        view.playSound(SoundEvents.LANTERN_HIT, "grill", 0.2F, 1.5F);
    }

    @Override
    public boolean onKey(final StationView view, final int keyCode, final int scanCode, final int modifiers)
    {
        return this.book.key(view, keyCode, modifiers);
    }

    @Override
    public boolean onChar(final StationView view, final char character, final int modifiers)
    {
        return this.book.typed(view, character);
    }

    @Override
    public boolean onScroll(final StationView view, final String node, final double amount)
    {
        // Scrolling is handled only over the book, and only when the book uses it.
        return "book_open".equals(node) && this.book.scroll(amount);
    }

    /**
     * An item clicked onto the station: seasoning goes onto a piece, anything else is placed,
     * a single one on a right click.
     */
    public boolean onItemClick(final StationView view, final String node, final ItemStack stack, final int button, final boolean shift)
    {

        // Clicks on the book while holding an item still go to the book.
        if ("book_open".equals(node))
        {
            this.book.click(view, button);
            return true;
        }

        final var how = new CompoundTag();
        if (KitchenGrill.isSeasoning(stack))
        {
            final var place = GrillBehavior.placeOf(node);
            // Seasoning goes onto the clicked piece, or otherwise onto the taken place nearest the
            // cursor; if no place is taken, −1 is sent.
            how.putInt("place", place >= 0 ? place : this.nearest(view, false));
            view.sendAction("season", how);
            return true;
        }

        // A right click places one item at the free place nearest the cursor; a left click sends
        // no place at all.
        if (button == 1)
        {
            how.putBoolean("one", true);
            how.putInt("place", this.nearest(view, true));
        }
        view.sendAction("place", how);
        return true;
    }

    /**
     * The place nearest the cursor that is free (or taken, if {@code free} is false), or
     * {@code -1} if there is none.
     */
    private int nearest(final StationView view, final boolean free)
    {
        // Distances are measured on the grate's plane at `TOP`.
        final var cursor = view.cursorOn(GrillBehavior.TOP);
        var best = -1;
        var nearest = Float.MAX_VALUE;
        for (var place = 0; place < 2; place++)
        {
            // Reads the state directly, not `shown`, so a stack that is hidden while leaving still
            // counts as taken.
            if (view.state().getItem(GrillStation.place(place)).isEmpty() != free)
            {
                continue;
            }
            final var at = GrillBehavior.placeOf(place);
            // With no cursor point, the place index stands in for the distance, so place 0 wins
            // over place 1.
            final var distance = cursor.map(point -> point.distanceSquared(at)).orElse((float) place);
            if (distance < nearest)
            {
                nearest = distance;
                best = place;
            }
        }
        return best;
    }

    /** The first empty place, or {@code -1} if all are taken. */
    static int firstFree(final StationView view)
    {

        // Also reads the state directly and returns the lower free place first.
        for (var place = 0; place < 2; place++)
        {
            if (view.state().getItem(GrillStation.place(place)).isEmpty())
            {
                return place;
            }
        }
        return -1;
    }

    /** Shift-clicking an item from the inventory; the station picks the place. */
    public boolean onInventoryShiftClick(final StationView view, final int slot, final ItemStack stack)
    {
        // The slot index is sent as `from`, and seasoning is tried before grilling.
        if (stack.isEmpty())
        {
            return false;
        }
        final var how = new CompoundTag();
        how.putInt("from", slot);
        if (KitchenGrill.isSeasoning(stack))
        {
            view.sendAction("season", how);
            return true;
        }
        // Returns false when nothing is sent, leaving the click to the caller.
        if (!KitchenGrill.grills(view.level(), stack))
        {
            return false;
        }
        view.sendAction("place", how);
        return true;
    }

    @Override
    public void onEffect(final StationView view, final ResourceLocation effect, final String node, final CompoundTag data)
    {
        // An effect without a `place` reads as 0, so `known` only guards against out-of-range
        // values.
        final var place = data.getInt("place");
        final var known = place >= 0 && place < 2;
        if (GrillStation.EFFECT_TURNED.equals(effect))
        {
            /* Skip it if this view just animated the turn itself. */
            if (known && (!view.isFocused() || this.clock - this.turnedAt[place] > 0.6F))
            {
                this.turned(view, place);
            }
            return;
        }
        if (GrillStation.EFFECT_UNTURNED.equals(effect))
        {
            // The turn did not happen, so the hold is dropped, the piece is redrawn from the
            // state, and it twitches.
            if (known)
            {
                this.heldUntil[place] = 0F;
                this.shownLook[place] = null;
                this.refresh(view);
                this.twitch(view, place);
            }
            return;
        }
        if (GrillStation.EFFECT_PLACED.equals(effect))
        {
            view.playSound(SoundEvents.LANTERN_PLACE, "grill", 0.4F, 1.1F);
            return;
        }
        if (GrillStation.EFFECT_REFUSED.equals(effect))
        {
            /* The refused stack dips onto the grate and bounces back off. */
            this.ghost(view, ItemStack.parseOptional(view.level().registryAccess(), data.getCompound("stack"))).ifPresent(ghost ->
            {
                // The lift node drops from 6 to 1.5 in 0.09 s, hops back up and away over 0.22 s,
                // and is hidden at 0.31 s, when the hop ends.
                ghost.moveTo(0, 6, 0, 0);
                ghost.moveTo(0, 1.5F, 0, 0.09F);
                this.after(0.09F, () -> ghost.hopTo(0, 6, -6, 1.2F, 0.22F));
                this.after(0.31F, () -> ghost.setVisible(false));
            });
            view.playSound(SoundEvents.LANTERN_HIT, "grill", 0.4F, 1.3F);
            return;
        }
        if (GrillStation.EFFECT_TAKEN.equals(effect))
        {
            this.taken(view, place, ItemStack.parseOptional(view.level().registryAccess(), data.getCompound("stack")));
            return;
        }
        // Seasoning without a valid place is ignored.
        if (GrillStation.EFFECT_SEASONED.equals(effect) && known)
        {
            this.seasoned(view, place, ItemStack.parseOptional(view.level().registryAccess(), data.getCompound("stack")));
        }
    }

    /**
     * Seasoning a piece: a hand holding the seasoning comes from the player and shakes it over
     * the piece, and the dressing appears partway through.
     */
    private void seasoned(final StationView view, final int place, final ItemStack seasoning)
    {

        // Needs both a seasoning and a hand node for this place; otherwise nothing happens.
        final var hand = view.node("hand_" + place);
        if (seasoning.isEmpty() || hand.isEmpty())
        {
            return;
        }

        // A new shake stops any motion still running at this place.
        if (this.going[place] != null)
        {
            this.going[place].stop();
        }
        // Starts from the player's point when one is found, otherwise 8 pixels above and 10 in
        // front of the place.
        final var from = FromPlayer.point(view, 21.05F, 0, 1).orElse(GrillBehavior.placeOf(place).add(0, 8, -10));
        final var onto = GrillBehavior.placeOf(place);
        final var shake = new KitchenMotions.Shake(hand.get(), seasoning, from, onto, () -> GrillBehavior.TOP + GrillBehavior.GLAZED, null, GrillBehavior.HAND_SIZE, place == 0 ? 1 : -1, 0);
        this.going[place] = shake;
        // For example, a shake done by 1.0 s shows the dressing from 0.7 s on; until then
        // `lookKey` treats the piece as unseasoned.
        this.seasonedFrom[place] = this.clock + shake.doneBy() * 0.7F;
        this.shownLook[place] = null;
        /* The dressing is redrawn once the shake is most of the way through. */
        this.after(shake.doneBy() * 0.7F, () ->
        {
            this.shownLook[place] = null;
            this.refresh(view);
            if (GrillBehavior.isSauce(seasoning))
            {
                view.playSound(SoundEvents.HONEY_DRINK, "grill", 0.3F, 1.2F);
            }
        });
        // This immediate refresh hides any dressing already shown until the shake reaches it.
        this.refresh(view);
    }

    /**
     * A piece taken off the grill: a lift node rises and shrinks away from its place, and the
     * place is kept empty for a moment while the state catches up.
     */
    private void taken(final StationView view, final int place, final ItemStack stack)
    {
        // Effects with a bad place or an empty stack are ignored.
        if (place < 0 || place >= 2 || stack.isEmpty())
        {
            return;
        }
        /* The place relative to the node's origin. */
        final var from = GrillBehavior.placeOf(place).sub(8F, GrillBehavior.TOP, 8F);
        this.ghost(view, stack).ifPresent(ghost ->
                                                    {
                                                        // The lift node starts on the piece's spot, hops 2.5
                                                        // pixels up while shrinking to nothing over 0.3 s,
                                                        // and is then hidden.
                                                        ghost.moveTo(from.x, 0, from.z, 0);
                                                        ghost.rotateTo(0, GrillBehavior.yaw(place), 0, 0);
                                                        ghost.hopTo(from.x, 2.5F, from.z, 1.5F, 0.3F);
                                                        ghost.scaleTo(0, 0.3F);
                                                        this.after(0.3F, () -> ghost.setVisible(false));
                                                    });
        view.node("piece_" + place).ifPresent(node -> node.setVisible(false));
        view.node("dressing_" + place).ifPresent(node -> node.setVisible(false));

        // The place is emptied at once, and `leaving` stops the next refresh from redrawing the
        // stack before the state drops it, for up to `LEAVING_TIME`.
        this.shown[place] = ItemStack.EMPTY;
        this.shownLook[place] = null;
        this.leaving[place] = stack.copy();
        this.leavingUntil[place] = this.clock + GrillBehavior.LEAVING_TIME;
        view.playSound(SoundEvents.ITEM_PICKUP, "grill", 0.3F, 1.5F);
    }

    /** Takes the next lift node, shows the stack on it and resets it to rest. */
    private Optional<NodeView> ghost(final StationView view, final ItemStack stack)
    {
        // Round-robin: after lift 2 comes lift 0, so at most three lifts are in flight at once.
        this.ghost = (this.ghost + 1) % GrillBehavior.GHOSTS;
        final var node = view.node("lift_" + this.ghost);
        node.ifPresent(ghost ->
                       {
                           final var icon = ItemVoxels.icon(stack);
                           if (icon.isPresent())
                           {
                               ghost.setVisual(null);
                               ghost.setShape(ItemVoxels.build(icon.get(), GrillBehavior.SIZE, List.of(), 0), icon.get().sprite());
                           }
                           else
                           {
                               ghost.setShape(null, null);
                               ghost.setVisual(Visual.ofItem(stack.getItem())
                                       .withAnchor(new Vector3f(8F, 8F, 8F)));
                           }
                           // Tint, rotation, scale and position are reset, since the node may
                           // still hold what its last animation left.
                           ghost.setTint(0xFFFFFFFF);
                           ghost.rotateTo(0, 0, 0, 0);
                           ghost.scaleTo(1, 0);
                           ghost.moveTo(0, 0, 0, 0);
                           ghost.setVisible(true);
                       });
        return node;
    }

}
