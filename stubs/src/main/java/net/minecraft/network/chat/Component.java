// Stand-in for Minecraft's Component: only what this project calls.
package net.minecraft.network.chat;

/** Chat text. No language is loaded here, so a translatable text reads as its key. */
public interface Component extends FormattedText {
    static Component literal(String text) {
        return () -> text;
    }

    static Component translatable(String key) {
        return () -> key;
    }
}
