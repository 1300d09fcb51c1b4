// Stand-in for Minecraft's CommonListenerCookie: only what this project calls.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;

/** What a connection carries from login into play. */
public record CommonListenerCookie(GameProfile gameProfile, boolean transferred) {
    public static CommonListenerCookie createInitial(GameProfile profile, boolean transferred) {
        return new CommonListenerCookie(profile, transferred);
    }
}
