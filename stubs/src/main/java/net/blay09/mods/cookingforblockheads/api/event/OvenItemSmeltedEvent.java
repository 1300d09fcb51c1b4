// Stand-in for Cooking for Blockheads' OvenItemSmeltedEvent: only what this project calls.
package net.blay09.mods.cookingforblockheads.api.event;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A player took an item smelted in an oven; {@link #EVENT}'s invoker hands it to every listener registered. */
public class OvenItemSmeltedEvent {
    @SuppressWarnings("unchecked")
    public static final Event<Consumer<OvenItemSmeltedEvent>> EVENT = EventFactory.createArrayBacked(
            (Class<Consumer<OvenItemSmeltedEvent>>) (Class<?>) Consumer.class, listeners -> event -> {
                for (Consumer<OvenItemSmeltedEvent> listener : listeners) listener.accept(event);
            });

    /** Who took what from the oven at {@code pos}; this project reads none of it back. */
    public OvenItemSmeltedEvent(Player player, Level level, BlockPos pos, ItemStack stack) {
    }
}
