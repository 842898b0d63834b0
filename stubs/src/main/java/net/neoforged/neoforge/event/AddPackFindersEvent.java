// Stand-in for NeoForge's net.neoforged.neoforge.event.AddPackFindersEvent: posted on the mod buses when a pack
// repository is built, so mods add sources of resource or data packs.
package net.neoforged.neoforge.event;

import java.util.function.Consumer;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.RepositorySource;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class AddPackFindersEvent extends Event implements IModBusEvent {
    private final PackType packType;
    private final Consumer<RepositorySource> sources;
    private final boolean trusted;

    public AddPackFindersEvent(PackType packType, Consumer<RepositorySource> sources, boolean trusted) {
        this.packType = packType;
        this.sources = sources;
        this.trusted = trusted;
    }

    public void addRepositorySource(RepositorySource source) {
        sources.accept(source);
    }

    /** CLIENT_RESOURCES for resource packs, SERVER_DATA for data packs. */
    public PackType getPackType() {
        return packType;
    }

    public boolean isTrusted() {
        return trusted;
    }
}
