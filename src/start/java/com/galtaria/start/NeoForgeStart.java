/*
 * NeoForge's part of the start: reads each META-INF/neoforge.mods.toml on the class path, finds
 * the @Mod classes of those mods in the class path's folders, constructs each with a real event bus
 * of its own as the mod's bus, posts the mod-bus events the mods listen for, posts the game's
 * server events on NeoForge's game bus and hands the server's payloads to the client's handlers.
 */
package com.galtaria.start;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;

import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.joml.Matrix4f;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class NeoForgeStart extends Start {
    /**
     * Matches only a line whose first non-blank text is modId = "…", and captures the quoted id,
     * so a line reading   modId = "handson_delight" yields handson_delight.
     */
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    /**
     * Descriptors in the form ASM reports, such as Lnet/neoforged/fml/common/Mod;, which annotated
     * compares against each class's annotations.
     */
    private static final String MOD = Type.getDescriptor(Mod.class);
    private static final String HOLDER = Type.getDescriptor(GameTestHolder.class);

    /** Each mod's own bus, in the order the mods were read. */
    private final Map<String, IEventBus> modBuses = new LinkedHashMap<>();
    private final Set<String> constructed = new HashSet<>();
    /**
     * One event kept for the whole run: load posts it on every mod bus, and its registered() list
     * is what connect later negotiates. connect therefore has to come after load.
     */
    private final RegisterPayloadHandlersEvent payloads = new RegisterPayloadHandlersEvent();

    @Override
    protected void load() {
        ClassLoader loader = NeoForgeStart.class.getClassLoader();
        try {
            // Every mods.toml on the class path is read, whether it sits in a jar or in a folder.
            for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                    // Dependency tables also carry modId keys, so an id counts only while the
                    // current table is a [[mods]] entry.
                    boolean inMods = false;
                    for (String line; (line = reader.readLine()) != null; ) {
                        // Any line opening a table resets the flag, and only an exact [[mods]]
                        // header sets it again.
                        if (line.trim().startsWith("[")) inMods = line.trim().equals("[[mods]]");
                        Matcher id = MOD_ID.matcher(line);
                        // A repeated id replaces its bus with a new one, but the LinkedHashMap
                        // keeps the id at its first position.
                        if (inMods && id.find()) modBuses.put(id.group(1), BusBuilder.builder().build());
                    }
                }
            }
            List<Class<?>> classes = new ArrayList<>();
            // Class.forName initialises each mod class here, so its static initialisers run before
            // any constructor does.
            for (String name : annotated(loader, MOD)) classes.add(Class.forName(name));
            // Mods in the order they were read; a mod's common class before its client-only one.
            List<String> ids = List.copyOf(modBuses.keySet());
            // A mod missing from mods.toml gets index -1 and sorts first, but construct skips it.
            // Within one mod, the dist key is minus the array length, so a class for both sides
            // (key -2) comes before a client-only one (key -1).
            classes.sort(Comparator.comparingInt((Class<?> c) -> ids.indexOf(c.getAnnotation(Mod.class).value()))
                    .thenComparingInt(c -> -c.getAnnotation(Mod.class).dist().length));
            for (Class<?> type : classes) construct(type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct a mod", e);
        }
        for (String modId : modBuses.keySet()) {
            if (!constructed.contains(modId)) say("neoforge: " + modId + ": no @Mod class in the build");
        }
        // The mod-bus events of a client's start: payloads, reload listeners, models, resource packs.
        List<RepositorySource> packFinders = new ArrayList<>();
        // The cast is needed because createReload below needs the reloadable manager.
        ReloadableResourceManager resources = (ReloadableResourceManager) Minecraft.getInstance().getResourceManager();
        // The bake gives each state of each registered block a model (the missing one) under its location.
        Map<ModelResourceLocation, BakedModel> baked = new HashMap<>();
        // Every state of every block gets an entry in the map before ModifyBakingResult is posted,
        // so listeners find an entry for whichever state they look up.
        for (Block block : BuiltInRegistries.BLOCK) {
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                baked.put(BlockModelShaper.stateToModelLocation(state), Minecraft.getInstance().getModelManager().getMissingModel());
            }
        }
        List<Event> events = List.of(payloads, new RegisterClientReloadListenersEvent(resources),
                new ModelEvent.RegisterAdditional(), new ModelEvent.ModifyBakingResult(baked),
                new AddPackFindersEvent(PackType.CLIENT_RESOURCES, packFinders::add));
        // The loop goes event first, then bus, so every mod gets the payload event before any mod
        // gets the reload-listener event. Buses follow mods.toml order.
        for (Event event : events) modBuses.values().forEach(bus -> bus.post(event));
        // The model manager takes the map only after the listeners have changed it.
        Minecraft.getInstance().getModelManager().baked(baked);
        // The client's resources load: the required packs the mods' finders find, over the class
        // path's files, read by the reload listeners the mods registered.
        List<PackResources> packs = new ArrayList<>();
        // The finders were collected through packFinders::add during the posting above, so this
        // loop has to come after it. Packs that are not required are never opened.
        for (RepositorySource finder : packFinders) finder.loadPacks(pack -> {
            if (pack.isRequired()) packs.add(pack.open());
        });
        // The reload listeners registered during RegisterClientReloadListenersEvent read these
        // packs.
        resources.createReload(packs);
        say("neoforge: payload types registered " + payloads.registered().size());
    }

    private void construct(Class<?> type) throws ReflectiveOperationException {
        Mod mod = type.getAnnotation(Mod.class);
        IEventBus bus = modBuses.get(mod.value());
        // A class is skipped when its id is absent from mods.toml or its dist leaves out the
        // client.
        if (bus == null || !List.of(mod.dist()).contains(Dist.CLIENT)) return;
        // The class must have a public constructor; only the first one that reflection returns is
        // used.
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> parameter = constructor.getParameterTypes()[i];
            // Arguments are filled by type: Dist gets CLIENT, ModContainer gets the mod's
            // container, and anything else gets the mod's bus. A constructor taking (IEventBus,
            // ModContainer) thus receives {bus, container}. If ModList has no container for the
            // id, orElseThrow throws out of load.
            args[i] = parameter == Dist.class ? Dist.CLIENT
                    : parameter == ModContainer.class ? ModList.get().getModContainerById(mod.value()).orElseThrow() : bus;
        }
        constructor.newInstance(args);
        // The id is recorded only once construction has returned without throwing.
        constructed.add(mod.value());
        say("neoforge: " + mod.value() + " " + type.getName());
    }

    /**
     * The loaded mods' @GameTestHolder classes and their static @GameTest methods, as NeoForge
     * registers them: a template is in the holder's namespace and, unless @PrefixGameTestTemplate
     * (on the method, else the class) turns it off, prefixed with the class's lower-case name; a
     * test without a template names the structure after its method.
     */
    @Override
    protected List<GameTests.Case> gameTests() {
        List<GameTests.Case> tests = new ArrayList<>();
        try {
            for (String name : annotated(NeoForgeStart.class.getClassLoader(), HOLDER)) {
                Class<?> holder = Class.forName(name);
                String namespace = holder.getAnnotation(GameTestHolder.class).value();
                // Holders whose namespace is not a mod id from mods.toml are skipped.
                if (!modBuses.containsKey(namespace)) continue;
                Method[] methods = holder.getDeclaredMethods();
                // getDeclaredMethods returns methods in no fixed order, so sorting by name keeps
                // the test order the same from run to run.
                Arrays.sort(methods, Comparator.comparing(Method::getName));
                for (Method method : methods) {
                    GameTest test = method.getAnnotation(GameTest.class);
                    if (test == null || !Modifier.isStatic(method.getModifiers())) continue;
                    // An annotation on the method takes precedence over one on the class.
                    PrefixGameTestTemplate prefix = method.isAnnotationPresent(PrefixGameTestTemplate.class)
                            ? method.getAnnotation(PrefixGameTestTemplate.class) : holder.getAnnotation(PrefixGameTestTemplate.class);
                    // For example, holder PotTests in namespace handson_delight with method
                    // opensPot gives handson_delight:pottests.openspot. The method name is
                    // lower-cased.
                    String testName = namespace + ":" + holder.getSimpleName().toLowerCase() + "." + method.getName().toLowerCase();
                    // A template given on @GameTest keeps its case. An empty one falls back to the
                    // lower-cased method name.
                    String template = test.template().isEmpty() ? method.getName().toLowerCase() : test.template();
                    // With no prefix annotation, or one set to true, the template opensPot becomes
                    // handson_delight:pottests.openspot.
                    if (prefix == null || prefix.value()) template = holder.getSimpleName().toLowerCase() + "." + template;
                    tests.add(new GameTests.Case(testName, namespace + ":" + template, null, method));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Cannot load a game test holder", e);
        }
        return tests;
    }

    /** The classes in the class path's folders that carry the annotation, found by reading their bytes. */
    private static List<String> annotated(ClassLoader loader, String annotation) throws IOException {
        List<String> found = new ArrayList<>();
        // Only file: URLs are walked, so classes inside jars are never scanned.
        for (URL url : Collections.list(loader.getResources(""))) {
            if (!url.getProtocol().equals("file")) continue;
            Path root;
            try {
                root = Path.of(url.toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(root)) {
                // toList gathers the paths first, then each class file is read while the walk
                // stream is still open.
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    try (InputStream in = Files.newInputStream(file)) {
                        ClassReader reader = new ClassReader(in);
                        // Only visitAnnotation is overridden, so only annotations on the class
                        // itself count, whether visible at run time or not. Returning null skips
                        // the annotation's values.
                        reader.accept(new ClassVisitor(Opcodes.ASM9) {
                            @Override
                            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                                // Slashes become dots, so com/x/Y$Z becomes com.x.Y$Z, the binary
                                // name Class.forName accepts.
                                if (descriptor.equals(annotation)) found.add(reader.getClassName().replace('/', '.'));
                                return null;
                            }
                        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    }
                }
            }
        }
        return found;
    }

    @Override
    protected void tick() {
        // Start calls this after the server and its level have ticked, so the event marks the end
        // of the tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    @Override
    protected void startClientTick() {
        // Start posts this before the client level ticks, and the Post event in endClientTick
        // after it.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
    }

    @Override
    protected void endClientTick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    @Override
    protected void connect(ServerGamePacketListenerImpl connection) {
        // The connection becomes active on a channel, and the client agrees on every payload type.
        new EmbeddedChannel(connection.getConnection());
        // Every type the mods registered is agreed on. A client without the mods never reaches
        // this, because enter skips connect for it.
        connection.negotiated(payloads.registered());
    }

    @Override
    protected void joined(ServerGamePacketListenerImpl connection) {
        // Start calls this after placeNewPlayer, so listeners see a player already in the player
        // list.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(connection.getPlayer()));
    }

    @Override
    protected void receive(ServerPlayer player, CustomPacketPayload payload) {
        // This is the server-side dispatch to the handler registered for the payload's type.
        PayloadRegistrar.receive(player, payload);
    }

    @Override
    protected void drawLevel(PoseStack poseStack, Matrix4f view, Matrix4f projection, Camera camera) {
        // One event is posted per stage, in the enum's declaration order, each with the same
        // matrices and camera, so listeners pick their stage by filtering.
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, view, projection, camera));
        }
    }

    @Override
    protected void toClient(CustomPacketPayload payload) {
        // This relies on the client's player being set, which begin does before its first deliver.
        PayloadRegistrar.receiveOnClient(Minecraft.getInstance().player, payload);
    }

    @Override
    protected CommandDispatcher<?> clientCommands() {
        // A fresh dispatcher is built on every call, so the mods' listeners register their
        // commands again each time a command is typed.
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));
        return dispatcher;
    }

    @Override
    protected void leave(ServerGamePacketListenerImpl connection) {
        // Posted before Start removes the player from the player list, so listeners still see the
        // player on the server.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(connection.getPlayer()));
    }

    @Override
    protected void stop() {
        // Posted after the player has left.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }
}
