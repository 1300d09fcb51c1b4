// Stand-in for Iron's Spellbooks' IScroll: only what this project calls.
package io.redspace.ironsspellbooks.api.item;

public interface IScroll {
}
