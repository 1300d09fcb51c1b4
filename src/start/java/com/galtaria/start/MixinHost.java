/*
 * The loader's mixin part of the start. A loader applies the mixin configs its metadata names while
 * the game's classes load; no loader runs here, so this is the smallest host the served Mixin library
 * needs: a service reading class bytes from the class path, and a class loader that hands every class
 * but the JDK's and Mixin's own through the mixin transformer. The start itself is loaded in it, so the
 * mods' entry points and the transformed stand-ins meet in one loader. Named in the start's
 * META-INF/services files.
 */
package com.galtaria.start;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;

public final class MixinHost extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IClassTracker {
    private static final Pattern NEOFORGE_CONFIG = Pattern.compile("^\\s*config\\s*=\\s*\"([^\"]+)\"");
    private static final ClassLoader PARENT = MixinHost.class.getClassLoader();
    /** Classes the parent hands out as they are: the JDK, Mixin, ASM and this host. */
    private static final List<String> SHARED = List.of("java.", "javax.", "jdk.", "sun.", "org.spongepowered.",
            "org.objectweb.asm.", MixinHost.class.getName());

    private static IMixinTransformerFactory factory;
    private static IMixinTransformer transformer;
    /** The class loader of the game that plays now. */
    private static Loader loader;

    /**
     * Applies the mixin configs that the loader's metadata on the class path names, then runs the start
     * for that loader ("fabric" or "neoforge") inside a transforming class loader.
     */
    public static List<String> run(String loaderName) {
        return play(loaderName, null);
    }

    /**
     * As {@link #run}, but the game plays the named scenario in place of the start's own: a public
     * {@code Consumer<Start>} with a public constructor (a test's nested class), loaded with the mods.
     * Each call is a new game: the start, the mods and the stand-ins load afresh in a class loader of
     * its own, so nothing registered by an earlier game is left.
     */
    @SuppressWarnings("unchecked")
    public static List<String> play(String loaderName, String scenario) {
        if (transformer == null) {
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            for (String config : configs(loaderName)) Mixins.addConfiguration(config);
            transformer = factory.createTransformer();
        }
        loader = new Loader(transformer);
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            String start = loaderName.equals("neoforge") ? "com.galtaria.start.NeoForgeStart" : "com.galtaria.start.FabricStart";
            Object created = Class.forName(start, true, loader).getConstructor().newInstance();
            if (scenario == null) return (List<String>) created.getClass().getMethod("run").invoke(created);
            Object played = Class.forName(scenario, true, loader).getConstructor().newInstance();
            return (List<String>) created.getClass().getMethod("play", Consumer.class).invoke(created, played);
        } catch (InvocationTargetException e) {
            // What the game threw, as it threw it: a scenario's failed check fails the test that plays it.
            if (e.getCause() instanceof RuntimeException thrown) throw thrown;
            if (e.getCause() instanceof Error thrown) throw thrown;
            throw new IllegalStateException("The " + loaderName + " start failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot run the " + loaderName + " start", e);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /** The mixin configs each mod's metadata names: fabric.mod.json "mixins", neoforge.mods.toml [[mixins]]. */
    private static List<String> configs(String loaderName) {
        List<String> configs = new ArrayList<>();
        boolean fabric = !loaderName.equals("neoforge");
        try {
            for (URL url : Collections.list(PARENT.getResources(fabric ? "fabric.mod.json" : "META-INF/neoforge.mods.toml"))) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    if (fabric) {
                        var mixins = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("mixins");
                        if (mixins == null) continue;
                        for (JsonElement entry : mixins) {
                            configs.add(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
                        }
                    } else {
                        for (String line; (line = reader.readLine()) != null; ) {
                            Matcher config = NEOFORGE_CONFIG.matcher(line);
                            if (config.find()) configs.add(config.group(1));
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return configs;
    }

    /** Loads each class itself, through the mixin transformer, but the shared ones. */
    private static final class Loader extends ClassLoader {
        static {
            registerAsParallelCapable();
        }

        private final IMixinTransformer transformer;

        Loader(IMixinTransformer transformer) {
            super("mixin", PARENT);
            this.transformer = transformer;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (SHARED.stream().anyMatch(name::startsWith)) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                if (type == null) {
                    byte[] bytes = transformer.transformClassBytes(name, name, bytesOrGenerated(name));
                    type = defineClass(name, bytes, 0, bytes.length);
                }
                if (resolve) resolveClass(type);
                return type;
            }
        }

        /** A class from the class path, or one Mixin makes, such as a mixin's anonymous class moved into its target. */
        private byte[] bytesOrGenerated(String name) throws ClassNotFoundException {
            try {
                return bytes(name);
            } catch (ClassNotFoundException missing) {
                byte[] generated = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
                if (generated == null) throw missing;
                return generated;
            }
        }

        boolean isLoaded(String name) {
            return findLoadedClass(name) != null;
        }
    }

    private static byte[] bytes(String name) throws ClassNotFoundException {
        try (InputStream in = PARENT.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    // The service Mixin finds through META-INF/services.

    @Override public String getName() { return "start"; }
    @Override public boolean isValid() { return true; }
    @Override public MixinEnvironment.Phase getInitialPhase() { return MixinEnvironment.Phase.DEFAULT; }
    @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_21; }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory offered) factory = offered;
        super.offer(internal);
    }

    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return null; }
    @Override public IClassTracker getClassTracker() { return this; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public InputStream getResourceAsStream(String name) { return PARENT.getResourceAsStream(name); }

    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, loader); }
    @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, loader); }
    @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, PARENT); }

    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException { return getClassNode(name, true); }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException { return getClassNode(name, runTransformers, 0); }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException {
        ClassNode node = new ClassNode();
        new ClassReader(bytes(name.replace('/', '.'))).accept(node, readerFlags);
        return node;
    }

    @Override public void registerInvalidClass(String name) {}
    @Override public boolean isClassLoaded(String name) { return loader != null && loader.isLoaded(name); }
    @Override public String getClassRestrictions(String name) { return ""; }

    /** Mixin's global properties, kept in a map. */
    public static final class Properties implements IGlobalPropertyService {
        private static final Map<String, Object> VALUES = new HashMap<>();

        private record Key(String name) implements IPropertyKey {}

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key) { return (T) VALUES.get(((Key) key).name()); }
        @Override public void setProperty(IPropertyKey key, Object value) { VALUES.put(((Key) key).name(), value); }
        @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key, T otherwise) { return (T) VALUES.getOrDefault(((Key) key).name(), otherwise); }
        @Override public String getPropertyString(IPropertyKey key, String otherwise) { return String.valueOf(VALUES.getOrDefault(((Key) key).name(), otherwise)); }
    }
}
