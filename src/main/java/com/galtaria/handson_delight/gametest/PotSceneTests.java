/*
 * Checks the scene JSON files on the classpath for each kind of pot. For each scene name, nodeIds
 * reads the file's "nodes" array and collects each node's "id" string. The test then counts
 * item_0, item_1 and so on, in order, to find the number of slots. It requires a "sunk" node and,
 * for each slot, both a hand_i and a spill_i node.
 */
package com.galtaria.handson_delight.gametest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.gametest.framework.GameTestHelper;

/**
 * Sanity checks on the scene documents themselves: every pot scene keeps all of its parts.
 */
public final class PotSceneTests {

    /**
     * Scene file names, without the ".json", looked up under
     * /assets/handson_delight/diegesis/scenes.
     */
    private static final String[] POT_SCENES = {
            "cooking_pot", "copper_pot", "monster_pot", "alchemist_pot"};

    private PotSceneTests() {}

    /** Every pot scene has ingredient slots, a hand and a spill for each of them, and the
     *  surface that gives back what sank. */
    public static void everyPotSceneHasEveryPart(GameTestHelper helper) {
        for (String scene : POT_SCENES) {
            Set<String> ids = nodeIds(helper, scene);
            int slots = 0;
            // Counting stops at the first gap: ids item_0, item_1 and item_3 give two slots, and
            // item_3 is never looked at.
            while (ids.contains("item_" + slots)) {
                slots++;
            }
            helper.assertTrue(slots > 0, scene + " has ingredient slots");
            helper.assertTrue(ids.contains("sunk"),
                    scene + " has the soup's surface that gives back what sank");
            for (int i = 0; i < slots; i++) {
                helper.assertTrue(ids.contains("hand_" + i) && ids.contains("spill_" + i),
                        scene + " has a hand and a spill for slot " + i);
            }
        }
        helper.succeed();
    }

    /**
     * Loads one scene from the classpath and returns the set of its node ids, so duplicate ids
     * count once.
     */
    private static Set<String> nodeIds(GameTestHelper helper, String scene) {
        String path = "/assets/handson_delight/diegesis/scenes/" + scene + ".json";
        Set<String> ids = new HashSet<>();
        try (InputStream in = PotSceneTests.class.getResourceAsStream(path)) {
            // A missing resource fails here before any parsing is tried.
            helper.assertTrue(in != null, "scene " + path + " is there");
            JsonObject root = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Expects a top-level object with a "nodes" array whose entries are objects that each
            // carry a string "id".
            JsonArray nodes = root.getAsJsonArray("nodes");
            for (JsonElement node : nodes) {
                ids.add(node.getAsJsonObject().get("id").getAsString());
            }
        } catch (IOException e) {
            // A read error fails the test, with the scene path and the exception in the message.
            helper.fail("scene " + path + " could not be read: " + e);
        }
        return ids;
    }
}
