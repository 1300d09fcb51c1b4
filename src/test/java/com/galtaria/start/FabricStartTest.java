package com.galtaria.start;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("fabric")
class FabricStartTest {
    @Test
    void theEntryPointsFromTheMetadataAnnounceAJoiningPlayer() {
        List<String> lines = new FabricStart().run();
        assertTrue(lines.contains("fabric: diegesis main com.galtaria.diegesis.fabric.DiegesisFabric"), lines::toString);
        assertTrue(lines.contains("player joined: sent Stations"), lines::toString);
    }
}
