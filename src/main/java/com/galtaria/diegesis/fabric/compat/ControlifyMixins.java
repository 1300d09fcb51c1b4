/*
 * The Mixin config plugin of diegesis.fabric.mixins.json. Its one mixin adds Controlify 3.x's
 * snap interface to the focus screen, so it is applied only when Controlify is loaded and that
 * interface's class file is found, as ControlifyCompat probes for it; otherwise the focus screen
 * would name a class that is not there.
 */
package com.galtaria.diegesis.fabric.compat;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Applies the Controlify mixin only when Controlify is present. */
public final class ControlifyMixins implements IMixinConfigPlugin {
    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String target, ClassNode targetClass, String mixin, IMixinInfo info) {}
    @Override public void postApply(String target, ClassNode targetClass, String mixin, IMixinInfo info) {}

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return FabricLoader.getInstance().isModLoaded("controlify") && ControlifyMixins.class.getClassLoader()
                .getResource("dev/isxander/controlify/api/vmousesnapping/ISnapBehaviour.class") != null;
    }
}
