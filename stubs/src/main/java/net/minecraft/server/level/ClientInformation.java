// Stand-in for Minecraft's ClientInformation: only what this project calls.
package net.minecraft.server.level;

/** The settings a client reports about itself. */
public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2);
    }
}
