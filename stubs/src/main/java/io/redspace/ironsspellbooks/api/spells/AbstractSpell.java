// Stand-in for Iron's Spellbooks' AbstractSpell: only what this project calls.
package io.redspace.ironsspellbooks.api.spells;

public abstract class AbstractSpell {
    public abstract SchoolType getSchoolType();

    public abstract boolean isEnabled();

    public abstract int getMinLevel();
}
