// Stand-in for Mojang's authlib GameProfile: only what this project calls.
package com.mojang.authlib;

import java.util.UUID;

/** A player's id and name. */
public final class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
