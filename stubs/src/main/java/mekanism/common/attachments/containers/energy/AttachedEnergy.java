// Stand-in for Mekanism's mekanism.common.attachments.containers.energy.AttachedEnergy: the stored energy of each container on a machine item, only the members this mod calls.
package mekanism.common.attachments.containers.energy;

import java.util.List;

import com.mojang.serialization.Codec;

public record AttachedEnergy(List<Long> containers) {

    public static final AttachedEnergy EMPTY = new AttachedEnergy(List.of());
    public static final Codec<AttachedEnergy> CODEC = Codec.LONG.listOf().xmap(AttachedEnergy::new, AttachedEnergy::containers);

    public AttachedEnergy {
        containers = List.copyOf(containers);
    }
}
