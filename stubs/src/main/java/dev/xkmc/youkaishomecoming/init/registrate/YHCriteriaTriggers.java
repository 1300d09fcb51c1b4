// Stand-in for Youkai's Homecoming's YHCriteriaTriggers: what this project reads by name, the cuisine board's trigger TABLE and its get().
package dev.xkmc.youkaishomecoming.init.registrate;

import net.minecraft.advancements.critereon.PlayerTrigger;

public final class YHCriteriaTriggers {
    public static final Entry TABLE = new Entry(new PlayerTrigger());

    private YHCriteriaTriggers() {
    }

    /** A registered trigger. */
    public static final class Entry {
        private final PlayerTrigger trigger;

        Entry(PlayerTrigger trigger) {
            this.trigger = trigger;
        }

        public PlayerTrigger get() {
            return trigger;
        }
    }
}
