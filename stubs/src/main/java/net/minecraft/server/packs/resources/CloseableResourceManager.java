// Stand-in for Minecraft's net.minecraft.server.packs.resources.CloseableResourceManager: a resource manager that owns
// open packs.
package net.minecraft.server.packs.resources;

public interface CloseableResourceManager extends ResourceManager, AutoCloseable {
    @Override
    void close();
}
