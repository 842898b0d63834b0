/*
 * Keeps a lookup of English text for Productive Bees entity translation keys, rebuilt on every
 * client resource reload, but only when JEI is loaded. prepare loads en_us data and filters the
 * keys; apply publishes an immutable map along with a generation bumped by one. Callers can
 * compare generation() to see that the names changed.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.language.ClientLanguage;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

@EventBusSubscriber(modid = "productivebeesgenesis", bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class DesignerEnglishNames {
    /**
     * One volatile record, so names and generation are always swapped together.
     */
    private static volatile Snapshot snapshot = new Snapshot(Map.of(), 0);

    private DesignerEnglishNames() { }

    static String name(String bee) {
        // Looks up the full translation key and returns an empty string when it is missing.
        return snapshot.names().getOrDefault(bee, "");
    }

    static long generation() {
        return snapshot.generation();
    }

    @SubscribeEvent
    public static void register(RegisterClientReloadListenersEvent event) {
        // Without JEI the listener is never registered, so the map stays empty and the generation
        // stays at 0.
        if (!ModList.get().isLoaded("jei")) return;
        event.registerReloadListener(new SimplePreparableReloadListener<Map<String, String>>() {
            @Override
            protected Map<String, String> prepare(ResourceManager resources,
                    ProfilerFiller profiler) {
                ClientLanguage language = ClientLanguage.loadFrom(resources, List.of("en_us"), false);
                HashMap<String, String> names = new HashMap<>();
                language.getLanguageData().forEach((key, value) -> {
                    if (key.startsWith("entity.productivebees.")) names.put(key, value);
                });
                // Publishes an immutable copy.
                return Map.copyOf(names);
            }

            @Override
            protected void apply(Map<String, String> prepared, ResourceManager resources,
                    ProfilerFiller profiler) {
                // Each reload raises the generation by one from the current snapshot.
                snapshot = new Snapshot(prepared, snapshot.generation() + 1);
            }
        });
    }

    private record Snapshot(Map<String, String> names, long generation) { }
}
