// Stand-in for FML's ModFileInfo: only what this project calls (nothing beyond its presence).
package net.neoforged.fml.loading.moddiscovery;

public final class ModFileInfo {
}
