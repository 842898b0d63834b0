// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData: an entity's synced values by accessor id
// (ids are given per entity class, after those of its superclasses).
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ENTITY_ID_POOL = new HashMap<>();

    private final SyncedDataHolder entity;
    private final Map<Integer, DataItem<?>> items;
    private boolean dirty;

    private SynchedEntityData(SyncedDataHolder entity, Map<Integer, DataItem<?>> items) {
        this.entity = entity;
        this.items = items;
    }

    /** The next id for the class: one past the last id of the class or of its nearest superclass with ids. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (ENTITY_ID_POOL.containsKey(owner)) {
            id = ENTITY_ID_POOL.get(owner) + 1;
        } else {
            id = 0;
            for (Class<?> type = owner.getSuperclass(); type != null; type = type.getSuperclass()) {
                if (ENTITY_ID_POOL.containsKey(type)) {
                    id = ENTITY_ID_POOL.get(type) + 1;
                    break;
                }
            }
        }
        // This stub puts no upper bound on the id, while Minecraft throws IllegalArgumentException
        // once an id would pass 254.
        ENTITY_ID_POOL.put(owner, id);
        return serializer.createAccessor(id);
    }

    public boolean hasItem(EntityDataAccessor<?> accessor) {
        return items.containsKey(accessor.id());
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        DataItem<T> item = (DataItem<T>) items.get(accessor.id());
        if (item == null) throw new IllegalArgumentException("Data value id not defined: " + accessor.id() + " on " + entity);
        return item;
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return item(accessor).value;
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = item(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            entity.onSyncedDataUpdated(accessor);
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    private static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        boolean dirty;

        DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }
    }

    /** Collects the initial values while an entity is made. */
    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, DataItem<?>> items = new HashMap<>();

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items.containsKey(accessor.id())) throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            items.put(accessor.id(), new DataItem<>(accessor, value));
            return this;
        }

        public SynchedEntityData build() {
            // Minecraft's build throws IllegalStateException when an id between 0 and the class's
            // last defined id has no value, while this stub lets such gaps pass unchecked.
            return new SynchedEntityData(entity, new HashMap<>(items));
        }
    }
}
