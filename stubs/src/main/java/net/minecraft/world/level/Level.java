// Stand-in for Minecraft's Level: only what this project calls.
package net.minecraft.world.level;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.player.Player;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** A world that keeps its blocks and block entities in maps. */
public class Level implements BlockAndTintGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));

    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    public final RandomSource random = RandomSource.create();
    private final RecipeManager recipes;
    private final RegistryAccess registries;
    public final boolean isClientSide;
    private final List<Entity> entities = new ArrayList<>();
    private long gameTime;

    public Level(RegistryAccess registries, boolean clientSide) {
        this.registries = registries;
        this.recipes = new RecipeManager(registries);
        this.isClientSide = clientSide;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /**
     * Sets a block; another block takes its old block entity away, and an entity block gets a new one.
     * A changed block is sent to the clients when the flags say so.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState before = blocks.put(pos.immutable(), state);
        if ((flags & Block.UPDATE_CLIENTS) != 0 && !state.equals(before)) sendBlockUpdated(pos, before, state, flags);
        BlockEntity entity = blockEntities.get(pos);
        if (entity != null && before != null && before.getBlock() != state.getBlock()) {
            blockEntities.remove(pos);
            entity = null;
        }
        if (entity != null) {
            entity.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock block) {
            BlockEntity created = block.newBlockEntity(pos.immutable(), state);
            if (created != null) setBlockEntity(created);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    public boolean removeBlock(BlockPos pos, boolean moving) {
        blockEntities.remove(pos);
        return blocks.remove(pos) != null;
    }

    /** A sound at a block for the players near it but {@code except}; the stand-in world plays none. */
    public void playSound(Player except, BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
                          float volume, float pitch) {
    }

    /** A block or its block entity changed for the clients to see; a server level sends it to its players. */
    public void sendBlockUpdated(BlockPos pos, BlockState before, BlockState after, int flags) {
    }

    public long getGameTime() {
        return gameTime;
    }

    /** Counts the tick and runs the ticker each block entity's block hands out for it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tick() {
        gameTime++;
        for (BlockEntity entity : List.copyOf(blockEntities.values())) {
            BlockState state = entity.getBlockState();
            if (blockEntities.get(entity.getBlockPos()) != entity || !(state.getBlock() instanceof EntityBlock block)) continue;
            BlockEntityTicker ticker = block.getTicker(this, state, (BlockEntityType) entity.getType());
            if (ticker != null) ticker.tick(this, entity.getBlockPos(), state, entity);
        }
    }

    public boolean addFreshEntity(Entity entity) {
        return entities.add(entity);
    }

    public List<Entity> entities() {
        return entities;
    }

    /** The players among the entities. */
    public List<? extends Player> players() {
        return entities.stream().filter(Player.class::isInstance).map(Player.class::cast).toList();
    }

    /** The entities of a class whose bounding boxes meet {@code area}. */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        return entities.stream().filter(type::isInstance).map(type::cast)
                .filter(entity -> entity.getBoundingBox().intersects(area)).filter(filter).toList();
    }

    public void popResource(BlockPos pos, ItemStack stack) {
        if (!isClientSide && !stack.isEmpty()) {
            addFreshEntity(new ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
        }
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(this);
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    /** A block's capability, from the provider registered for the block. */
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos,
                                  BlockState state, BlockEntity blockEntity, C context) {
        return capability.getCapability(this, pos, state, blockEntity, context);
    }

    public RecipeManager getRecipeManager() {
        return recipes;
    }

    public RandomSource getRandom() {
        return random;
    }

    public Player getPlayerByUUID(UUID id) {
        return entities.stream().filter(entity -> entity instanceof Player && entity.getUUID().equals(id))
                .map(entity -> (Player) entity).findFirst().orElse(null);
    }

    /** A world particle; the stand-in world draws none. */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** A sound heard only by this level's own player; the stand-in world plays none. */
    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source,
                               float volume, float pitch, boolean distanceDelay) {
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    public boolean isLoaded(BlockPos pos) {
        return true;
    }

    public boolean isClientSide() {
        return isClientSide;
    }
}
