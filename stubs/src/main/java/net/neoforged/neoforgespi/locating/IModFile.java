// Stand-in for NeoForge's IModFile: only what this project calls.
package net.neoforged.neoforgespi.locating;

import cpw.mods.jarhandling.SecureJar;

public interface IModFile {
    SecureJar getSecureJar();
}
