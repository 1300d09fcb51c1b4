// Stand-in for Minecraft's KeyMapping: only what this project calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** A named action bound to a key or mouse button. */
public class KeyMapping {
    private final String name;
    private final String category;
    private final InputConstants.Key key;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int code, String category) {
        this.name = name;
        this.category = category;
        this.key = type.getOrCreate(code);
    }

    public String getName() {
        return name;
    }

    /**
     * The scanCode is ignored here, so a key bound by scan code never matches. Minecraft checks
     * the scan code when keyCode is unknown.
     */
    public boolean matches(int keyCode, int scanCode) {
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    public String saveString() {
        return key.getName();
    }
}
