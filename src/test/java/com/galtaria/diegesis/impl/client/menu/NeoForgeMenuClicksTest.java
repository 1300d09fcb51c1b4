package com.galtaria.diegesis.impl.client.menu;

import org.junit.jupiter.api.Tag;

@Tag("neoforge")
class NeoForgeMenuClicksTest extends MenuClicksPlay {
    @Override
    String loader() {
        return "neoforge";
    }
}
