// Stand-in for FML's ModContainer: only what this project calls.
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

public interface ModContainer {
    IModInfo getModInfo();
}
