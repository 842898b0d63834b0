// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: the properties a block's states have.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;
import org.jetbrains.annotations.Nullable;

/**
 * Unlike Minecraft, keeps properties in the order added rather than sorted by name, and makes no
 * block states.
 */
public final class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> properties;

    StateDefinition(O owner, Collection<Property<?>> properties) {
        this.owner = owner;
        Map<String, Property<?>> byName = new LinkedHashMap<>();
        for (Property<?> property : properties) byName.put(property.getName(), property);
        this.properties = Collections.unmodifiableMap(byName);
    }

    public O getOwner() {
        return owner;
    }

    public Collection<Property<?>> getProperties() {
        return properties.values();
    }

    @Nullable
    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    /** Collects the properties a block declares. */
    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                // Minecraft also rejects malformed names and single-valued properties here.
                if (properties.containsKey(property.getName())) throw new IllegalArgumentException(owner + " has duplicate property " + property.getName());
                properties.put(property.getName(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create() {
            return new StateDefinition<>(owner, properties.values());
        }
    }
}
