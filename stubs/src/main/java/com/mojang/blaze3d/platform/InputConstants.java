// Stand-in for Minecraft's InputConstants: only what this project calls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

/** Key codes (GLFW's) and their saved names. */
public final class InputConstants {
    public static final int KEY_TAB = GLFW.GLFW_KEY_TAB;
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;
    public static final int KEY_LEFT = GLFW.GLFW_KEY_LEFT;
    public static final int KEY_RIGHT = GLFW.GLFW_KEY_RIGHT;
    public static final int KEY_UP = GLFW.GLFW_KEY_UP;
    public static final int KEY_DOWN = GLFW.GLFW_KEY_DOWN;
    public static final int KEY_LSHIFT = GLFW.GLFW_KEY_LEFT_SHIFT;
    public static final int KEY_RSHIFT = GLFW.GLFW_KEY_RIGHT_SHIFT;
    public static final int KEY_LCONTROL = GLFW.GLFW_KEY_LEFT_CONTROL;
    public static final int KEY_RCONTROL = GLFW.GLFW_KEY_RIGHT_CONTROL;
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1, "key.keyboard.unknown");
    private static final Map<String, Key> BY_NAME = new HashMap<>();

    private InputConstants() {}

    /** No keyboard is attached here, so no key is ever held. */
    public static boolean isKeyDown(long window, int key) {
        return false;
    }

    public static Key getKey(String name) {
        Key key = BY_NAME.get(name);
        if (key != null) {
            return key;
        }
        for (Type type : Type.values()) {
            if (name.startsWith(type.prefix)) {
                return type.getOrCreate(name.substring(type.prefix.length()));
            }
        }
        return UNKNOWN;
    }

    public static final class Key {
        private final Type type;
        private final int value;
        private final String name;

        private Key(Type type, int value, String name) {
            this.type = type;
            this.value = value;
            this.name = name;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }
    }

    public enum Type {
        KEYSYM("key.keyboard."), MOUSE("key.mouse.");

        private final String prefix;

        Type(String prefix) {
            this.prefix = prefix;
        }

        /** The key of a code: keyboard keys by GLFW name, mouse buttons by number from 1. */
        public Key getOrCreate(int code) {
            String suffix = this == MOUSE ? String.valueOf(code + 1) : keyName(code);
            return BY_NAME.computeIfAbsent(prefix + suffix, n -> new Key(this, code, n));
        }

        Key getOrCreate(String suffix) {
            // Mouse buttons are named by number from 1 here, so a name like key.mouse.left throws
            // in parseInt, whereas Minecraft names the first three buttons left, right and middle.
            if (this == MOUSE) {
                return getOrCreate(Integer.parseInt(suffix) - 1);
            }
            for (int code = GLFW.GLFW_KEY_SPACE; code <= GLFW.GLFW_KEY_LAST; code++) {
                if (suffix.equals(keyName(code))) {
                    return getOrCreate(code);
                }
            }
            return UNKNOWN;
        }

        /**
         * Only the arrows, tab, escape, space, digits and letters get names here, and any other
         * code becomes code.N, whereas Minecraft gives each key its own name, such as
         * key.keyboard.left.shift.
         */
        private static String keyName(int code) {
            return switch (code) {
                case GLFW.GLFW_KEY_LEFT -> "left";
                case GLFW.GLFW_KEY_RIGHT -> "right";
                case GLFW.GLFW_KEY_UP -> "up";
                case GLFW.GLFW_KEY_DOWN -> "down";
                case GLFW.GLFW_KEY_TAB -> "tab";
                case GLFW.GLFW_KEY_ESCAPE -> "escape";
                case GLFW.GLFW_KEY_SPACE -> "space";
                default -> code >= GLFW.GLFW_KEY_0 && code <= GLFW.GLFW_KEY_9 || code >= GLFW.GLFW_KEY_A && code <= GLFW.GLFW_KEY_Z
                        ? String.valueOf((char) Character.toLowerCase(code)) : "code." + code;
            };
        }
    }
}
