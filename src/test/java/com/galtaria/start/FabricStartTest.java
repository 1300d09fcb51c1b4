package com.galtaria.start;

import org.junit.jupiter.api.Tag;

/** Fabric creates the entry points its metadata names. */
@Tag("fabric")
class FabricStartTest extends StartPlay {
    @Override
    String loader() {
        return "fabric";
    }

    @Override
    String entryPoint() {
        return "fabric: handson_delight main com.galtaria.handson_delight.fabric.HandsOnDelightFabric";
    }
}
