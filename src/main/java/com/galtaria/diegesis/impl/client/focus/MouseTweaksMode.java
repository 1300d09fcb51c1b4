/*
 * Reports whether each of three MouseTweaks tweaks is active. The answer is loaded on the first
 * call to any accessor and reused afterwards; there is no reload.
 */
package com.galtaria.diegesis.impl.client.focus;

import com.galtaria.diegesis.platform.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Whether MouseTweaks is installed and which of its tweaks it enables, read once,
 * lazily, from its config file. Every tweak counts as enabled when the mod is loaded
 * unless its config entry says "0" or "false".
 */
final class MouseTweaksMode {
    private static boolean read;
    private static boolean rmb;
    private static boolean lmbWithItem;
    private static boolean lmbWithoutItem;

    private MouseTweaksMode() {}

    static boolean rmb() {
        read();
        return rmb;
    }

    static boolean lmbWithItem() {
        read();
        return lmbWithItem;
    }

    static boolean lmbWithoutItem() {
        read();
        return lmbWithoutItem;
    }

    private static void read() {
        // The flag is set before the mod check and the file read, so a missing mod or a failed
        // read is never retried. The fields keep whatever values they held at that point.
        if (read) return;
        read = true;
        if (!Platform.INSTANCE.isModLoaded("mousetweaks")) return;
        rmb = true;
        lmbWithItem = true;
        lmbWithoutItem = true;
        Path config = Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("MouseTweaks.cfg");
        try {
            List<String> lines = Files.exists(config) ? Files.readAllLines(config) : List.of();
            for (String line : lines) {
                // The limit of 2 keeps any later '=' in the value, and lines without '=' are
                // skipped. If a key appears twice, its last value wins.
                String[] pair = line.trim().split("=", 2);
                if (pair.length != 2) continue;
                // Any other value, such as "1" or "yes", counts as on; "FALSE" counts as off.
                boolean on = !pair[1].trim().equals("0") && !pair[1].trim().equalsIgnoreCase("false");
                switch (pair[0].trim()) {
                    case "RMBTweak" -> rmb = on;
                    case "LMBTweakWithItem" -> lmbWithItem = on;
                    case "LMBTweakWithoutItem" -> lmbWithoutItem = on;
                    default -> {}
                }
            }
        } catch (IOException | RuntimeException ignored) {}
    }
}
