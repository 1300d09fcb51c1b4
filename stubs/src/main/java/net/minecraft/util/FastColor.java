// Stand-in for Minecraft's FastColor: only what this project calls.
package net.minecraft.util;

public class FastColor {
    public static class ARGB32 {
        public static int color(int alpha, int red, int green, int blue) {
            return alpha << 24 | red << 16 | green << 8 | blue;
        }

        public static int color(int alpha, int rgb) {
            return alpha << 24 | rgb & 0xFFFFFF;
        }

        /**
         * Rounds where Minecraft floors: 0.5 gives 128 here, 127 there.
         */
        public static int colorFromFloat(float alpha, float red, float green, float blue) {
            return color(Math.round(alpha * 255), Math.round(red * 255), Math.round(green * 255),
                    Math.round(blue * 255));
        }
    }
}
