// Stand-in for authlib's GameProfile: only what this project calls.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
