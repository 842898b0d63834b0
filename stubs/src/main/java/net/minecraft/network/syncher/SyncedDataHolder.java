// Stand-in for Minecraft's net.minecraft.network.syncher.SyncedDataHolder: an owner of synced data (an entity) that
// hears about changed values.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    default void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
    }
}
