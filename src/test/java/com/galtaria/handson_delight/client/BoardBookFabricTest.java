package com.galtaria.handson_delight.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.start.MixinHost;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The board book's tab on Fabric, whose client loads scenes and draws the level through Fabric API. */
@Tag("fabric")
class BoardBookFabricTest {
    @Test
    void theKnifeTabIsClickedAndTheBookTurnsToIt(@TempDir Path dir) {
        System.setProperty("config.dir", dir.toString());
        List<String> lines = MixinHost.play("fabric", BoardBookTest.ClickTheKnifeTab.class.getName());
        assertTrue(lines.contains("the book's tab: knife"), lines::toString);
    }
}
