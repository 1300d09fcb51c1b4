/*
 * Mixin config plugin whose only real decision is made in shouldApplyMixin; every other interface
 * method is empty or returns null. shouldApplyMixin looks up the mixin's short name in NEEDS, then
 * rejects the mixin if the named mod is not in the loading mod list, if its target class cannot be
 * read, or if a listed extra class is missing. A warning is logged only in that last case. Mixins
 * not in NEEDS are checked only for their target class.
 */
package com.galtaria.handson_delight.neoforge;

import com.galtaria.handson_delight.compat.OptionalMixins;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.neoforged.fml.loading.FMLLoader;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies an addon mixin only when its mod is loaded, its target class exists and, where listed,
 * a further class of that mod is present too.
 */
public final class AddonMixins implements IMixinConfigPlugin {
    /**
     * Prefix stripped from full mixin names; each mixin seen here is expected to sit directly
     * under it, or the cut name will not match a key.
     */
    private static final String PACKAGE = "com.galtaria.handson_delight.neoforge.mixin.";
    private static final String YOUKAI = "youkaisfeasts";
    private static final String YOUKAI_DRINKS = "dev.xkmc.youkaishomecoming.content.item.fluid.IYHFluidItem";

    /**
     * A null otherClass means only the mod id is checked.
     */
    private record Needs(String modId, String otherClass) {
        static Needs mod(String modId) {
            return new Needs(modId, null);
        }
    }

    /**
     * Keys are mixin class names with PACKAGE removed; the kettle and tank mixins also need the
     * drinks interface class.
     */
    private static final Map<String, Needs> NEEDS = Map.ofEntries(
            Map.entry("YoukaiKettleMixin", new Needs(YOUKAI, YOUKAI_DRINKS)),
            Map.entry("YoukaiTankMixin", new Needs(YOUKAI, YOUKAI_DRINKS)),
            Map.entry("YoukaiPotMixin", Needs.mod(YOUKAI)),
            Map.entry("YoukaiTimedAccess", Needs.mod(YOUKAI)),
            Map.entry("YoukaiKettleRecipeAccess", Needs.mod(YOUKAI)),
            Map.entry("YoukaiFermentRecipeAccess", Needs.mod(YOUKAI)),
            Map.entry("YoukaiCuisineBoardMixin", Needs.mod(YOUKAI)),
            Map.entry("YoukaiSteamerMixin", Needs.mod(YOUKAI)),
            Map.entry("YoukaiPotSoupMixin", Needs.mod(YOUKAI)),
            Map.entry("YoukaiHintsMixin", Needs.mod(YOUKAI)));

    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() {return null;}

    @Override
    public boolean shouldApplyMixin(String targetName, String mixinName) {
        String cut = mixinName.substring(PACKAGE.length());
        Needs needs = NEEDS.get(cut);
        // The mod check runs first, so a missing mod rejects the mixin before any class is read.
        if (needs != null && FMLLoader.getLoadingModList().getModFileById(needs.modId()) == null) {
            return false;
        }
        // Every mixin needs its target class to be present.
        if (OptionalMixins.classNode(targetName) == null) return false;
        // Here the mod is loaded but lacks the extra class, so only this mixin is dropped and the
        // mod keeps its other mixins.
        if (needs != null && needs.otherClass() != null && OptionalMixins.classNode(needs.otherClass()) == null) {
            LoggerFactory.getLogger(AddonMixins.class).warn(
                    "This version of {} is older than its station needs: {} is left out",
                    needs.modId(), cut);
            return false;
        }
        return true;
    }

    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    /**
     * Null adds no mixins beyond those listed in the config.
     */
    @Override public List<String> getMixins() {return null;}
    @Override public void preApply(String targetName, ClassNode target,
            String mixinName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetName, ClassNode target,
            String mixinName, IMixinInfo mixinInfo) {}
}
