// Stand-in for Minecraft's net.minecraft.server.packs.AbstractPackResources: a pack with its location info.
package net.minecraft.server.packs;

/**
 * Keeps the location info that supplies the pack id shown by toString.
 */
public abstract class AbstractPackResources implements PackResources {
    private final PackLocationInfo location;

    protected AbstractPackResources(PackLocationInfo location) {
        this.location = location;
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + packId() + "]";
    }
}
