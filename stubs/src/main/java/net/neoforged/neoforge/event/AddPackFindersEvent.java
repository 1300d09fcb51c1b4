// Stand-in for NeoForge's AddPackFindersEvent: only what this project calls.
package net.neoforged.neoforge.event;

import java.util.function.Consumer;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.neoforged.bus.api.Event;

/** Posted while a pack repository is built; the sources added here find packs for it. */
public class AddPackFindersEvent extends Event {
    private final PackType packType;
    private final Consumer<RepositorySource> sources;

    /** Posted for a repository of the given type, which takes each source added. */
    public AddPackFindersEvent(PackType packType, Consumer<RepositorySource> sources) {
        this.packType = packType;
        this.sources = sources;
    }

    public PackType getPackType() {
        return packType;
    }

    public void addRepositorySource(RepositorySource source) {
        sources.accept(source);
    }
}
