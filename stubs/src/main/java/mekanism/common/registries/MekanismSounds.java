// Stand-in for Mekanism's mekanism.common.registries.MekanismSounds: Mekanism's sound events, only the members this mod calls.
package mekanism.common.registries;

import mekanism.api.MekanismAPI;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class MekanismSounds {

    public static final DeferredHolder<SoundEvent, SoundEvent> ENERGIZED_SMELTER = register("tile.machine.energized_smelter");

    private MekanismSounds() {
    }

    /**
     * Registers on the holder's first get unless the id is taken, not through Mekanism's deferred
     * register.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        ResourceLocation id = MekanismAPI.rl(name);
        return new DeferredHolder<>(id, () -> {
            SoundEvent existing = BuiltInRegistries.SOUND_EVENT.get(id);
            return existing != null ? existing : Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        });
    }
}
