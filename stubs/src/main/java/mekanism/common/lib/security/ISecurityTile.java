// Stand-in for Mekanism's mekanism.common.lib.security.ISecurityTile: a block entity with an owner and a security mode, only the members this mod calls.
package mekanism.common.lib.security;

import java.util.UUID;

import mekanism.api.security.SecurityMode;

import org.jetbrains.annotations.Nullable;

public interface ISecurityTile {

    /** The owner, or null while nobody owns it. */
    @Nullable
    UUID getOwnerUUID();

    void setOwnerUUID(@Nullable UUID owner);

    SecurityMode getSecurityMode();

    void setSecurityMode(SecurityMode mode);
}
