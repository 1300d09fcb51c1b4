// Stand-in for Minecraft's FormattedCharSequence: only what this project calls.
package net.minecraft.util;

/** One laid-out line of text. */
public interface FormattedCharSequence {
    static FormattedCharSequence forward(String text) {
        return () -> text;
    }

    String text();
}
