// Stand-in for Cultural Delights' VatTemperature: only what this project calls.
package com.baisylia.culturaldelights.util;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

/** How warm a vat stands, by the names the vat station reads. */
public enum VatTemperature implements StringRepresentable {
    COLD, NORMAL, HOT;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
