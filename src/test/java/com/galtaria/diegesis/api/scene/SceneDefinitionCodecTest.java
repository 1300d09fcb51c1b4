/*
 * Tests SceneDefinition's codec on JSON text through the parse helper. A full scene must decode,
 * encode and decode again to an equal value. An unknown key must yield an error naming the nearest
 * known key, and short vectors and repeated node ids must fail.
 */
package com.galtaria.diegesis.api.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import org.junit.jupiter.api.Test;

class SceneDefinitionCodecTest {

    private static DataResult<SceneDefinition> parse(String json) {
        return SceneDefinition.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json));
    }

    @Test
    void sceneRoundTripsThroughItsCodec() {
        // $schema and $comment keys are accepted at top level and inside nodes; the round trip
        // compares decoded values, so those keys need not survive encoding.
        SceneDefinition scene = parse("""
                {"$schema": "x", "work_plane": 12,
                 "nodes": [{"id": "flask", "pos": [8, 16, 8], "scale": 2, "grabbable": {"lift": 3},
                            "children": [{"id": "cap", "$comment": "note", "collider": {"from": [0, 0, 0], "to": [1, 2, 3]}}]},
                           {"id": "cell", "slot": {"slot": "grid[2]", "display": "upright"}}]}""").getOrThrow();
        var json = SceneDefinition.CODEC.encodeStart(JsonOps.INSTANCE, scene).getOrThrow();
        assertEquals(scene, SceneDefinition.CODEC.parse(JsonOps.INSTANCE, json).getOrThrow());
        assertEquals(12f, scene.workPlane());
    }

    @Test
    void unknownFieldNamesTheClosestKnownOne() {
        String error = parse("""
                {"nodes": [{"id": "a", "grabbable": {"lfit": 3}}]}""").error().orElseThrow().message();
        // lfit swaps two letters of lift, the closest key that grabbable knows.
        assertTrue(error.contains("\"lfit\"") && error.contains("did you mean \"lift\""), error);
    }

    @Test
    void badVectorsAndDuplicateIdsAreErrors() {
        // pos needs three numbers, so a two-number vector fails.
        assertTrue(parse("""
                {"nodes": [{"id": "a", "pos": [1, 2]}]}""").error().isPresent());
        // The child a repeats the top-level a, so ids must be unique across the whole tree, not
        // only among siblings.
        assertTrue(parse("""
                {"nodes": [{"id": "a"}, {"id": "b", "children": [{"id": "a"}]}]}""").error().isPresent());
    }
}
