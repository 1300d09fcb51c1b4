// Stand-in for Iron's Spellbooks' SpellData: only what this project calls.
package io.redspace.ironsspellbooks.api.spells;

public abstract class SpellData {
    public abstract AbstractSpell getSpell();
}
