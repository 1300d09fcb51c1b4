// Stand-in for Iron's Spellbooks' SpellRegistry: only what this project calls; no spells are registered here.
package io.redspace.ironsspellbooks.api.registry;

import java.util.List;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

public final class SpellRegistry {
    public static final List<AbstractSpell> REGISTRY = List.of();

    private SpellRegistry() {
    }
}
