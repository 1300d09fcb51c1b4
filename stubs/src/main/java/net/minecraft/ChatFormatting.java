// Stand-in for Minecraft's ChatFormatting: only what this project calls.
package net.minecraft;

public enum ChatFormatting {
    YELLOW('e'), RESET('r');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
