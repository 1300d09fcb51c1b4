/*
 * Pure arithmetic for the recipe book: the page index after a turn, how many turns a held key has
 * earned, and whether a search query fits an entry. repeatDue compares turnsDue against the number
 * of turns already made, so a caller can ask it on every frame while the key stays down.
 */
package com.galtaria.handson_delight;

import java.util.Locale;

/** Page turning, key repeat timing and search matching for the recipe book. */
public final class BookMath {
    private BookMath() {
    }

    /** The page after turning by {@code step}; wraps around at the ends when {@code wrap} is set. */
    public static int turned(int page, int step, int pageCount, boolean wrap) {
        // With zero or one page there is nowhere to turn, so even an empty book gets page 0.
        if (pageCount <= 1) {
            return 0;
        }
        int next = page + step;
        // Example with 5 pages, page 4, step 2: next is 6, so wrapping gives floorMod 1 and not
        // wrapping clamps to 4; floorMod also maps -1 to 4, where % would give -1.
        return wrap ? Math.floorMod(next, pageCount) : Math.max(0, Math.min(pageCount - 1, next));
    }

    public static final float REPEAT_DELAY = 0.35f;
    public static final float REPEAT_RATE = 8f;
    public static final float FAST_FROM = 1.5f;
    public static final float FAST_RATE = 16f;

    /** How many turns are due after holding for {@code seconds}: the first at once, a pause, then repeats that speed up. */
    public static int turnsDue(float seconds) {
        if (seconds < REPEAT_DELAY) {
            return 1;
        }
        float slow = Math.min(seconds, FAST_FROM) - REPEAT_DELAY;
        float fast = Math.max(0, seconds - FAST_FROM);
        // The 2 counts the first turn plus the one due when the pause ends. Example at 2 s: slow =
        // 1.5 - 0.35 = 1.15, giving 9 turns; fast = 0.5, giving 8 turns; total 2 + 9 + 8 = 19.
        return 2 + (int) (slow * REPEAT_RATE) + (int) (fast * FAST_RATE);
    }

    /** Whether another turn is due after {@code done} turns. */
    public static boolean repeatDue(float seconds, int done) {
        return turnsDue(seconds) > done;
    }

    /**
     * Every whitespace-separated word of the query must occur, ignoring case, in the name or the
     * id, in any order; a blank query matches everything.
     */
    public static boolean matches(String query, String name, String id) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            return true;
        }
        // Query words never contain whitespace, so the newline keeps a word from matching across
        // the join of name and id.
        String haystack = (name.toLowerCase(Locale.ROOT) + "\n" + id.toLowerCase(Locale.ROOT));
        return java.util.Arrays.stream(q.split("\\s+"))
                .allMatch(haystack::contains);
    }

}
