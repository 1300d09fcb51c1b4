// Stand-in for Iron's Spellbooks' SchoolType: only what this project calls; a school of magic and its colour.
package io.redspace.ironsspellbooks.api.spells;

import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

public abstract class SchoolType {
    public abstract ResourceLocation getId();

    public abstract Vector3f getTargetingColor();
}
