// Stand-in for MBD2's com.lowdragmc.mbd2.api.registry.MBDRegistries: the registries of recipe capabilities and machine
// definitions, filled by the stand-in's registrations (MBD2Registration).
package com.lowdragmc.mbd2.api.registry;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.lowdragmc.mbd2.api.capability.recipe.RecipeCapability;
import com.lowdragmc.mbd2.common.machine.definition.MBDMachineDefinition;

import org.jetbrains.annotations.Nullable;

public final class MBDRegistries {
    public static final Registry<RecipeCapability<?>> RECIPE_CAPABILITIES = new Registry<>();
    public static final Registry<MBDMachineDefinition> MACHINE_DEFINITIONS = new Registry<>();

    private MBDRegistries() {}

    /** Stand-in for MBD2's registry type: entries by name, in registration order. */
    public static final class Registry<V> implements Iterable<V> {
        private final Map<String, V> entries = new LinkedHashMap<>();

        public void register(String name, V value) {
            entries.put(name, value);
        }

        public @Nullable V get(String name) {
            return entries.get(name);
        }

        public Set<V> values() {
            return new LinkedHashSet<>(entries.values());
        }

        @Override
        public Iterator<V> iterator() {
            return values().iterator();
        }
    }
}
