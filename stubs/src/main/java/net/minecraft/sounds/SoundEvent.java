// Stand-in for Minecraft's net.minecraft.sounds.SoundEvent: a named sound.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public final class SoundEvent {
    /**
     * Keeps only the id; Minecraft's sound event also carries a fixed or variable range.
     */
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location);
    }

    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
