package com.galtaria.handson_delight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The recipe book's paging, held-key repeat and search, as its keys and typing use them. */
class BookMathTest {

    @Test
    void heldPageKeyTurnsThroughTheBookAndStopsAtItsEnd() {
        int page = 0;
        int done = 0;
        // Held for two seconds at 20 frames a second over a five-page book.
        for (int frame = 1; frame <= 40; frame++) {
            while (BookMath.repeatDue(frame / 20f, done)) {
                done++;
                page = BookMath.turned(page, 1, 5, false);
            }
        }
        assertEquals(19, done);
        assertEquals(4, page);
        assertEquals(0, BookMath.turned(4, 1, 5, true));
        assertEquals(4, BookMath.turned(0, -1, 5, true));
        assertEquals(0, BookMath.turned(3, 1, 0, false));
        // The first turn comes at once, the second only after the pause.
        assertEquals(1, BookMath.turnsDue(0.34f));
        assertEquals(2, BookMath.turnsDue(0.35f));
    }

    @Test
    void searchWantsEveryWordInTheNameOrTheId() {
        assertTrue(BookMath.matches("  ", "Beef Stew", "farmersdelight:beef_stew"));
        assertTrue(BookMath.matches("stew BEEF", "Beef Stew", "farmersdelight:beef_stew"));
        assertTrue(BookMath.matches("farmersdelight", "Beef Stew", "farmersdelight:beef_stew"));
        assertFalse(BookMath.matches("beef rice", "Beef Stew", "farmersdelight:beef_stew"));
        assertFalse(BookMath.matches("stewx", "Beef Stew", "x:farmers"));
    }
}
