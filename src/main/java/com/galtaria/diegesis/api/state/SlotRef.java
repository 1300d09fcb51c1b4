/*
 * Names one slot by group and index, with a text form used by CODEC: parse reads "name" or
 * "name[index]", and toString writes "name[index]".
 */
package com.galtaria.diegesis.api.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Addresses one item slot on a station: which group, and which index within it. */
public record SlotRef(String group, int index) {

    /**
     * The group is lower-case letters, digits and underscores; the bracketed index is optional and
     * digits only, so a negative index never matches.
     */
    private static final Pattern FORMAT = Pattern.compile("([a-z0-9_]+)(?:\\[(\\d+)])?");

    public static final Codec<SlotRef> CODEC = Codec.STRING.comapFlatMap(SlotRef::parse, SlotRef::toString);

    public SlotRef {
        if (index < 0) {
            throw new IllegalArgumentException("Negative slot index " + index);
        }
    }

    public static SlotRef of(String group) {
        return new SlotRef(group, 0);
    }

    public static SlotRef of(String group, int index) {
        return new SlotRef(group, index);
    }

    /** `input` is slot 0 of "input"; `fuel[1]` is the second. */
    public static DataResult<SlotRef> parse(String text) {
        Matcher matcher = FORMAT.matcher(text);
        if (!matcher.matches()) {
            return DataResult.error(() -> "Not a slot (expected name or name[index]): " + text);
        }
        // A missing index means slot 0, so "input" and "input[0]" give equal refs.
        int index = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
        return DataResult.success(new SlotRef(matcher.group(1), index));
    }

    @Override
    public String toString() {
        // Always writes the index, so of("input") prints "input[0]", which parse reads back to an
        // equal ref.
        return group + "[" + index + "]";
    }
}
