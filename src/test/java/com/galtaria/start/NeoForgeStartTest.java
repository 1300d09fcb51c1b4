package com.galtaria.start;

import org.junit.jupiter.api.Tag;

/** NeoForge builds the mod classes on their buses. */
@Tag("neoforge")
class NeoForgeStartTest extends StartPlay {
    @Override
    String loader() {
        return "neoforge";
    }

    @Override
    String entryPoint() {
        return "neoforge: handson_delight com.galtaria.handson_delight.neoforge.HandsOnDelightNeoForge";
    }
}
