// Stand-in for Minecraft's Component: only what this project calls.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

/** Chat text. No language is loaded here, so a translatable text reads as its key. */
public interface Component extends FormattedText {
    static Component literal(String text) {
        return () -> text;
    }

    static Component translatable(String key) {
        return () -> key;
    }

    static Component translatable(String key, Object... args) {
        return () -> key;
    }

    static Component empty() {
        return () -> "";
    }

    default FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.forward(getString());
    }
}
