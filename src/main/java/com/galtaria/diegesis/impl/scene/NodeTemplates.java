/*
 * Expands template references and repeat grids in a scene's JSON tree. expand works on a deep copy
 * of the root and hands its "nodes" array to expandList. expandList sends every object element
 * through expandNode, which resolves that node's chain of templates, lays the node's own fields
 * over the result, and then runs expandList on the node's "children". A node that still has
 * "repeat" after expansion is replaced by a grid of copies. Any failure is raised internally as a
 * TemplateException and comes back from expand as a DataResult error, so a partly expanded tree is
 * never returned.
 */
package com.galtaria.diegesis.impl.scene;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

/**
 * Scene-format templates.
 *
 * <p>A node names a template with {@code "template": "ns:id"} (a JSON file under
 * {@code assets/<namespace>/diegesis/nodes/}). The node is its resolved template with the node's own fields
 * laid over: nested objects merge, arrays are replaced whole, {@code null} removes a field, and any other
 * node field is the node's. Templates may use templates.
 */
public final class NodeTemplates {
    private NodeTemplates() {
    }

    public static final String KEY = "template";
    /** Resource directory holding node templates. */
    public static final String DIR = "diegesis/nodes";

    /**
     * Caps the number of templates in one chain of references. Resolving a template when 8 ids are
     * already on the chain fails, even if there is no cycle.
     */
    private static final int MAX_DEPTH = 8;
    public static final String REPEAT = "repeat";

    /**
     * Expand nodes on a scene's JSON tree (its top-level {@code "nodes"} array and every node's
     * {@code "children"}).
     *
     * @param templates the template store: id to template JSON, or null when the template is missing/unreadable
     */
    public static DataResult<JsonElement> expand(JsonElement scene,
            Function<ResourceLocation, JsonObject> templates) {
        // A scene that is not an object is returned unchanged, without an error.
        if (!scene.isJsonObject()) {
            return DataResult.success(scene);
        }
        try {
            // Expansion edits this copy in place, so the caller's tree is never modified, even
            // when expansion fails partway.
            JsonObject root = scene.getAsJsonObject().deepCopy();
            expandList(root, "nodes", templates, new ArrayDeque<>());
            return DataResult.success(root);
        } catch (TemplateException e) {
            return DataResult.error(e::getMessage);
        }
    }

    /** The merge: {@code over} onto {@code base}, per {@link NodeTemplates}' rules. */
    public static JsonObject merge(JsonObject base, JsonObject over) {
        // Fields are laid over one at a time. A JSON null removes the field, or does nothing if
        // the field is absent. An object laid over an object merges recursively. Anything else
        // replaces the field with a copy. Example: base {"a":{"x":1,"y":2},"b":[1,2]} with over
        // {"a":{"y":3},"b":[9],"c":null} gives {"a":{"x":1,"y":3},"b":[9]}.
        JsonObject out = base.deepCopy();
        for (Map.Entry<String, JsonElement> field : over.entrySet()) {
            JsonElement value = field.getValue();
            JsonElement existing = out.get(field.getKey());
            if (value.isJsonNull()) {
                out.remove(field.getKey());
            } else if (value.isJsonObject() && existing != null && existing.isJsonObject()) {
                out.add(field.getKey(), merge(existing.getAsJsonObject(), value.getAsJsonObject()));
            } else {
                out.add(field.getKey(), value.deepCopy());
            }
        }
        return out;
    }

    private static void expandList(JsonObject owner, String key,
            Function<ResourceLocation, JsonObject> templates, Deque<ResourceLocation> chain) throws TemplateException {
        JsonElement list = owner.get(key);
        // A missing key, or a value that is not an array, leaves the owner untouched.
        if (list == null || !list.isJsonArray()) {
            return;
        }
        JsonArray out = new JsonArray();
        for (JsonElement element : list.getAsJsonArray()) {
            // Elements that are not objects pass through as they are.
            if (!element.isJsonObject()) {
                out.add(element);
            } else {
                // Each element starts from the chain of the templates it lies within, which
                // expandNode gives back as it was, so sibling nodes may use the same template.
                // Only a reference back into the chain currently being resolved counts as a cycle.
                JsonObject produced = expandNode(element.getAsJsonObject(), templates, chain);
                // The repeat check runs after template expansion, so a template can supply
                // "repeat". Every copy then carries the already expanded subtree.
                if (produced.has(REPEAT)) {
                    repeat(produced, out);
                } else {
                    out.add(produced);
                }
            }
        }
        owner.add(key, out);
    }

    /** A node's {@code repeat}: unroll it into a grid of copies, plain nodes with derived ids and positions. */
    private static void repeat(JsonObject node, JsonArray into) throws TemplateException {
        // Builds the error label. The id is printed with JsonElement.toString, so a string id
        // appears in quotes.
        String name = node.has("id") ? "node " + node.get("id") : "a node";
        // An id is required because each copy's id is derived from it by suffix.
        if (!node.has("id") || !node.get(REPEAT).isJsonObject()) {
            throw new TemplateException(name
                    + ": \"repeat\" needs an id and {\"count\": [x, y, z], \"step\": [x, y, z]}");
        }
        JsonObject repeat = node.getAsJsonObject(REPEAT);
        for (String key : repeat.keySet()) {
            if (!key.equals("count") && !key.equals("step")) {
                throw new TemplateException(name + ": \"" + REPEAT
                        + "\" has an unknown field \"" + key + "\"; it takes count and step");
            }
        }
        float[] count = vector(repeat.get("count"), name);
        float[] step = vector(repeat.get("step"), name);
        float[] base = node.has("pos") ? vector(node.get("pos"), name) : new float[] {0, 0, 0};
        // The cast truncates, so a count of 2.9 becomes 2.
        int nx = (int) count[0];
        int ny = (int) count[1];
        int nz = (int) count[2];
        // The product is taken in long so that large counts cannot wrap past the limit. Example:
        // [4,4,4] gives 64 and is accepted, while [11,10,10] gives 1100 and is rejected.
        if (nx < 1 || ny < 1 || nz < 1 || (long) nx * ny * nz > REPEAT_MAX) {
            throw new TemplateException(
                    name + ": \"" + REPEAT + "\" counts must be at least 1, " + REPEAT_MAX + " nodes at most");
        }
        // x varies fastest, then y, then z, and index counts in that order. Example: count
        // [2,1,2], step [1,0,3], pos [0,0,0] gives _0 at [0,0,0], _1 at [1,0,0], _2 at [0,0,3] and
        // _3 at [1,0,3].
        int index = 0;
        for (int z = 0; z < nz; z++) {
            for (int y = 0; y < ny; y++) {
                for (int x = 0; x < nx; x++) {
                    JsonObject copy = node.deepCopy();
                    // Dropping "repeat" makes each copy a plain node.
                    copy.remove(REPEAT);
                    JsonArray pos = new JsonArray();
                    pos.add(base[0] + x * step[0]);
                    pos.add(base[1] + y * step[1]);
                    pos.add(base[2] + z * step[2]);
                    // Replaces any "pos". A node without one is treated as starting at the origin.
                    copy.add("pos", pos);
                    suffix(copy, "_" + index++);
                    into.add(copy);
                }
            }
        }
    }

    private static final int REPEAT_MAX = 1024;

    /** Appends a suffix to this node's id and to its whole subtree (ids must stay unique). */
    private static void suffix(JsonObject node, String ending) {
        // The same ending is applied down the whole subtree, so every id in copy n ends in "_n".
        // Nodes without an id are left as they are.
        if (node.has("id")) {
            node.addProperty("id", node.get("id").getAsString() + ending);
        }
        if (node.has("children") && node.get("children").isJsonArray()) {
            for (JsonElement child : node.getAsJsonArray("children")) {
                if (child.isJsonObject()) {
                    suffix(child.getAsJsonObject(), ending);
                }
            }
        }
    }

    private static float[] vector(JsonElement value, String name) throws TemplateException {
        // Needs exactly three elements. Each one is read with getAsFloat.
        if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() != 3) {
            throw new TemplateException(name + ": expected [x, y, z] in \"" + REPEAT + "\" or \"pos\"");
        }
        float[] out = new float[3];
        for (int i = 0; i < 3; i++) {
            out[i] = value.getAsJsonArray().get(i).getAsFloat();
        }
        return out;
    }

    /**
     * The chain holds the template ids on the current resolution path. It is pushed and popped
     * around the recursive call, so afterwards it is back to what the caller passed in.
     */
    private static JsonObject expandNode(JsonObject node,
            Function<ResourceLocation, JsonObject> templates, Deque<ResourceLocation> chain)
            throws TemplateException {
        JsonObject result;
        JsonElement ref = node.get(KEY);
        if (ref != null) {
            String name = node.has("id") ? "node " + node.get("id") : "a template";
            if (!ref.isJsonPrimitive() || !ref.getAsJsonPrimitive().isString()) {
                throw new TemplateException(name + ": \"" + KEY + "\" must be a template id like \"diegesis:control/knob\"");
            }
            ResourceLocation id = ResourceLocation.tryParse(ref.getAsString());
            if (id == null) {
                throw new TemplateException(name + ": not a template id: " + ref.getAsString());
            }
            // A repeated id means a cycle, and a chain of 8 means it is too deep. Both cases
            // report the same message together with the current chain.
            if (chain.contains(id) || chain.size() >= MAX_DEPTH) {
                throw new TemplateException(name + ": template " + id + " starts from itself (" + chain + ")");
            }
            JsonObject template = templates.apply(id);
            if (template == null) {
                throw new TemplateException(
                        name + ": no node template " + id + " (assets/" + id.getNamespace() + "/" + DIR + "/" + id.getPath()
                                + ".json)");
            } else if (template.has("id")) {
                throw new TemplateException(
                        "Node template " + id + " must not have an \"id\": the scene's node gives it");
            }
            chain.push(id);
            // The template is itself expanded first, so its own template and children are resolved
            // before this node's fields are laid over it.
            JsonObject nested = expandNode(template, templates, chain);
            chain.pop();
            JsonObject overrides = node.deepCopy();
            // The reference is stripped from the overrides so the result never carries a
            // "template" field.
            overrides.remove(KEY);
            result = merge(nested, overrides);
        } else {
            result = node.deepCopy();
        }
        // Runs after the merge, so a "children" array from the node, which replaces the template's
        // array whole, is expanded too. Children that are already expanded no longer have
        // "template" or "repeat", so walking them again changes nothing.
        expandList(result, "children", templates, chain);
        return result;
    }

    private static final class TemplateException extends Exception {
        TemplateException(String reason) {
            // Built without a cause, with suppression off and no stack trace, since only the
            // message is ever used.
            super(reason, null, false, false);
        }
    }
}
