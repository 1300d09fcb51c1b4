/*
 * Declares one station kind. It says which block states it recognizes: blocks by instance, blocks
 * from suppliers resolved lazily, and tags, all narrowed by a state predicate. It also holds the
 * scene and schema, who owns the logic, and how players open, reach, share and sit at the station.
 * Builder collects these over defaults; build checks that some block source exists and that
 * authority, schema and menu binding agree before freezing an immutable type. Queries combine the
 * stored parts: matches for block states, hiddenBlocks for cells the scene replaces, nearestSeat
 * with Seat.worldPosition, and Orientation.resolve for facing.
 */
package com.galtaria.diegesis.api.station;

import com.galtaria.diegesis.api.Diegesis;
import com.galtaria.diegesis.api.state.StationSchema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

/**
 * One kind of station: which blocks make it, how it is shown (scene), how the player
 * interacts with it (schema), and who owns its logic (authority).
 *
 * <p>Registration creates no new block type: the station is declared around existing
 * blocks.
 *
 * @see StationLogic
 */
public final class StationType {

    private final ResourceLocation id;

    private final Set<Block> blocks;
    /** Block suppliers resolved on first use — see {@link Builder#block}. */
    private final List<Supplier<? extends Block>> lateBlocks;
    /**
     * Cache for lateBlocks, null until every supplier has produced a block; volatile so a set
     * written by one thread is seen whole by others.
     */
    private volatile Set<Block> resolvedLateBlocks;
    private final Anchor anchor;
    private final List<TagKey<Block>> tags;
    /**
     * Applied after a block or tag match, never on its own.
     */
    private final Predicate<BlockState> condition;
    private final Authority authority;
    private final StationSchema schema;
    private final ResourceLocation scene;
    private final StationLogic.Factory logic;
    private final OpenCondition openCondition;

    private final Orientation orientation;
    private final double reach;
    private final boolean shared;
    private final List<Seat> seats;
    /**
     * When false, hiddenBlocks is empty whatever span is set.
     */
    private final boolean hidesBlock;
    private final Span hidden;
    private final boolean idleLogic;
    private final MenuBinding menu;

    private StationType(Builder builder) {
        this.id = builder.id;
        this.blocks = Set.copyOf(builder.blocks);
        this.lateBlocks = List.copyOf(builder.lateBlocks);
        this.anchor = builder.anchor;
        this.tags = List.copyOf(builder.tags);
        this.condition = builder.condition;
        this.authority = builder.authority;
        this.schema = builder.schema;
        // Without an explicit scene the station's own id names its scene.
        this.scene = builder.scene != null ? builder.scene : builder.id;
        this.logic = builder.logic;
        this.openCondition = builder.openCondition;
        this.orientation = builder.orientation;
        this.reach = builder.reach;
        this.shared = builder.shared;
        this.seats = List.copyOf(builder.seats);
        this.hidesBlock = builder.hidesBlock;
        this.hidden = builder.hidden;
        this.idleLogic = builder.idleLogic;
        this.menu = builder.menu;
    }

    /** The container metadata of a {@link Authority#MENU} station — null otherwise. */
    public MenuBinding menuBinding() {
        return menu;
    }

    /** See {@link Builder#hidesBlock}. */
    public boolean hidesBlock() {
        return hidesBlock;
    }

    /** The block positions the station's scene replaces: none unless it hides its block,
     * the anchor alone by default, plus the declared {@link Span}. */
    public Collection<BlockPos> hiddenBlocks(BlockGetter level, BlockPos pos) {
        if (!hidesBlock) {
            return List.of();
        }
        // Example: a span returning two cells above the anchor gives the anchor followed by those
        // two; a cell the span repeats, or the anchor itself, adds nothing since the set drops
        // duplicates.
        Collection<BlockPos> more = hidden.blocks(level, pos);
        if (more.isEmpty()) {
            // With the default Span.NONE this branch gives the anchor alone.
            return List.of(pos);
        }
        Set<BlockPos> all = new LinkedHashSet<>();
        all.add(pos);
        // immutable() turns any mutable BlockPos from the span into a fixed copy, so later reuse
        // of that position object cannot alter the stored set.
        more.forEach(block -> all.add(block.immutable()));
        return all;
    }

    /** See {@link Builder#idleLogic}. */
    public boolean idleLogic() {
        return idleLogic;
    }

    /** All seats of this station, in declaration order. */
    public List<Seat> seats() {
        return seats;
    }

    /** The free seat nearest the player on a station standing at {@code pos} with
     * {@code facing}; {@code free} says which are free. Empty when none is. */
    public Optional<Seat> nearestSeat(BlockPos pos, Direction facing, Vec3 player, Predicate<Seat> free) {
        Seat best = null;
        double bestDistance = Double.MAX_VALUE;
        // Squared distances keep the same order as plain ones. The free test runs only for a seat
        // nearer than the best so far, and the strict comparison keeps the earlier-declared seat
        // on a tie; with no seats, or none free, the result is empty.
        for (Seat seat : seats) {
            double distance = seat.worldPosition(pos, facing).distanceToSqr(player);
            if (distance < bestDistance && free.test(seat)) {
                best = seat;
                bestDistance = distance;
            }
        }
        return Optional.ofNullable(best);
    }

    public static Builder builder(ResourceLocation id) {
        return new Builder(id);
    }

    public ResourceLocation id() {
        return id;
    }

    public Set<Block> blocks() {
        return blocks;
    }

    /** Whether {@link Builder#block} declared any block to resolve lazily. */
    public boolean hasLateBlocks() {
        return !lateBlocks.isEmpty();
    }

    /** The lazily declared blocks — empty until every supplier yields a block; the
     * result is cached once complete. */
    public Set<Block> lateBlocks() {
        // The volatile field is read once so the check and the return see the same value.
        Set<Block> resolved = resolvedLateBlocks;
        if (resolved != null) {
            return resolved;
        }
        Set<Block> found = new LinkedHashSet<>();
        for (Supplier<? extends Block> supplier : lateBlocks) {
            Block block;
            // A supplier that throws a RuntimeException or gives null means the blocks are not
            // ready: an empty set is returned and nothing is cached, so the next call tries every
            // supplier again.
            try {
                block = supplier.get();
            } catch (RuntimeException notYet) {
                return Set.of();
            }
            if (block == null) {
                return Set.of();
            }
            found.add(block);
        }
        // Cached only after all suppliers succeeded; from then on the suppliers are not called
        // again.
        resolvedLateBlocks = Set.copyOf(found);
        return resolvedLateBlocks;
    }

    public Anchor anchor() {
        return anchor;
    }

    public List<TagKey<Block>> tags() {
        return tags;
    }

    /** Whether this station recognizes the given block state. */
    public boolean matches(BlockState state) {
        // The instance set is checked first, then each tag, and the lazy suppliers only when some
        // were declared. The condition then narrows the match: a listed block failing it does not
        // match, and the condition alone never makes an unlisted block match.
        boolean listed = blocks.contains(state.getBlock())
                || tags.stream().anyMatch(state::is)
                || (!lateBlocks.isEmpty() && lateBlocks().contains(state.getBlock()));
        return listed && condition.test(state);
    }

    public Authority authority() {
        return authority;
    }

    public StationSchema schema() {
        return schema;
    }

    public ResourceLocation scene() {
        return scene;
    }

    public StationLogic.Factory logic() {
        return logic;
    }

    public OpenCondition openCondition() {
        return openCondition;
    }

    public Orientation orientation() {
        return orientation;
    }

    public double reach() {
        return reach;
    }

    public boolean shared() {
        return shared;
    }

    @Override
    public String toString() {
        return "StationType[" + id + "]";
    }

    /**
     * Which block the station is anchored to — for a multiblock, the element that
     * carries the station, whatever was clicked.
     */
    @FunctionalInterface
    public interface Anchor {
        /**
         * The clicked position is itself the anchor.
         */
        Anchor SELF = (level, pos, state) -> pos;

        /** The anchor position. */
        BlockPos resolve(BlockGetter level, BlockPos pos, BlockState state);
    }

    /**
     * Which other blocks a station's scene replaces besides the anchor. None by default.
     */
    @FunctionalInterface
    public interface Span {
        /**
         * No extra cells, which makes hiddenBlocks return the anchor alone.
         */
        Span NONE = (level, pos) -> List.of();

        /** The other cells of a station anchored at {@code anchor}. */
        Collection<BlockPos> blocks(BlockGetter level, BlockPos anchor);
    }

    /**
     * Whether the player may open the station at this moment.
     */
    @FunctionalInterface
    public interface OpenCondition {
        /** Not sneaking, or sneaking with both hands empty. */
        OpenCondition DEFAULT = (player, pos, state) -> !player.isSecondaryUseActive()
                || (player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty());

        /**
         * Receives the player, the clicked position and its state; DEFAULT refuses only a sneaking
         * player holding something in either hand.
         */
        boolean test(Player player, BlockPos pos, BlockState state);
    }

    /**
     * Mutable collector of a station's declaration. Every setter returns the builder for chaining.
     * The defaults give a SERVER station with an empty schema, no logic, the default open
     * condition, AUTO orientation, a reach of 6.0 blocks, sharing between players, and no hidden
     * blocks.
     */
    public static final class Builder {
        private final ResourceLocation id;
        private final Set<Block> blocks = new LinkedHashSet<>();
        private final List<Supplier<? extends Block>> lateBlocks = new ArrayList<>();
        private Anchor anchor = Anchor.SELF;
        private final List<TagKey<Block>> tags = new ArrayList<>();
        private Predicate<BlockState> condition = state -> true;
        private Authority authority = Authority.SERVER;
        private StationSchema schema = StationSchema.EMPTY;
        private ResourceLocation scene;
        private StationLogic.Factory logic = station -> StationLogic.NONE;
        private OpenCondition openCondition = OpenCondition.DEFAULT;
        private Orientation orientation = Orientation.AUTO;
        private double reach = 6.0;
        private boolean shared = true;
        private final List<Seat> seats = new ArrayList<>();
        private boolean hidesBlock;
        private Span hidden = Span.NONE;
        private boolean idleLogic;
        private MenuBinding menu;

        private Builder(ResourceLocation id) {
            this.id = java.util.Objects.requireNonNull(id);
        }

        /** Already-registered blocks, by instance. */
        public Builder blocks(Block... blocks) {
            // Duplicates collapse in the set; List.of throws on a null element.
            this.blocks.addAll(List.of(blocks));
            return this;
        }

        /** A block resolved lazily, for blocks that may not exist yet when the type is
         * declared. */
        public Builder block(Supplier<? extends Block> block) {
            // The supplier is only stored here; lateBlocks and matches call it later.
            this.lateBlocks.add(java.util.Objects.requireNonNull(block));
            return this;
        }

        /** Which member of a multiblock the station is anchored on — see
         * {@link Anchor}. */
        public Builder anchor(Anchor anchor) {
            this.anchor = java.util.Objects.requireNonNull(anchor);
            return this;
        }

        /** Every block carrying this tag. */
        public Builder tag(TagKey<Block> tag) {
            this.tags.add(tag);
            return this;
        }

        /** Narrows a block/tag match (typically around {@link BlockStateProperties}). */
        public Builder when(Predicate<BlockState> condition) {
            // Replaces any earlier condition rather than combining with it.
            this.condition = condition;
            return this;
        }

        public Builder authority(Authority authority) {
            this.authority = authority;
            return this;
        }

        /**
         * The station is a vanilla container: sets the binding and the
         * {@link Authority#MENU} authority. See {@link MenuBinding}.
         */
        public Builder menu(MenuBinding menu) {
            this.menu = java.util.Objects.requireNonNull(menu);
            // Setting a binding forces MENU; a later authority call can change that, and build
            // then rejects the type because a binding is present.
            this.authority = Authority.MENU;
            return this;
        }

        /** Pure client station: no slots, no outputs. */
        public Builder clientOnly() {
            // Only sets the authority; build rejects the type if the schema holds slots or
            // outputs.
            return authority(Authority.CLIENT);
        }

        /** The interactive elements: slots, controls and their commands. */
        public Builder schema(StationSchema schema) {
            this.schema = schema;
            return this;
        }

        /** The scene shown for the station; {@code id} when omitted. */
        public Builder scene(ResourceLocation scene) {
            this.scene = scene;
            return this;
        }

        /** The factory of the optional logic. */
        public Builder logic(StationLogic.Factory logic) {
            this.logic = logic;
            return this;
        }

        public Builder openWhen(OpenCondition condition) {
            this.openCondition = condition;
            return this;
        }

        public Builder orientation(Orientation orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder reach(double blocks) {
            this.reach = blocks;
            return this;
        }

        /** The station is not shared between players. */
        public Builder exclusive() {
            this.shared = false;
            return this;
        }

        /** The station's scene replaces its anchor block's own model. */
        public Builder hidesBlock() {
            this.hidesBlock = true;
            return this;
        }

        /** Like {@link #hidesBlock}, over several blocks. */
        public Builder hidesBlocks(Span span) {
            // Sets both the flag and the span; calling hidesBlock afterwards keeps this span.
            this.hidesBlock = true;
            this.hidden = java.util.Objects.requireNonNull(span);
            return this;
        }

        /** Lets this station's logic run while nobody uses it. */
        public Builder idleLogic() {
            this.idleLogic = true;
            return this;
        }

        /** A place one player can sit; seat ids must be unique. */
        public Builder seat(Seat seat) {
            // Checked against the seats already declared, so the list never holds two seats with
            // one id; a repeat throws at once.
            if (this.seats.stream().anyMatch(declared -> declared.id().equals(seat.id()))) {
                throw new IllegalArgumentException("Station " + id + " has two seats named " + seat.id());
            }
            this.seats.add(seat);
            return this;
        }

        public StationType build() {
            // A type must be able to match something: no instances, no tags and no suppliers
            // together throw.
            if (blocks.isEmpty() && tags.isEmpty() && lateBlocks.isEmpty()) {
                throw new IllegalStateException("Station " + id + " has no blocks");
            }
            // A client-only station owns no inventories: items only move through the server.
            if (authority == Authority.CLIENT && schema.hasItems()) {
                throw new IllegalStateException("Station " + id +
                        " is client-only but has slots or outputs: items can only move "
                        + "between a player and a station through the server");
            }
            // A binding is required exactly when the authority is MENU, whether menu or authority
            // set it.
            if (authority == Authority.MENU) {
                checkMenu();
            } else if (menu != null) {
                throw new IllegalStateException("Station " + id
                        + " has a menu binding but authority " + authority);
            }
            return new StationType(this);
        }

        /** Group sizes and outputs must agree between the schema and the menu binding. */
        private void checkMenu() {
            if (menu == null) {
                throw new IllegalStateException("Station " + id
                        + " has authority MENU but no menu binding: use menu(..)");
            }
            // Each schema group needs a binding range of the same size: a group of 4 slots bound
            // with slots(name, 0, 3) throws. Ranges or outputs in the binding that the schema
            // lacks are allowed.
            schema.slotGroups().forEach((name, group) -> {
                MenuBinding.SlotRange range = menu.slots().get(name);
                if (range == null || range.count() != group.size()) {
                    throw new IllegalStateException("Station " + id + ": slot group " + name
                            + " has " + group.size() + " slots, its menu binding "
                            + (range == null ? "none" : range.count()));
                }
            });
            // Every schema output needs an index in the binding; the index value itself is not
            // compared with anything.
            for (String output : schema.outputs()) {
                if (!menu.outputs().containsKey(output)) {
                    throw new IllegalStateException("Station " + id
                            + ": output " + output + " has no menu slot");
                }
            }
        }

        /** Builds and registers in one step. */
        public StationType register() {
            // build runs first, so a type failing its checks throws before Diegesis.register is
            // reached.
            return Diegesis.register(build());
        }
    }

    /**
     * How a station's scene orients itself from the facing of its block and the
     * direction towards the player.
     */
    public enum Orientation {
        /** The block's horizontal facing when it has one, otherwise towards the player. */
        AUTO,

        /** The block's horizontal facing when it has one, otherwise {@code NORTH}. */
        BLOCK,

        /** Always towards the player. */
        PLAYER,

        /** Always {@code NORTH}. */
        FIXED,

        /** Opposite the block's horizontal facing when it has one, otherwise {@code NORTH}. */
        BLOCK_OPPOSITE;

        /** The direction the station's scene faces. */
        public Direction resolve(BlockState state, Direction towardsPlayer) {
            // Example: a state with HORIZONTAL_FACING EAST gives EAST for AUTO and BLOCK and WEST
            // for BLOCK_OPPOSITE; a state without a horizontal facing gives towardsPlayer for AUTO
            // and NORTH for BLOCK and BLOCK_OPPOSITE.
            Direction fromBlock = blockFacing(state);
            return switch (this) {
                case AUTO -> fromBlock != null ? fromBlock : towardsPlayer;
                case BLOCK -> fromBlock != null ? fromBlock : Direction.NORTH;
                case PLAYER -> towardsPlayer;
                case FIXED -> Direction.NORTH;
                case BLOCK_OPPOSITE -> fromBlock != null ? fromBlock.getOpposite() : Direction.NORTH;
            };
        }

        /**
         * The horizontal facing carried by the state: {@code HORIZONTAL_FACING} first,
         * then {@code FACING} when it is horizontal; null otherwise.
         */
        private static Direction blockFacing(BlockState state) {
            // HORIZONTAL_FACING wins when a state has both properties.
            if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            }
            if (state.hasProperty(BlockStateProperties.FACING)) {
                Direction facing = state.getValue(BlockStateProperties.FACING);
                // An UP or DOWN facing counts as none, so resolve falls back as for a block
                // without a facing.
                return facing.getAxis().isHorizontal() ? facing : null;
            }
            return null;
        }
    }
}
