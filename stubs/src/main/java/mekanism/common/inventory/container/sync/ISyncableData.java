// Stand-in for Mekanism's mekanism.common.inventory.container.sync.ISyncableData: one value a menu keeps in step between server and client, only the members this mod calls.
package mekanism.common.inventory.container.sync;

import net.minecraft.network.RegistryFriendlyByteBuf;

public interface ISyncableData {

    /** Whether the value changed since it was last sent, remembering the current value as sent. */
    boolean checkDirty();

    /** Writes the current value for the client's menu. */
    void write(RegistryFriendlyByteBuf buffer);

    /** Sets the value the server's menu wrote. */
    void read(RegistryFriendlyByteBuf buffer);
}
