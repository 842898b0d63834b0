// Stand-in for Minecraft's net.minecraft.server.packs.repository.RepositorySource: offers packs to a repository.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> consumer);
}
