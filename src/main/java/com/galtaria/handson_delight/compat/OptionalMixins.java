/*
 * Acts as a Mixin config plugin that decides, for each mixin in the config, whether it is applied.
 * Mixins outside a fixed list are always applied; listed ones target other mods' classes and are
 * kept only when the target class's bytecode can be read. DecoratedBoardMixin is additionally
 * dropped, with a warning, when its target has no method named clearContent or method_5448. Target
 * classes are inspected as ASM class nodes from the Mixin bytecode provider rather than through
 * normal class loading.
 */
package com.galtaria.handson_delight.compat;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/**
 * Leaves out the optional mixins whose target class can't be found, and the
 * choppersdelight board mixin when its target lacks the method it needs.
 */
public final class OptionalMixins implements IMixinConfigPlugin
{
    /**
     * Prefix joined with simple names to give the fully qualified mixin names Mixin passes to
     * shouldApplyMixin.
     */
    private static final String PACKAGE = "com.galtaria.handson_delight.mixin.";

    /** Mixins into other mods' classes; applied only when the target class is found. */
    private static final Set<String> OPTIONAL = Set.of(
            PACKAGE + "AddonStoveSmokeMixin",
            PACKAGE + "KegMixin",
            PACKAGE + "OvenMixin",
            PACKAGE + "VatMixin",
            PACKAGE + "VatUprightMixin",
            PACKAGE + "VatSparksMixin",
            PACKAGE + "GrillSmokeMixin",
            PACKAGE + "GrillSizzleMixin",
            PACKAGE + "DecoratedBoardMixin",
            PACKAGE + "DecoratedBoardContentMixin");

    /**
     * DecoratedBoardMixin needs its target to have clearContent (method_5448
     * in intermediary names); older versions of choppersdelight lack it.
     */
    private static final String CHOPPERS_BOARD = PACKAGE + "DecoratedBoardMixin";
    /**
     * Matches the method name as written in the class file, so both names are accepted.
     */
    private static final Set<String> CLEAR_CONTENT = Set.of("clearContent", "method_5448");

    /**
     * The remaining hooks are required by the interface and do nothing; returning null from
     * getMixins adds no extra mixins.
     */
    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String target, ClassNode targetClass, String mixin, IMixinInfo info) {}
    @Override public void postApply(String target, ClassNode targetClass, String mixin, IMixinInfo info) {}

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName)
    {
        // Only names in the list are checked; everything else in the config passes through
        // unchanged.
        if (!OPTIONAL.contains(mixinClassName))
        {
            return true;
        }
        // A null node means the target could not be read, which is taken as its mod being absent.
        ClassNode target = classNode(targetClassName);
        if (target == null)
        {
            return false;
        }
        // Looks at the target's declared methods only, by name, with no check of parameters or
        // return type.
        if (CHOPPERS_BOARD.equals(mixinClassName)
                && target.methods.stream().noneMatch(method -> CLEAR_CONTENT.contains(method.name)))
        {
            LoggerFactory.getLogger(OptionalMixins.class).warn(
                    "This version of choppersdelight is older than its station needs: DecoratedBoardMixin is left out");
            return false;
        }
        return true;
    }

    /**
     * Returns null instead of throwing when the class is missing or unreadable, so callers treat
     * both as not found.
     */
    public static ClassNode classNode(String className)
    {
        try
        {
            // The bytecode provider takes internal names, so dots become slashes, for example
            // a.b.C becomes a/b/C.
            return MixinService.getService().getBytecodeProvider().getClassNode(className.replace('.', '/'));
        }
        catch (ClassNotFoundException | IOException e)
        {
            return null;
        }
    }
}
