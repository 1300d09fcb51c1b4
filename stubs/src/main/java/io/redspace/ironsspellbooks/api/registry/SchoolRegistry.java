// Stand-in for Iron's Spellbooks' SchoolRegistry: only what this project calls; no schools are registered here.
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.api.spells.SchoolType;

import net.minecraft.resources.ResourceLocation;

public final class SchoolRegistry {
    private SchoolRegistry() {
    }

    public static SchoolType getSchool(ResourceLocation id) {
        return null;
    }
}
