package com.galtaria.handson_delight.station;

import com.galtaria.diegesis.impl.action.StationAction;

import net.minecraft.nbt.CompoundTag;

/** The custom station actions the station tests send, as diegesis's client sends them. */
final class StationActions {
    private StationActions() {
    }

    /** An action whose data is one flag: a lid or door opened, all taken. */
    static StationAction flag(String action, String key, boolean value) {
        CompoundTag data = new CompoundTag();
        data.putBoolean(key, value);
        return new StationAction.Custom(action, data);
    }

    /** A vessel used at a part of a keg or kettle ("mouth", "tap", "spout"), once or for the whole stack. */
    static StationAction use(String at, boolean all) {
        CompoundTag data = new CompoundTag();
        data.putString("at", at);
        data.putBoolean("all", all);
        return new StationAction.Custom("use", data);
    }

    /** A recipe's ingredients filled from the inventory. */
    static StationAction fill(String dish) {
        CompoundTag data = new CompoundTag();
        data.putString("dish", dish);
        return new StationAction.Custom("fill", data);
    }

    /** What lies in an inventory slot moved in ("lay" on the oven's tray, "put" in the vat). */
    static StationAction from(String action, int slot) {
        CompoundTag data = new CompoundTag();
        data.putInt("from", slot);
        return new StationAction.Custom(action, data);
    }

    /** An action that carries no data: a stir, a scoop, a toss, a take from the pan. */
    static StationAction plain(String action) {
        return new StationAction.Custom(action, new CompoundTag());
    }

    /** An action at one of the stove's places ("turn", "take"). */
    static StationAction place(String action, int place) {
        CompoundTag data = new CompoundTag();
        data.putInt("place", place);
        return new StationAction.Custom(action, data);
    }
}
