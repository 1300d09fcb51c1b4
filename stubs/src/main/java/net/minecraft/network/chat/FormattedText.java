// Stand-in for Minecraft's FormattedText: only what this project calls.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
