/*
 * Checks a station's state on both paths it travels. Server changes to a slot, a control and an
 * output are written to bytes, then read by a second state with the same schema and compared. The
 * server state is then saved and loaded into a third state, whose slot count and control value are
 * checked.
 */
package com.galtaria.diegesis.api.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.diegesis.impl.network.DiegesisNetwork;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class StationStateSyncTest {
    /**
     * Four grid slots, indices 0 to 3, so slot 2 below is in range.
     */
    private static final StationSchema SCHEMA = StationSchema.builder()
            .slots("grid", 4).control("gas", ControlSpec.range(0, 1, 0)).output("out").build();

    @Test
    void changesReachTheClientAndSavesLoadBack() {
        StationState server = new StationState(SCHEMA);
        StationState client = new StationState(SCHEMA);
        server.setItem(SlotRef.of("grid", 2), new ItemStack(Items.BOWL, 3));
        server.setControl("gas", 0.5f);
        server.setOutput("out", new ItemStack(Items.BUCKET));
        // toBytes runs the writer on a buffer and returns its bytes; wrap turns them back into a
        // buffer for readChanges, so the client reads only what went through the bytes.
        byte[] delta = DiegesisNetwork.toBytes(RegistryAccess.EMPTY, buf -> server.writeChanges(buf, false));
        client.readChanges(DiegesisNetwork.wrap(delta, RegistryAccess.EMPTY));
        assertTrue(ItemStack.matches(new ItemStack(Items.BOWL, 3), client.getItem(SlotRef.of("grid", 2))));
        assertEquals(0.5f, client.getControl("gas"));
        assertTrue(client.getOutput("out").is(Items.BUCKET));

        StationState loaded = new StationState(SCHEMA);
        loaded.load(server.save(RegistryAccess.EMPTY), RegistryAccess.EMPTY);
        assertEquals(3, loaded.getItem(SlotRef.of("grid", 2)).getCount());
        assertEquals(0.5f, loaded.getControl("gas"));
    }
}
