// Stand-in for ProjectE's moze_intel.projecte.api.capabilities.PECapabilities: ProjectE's capabilities, only the members this mod calls.
package moze_intel.projecte.api.capabilities;

import moze_intel.projecte.api.capabilities.block_entity.IEmcStorage;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.EntityCapability;

public final class PECapabilities {
    private PECapabilities() {
    }

    public static final EntityCapability<IKnowledgeProvider, Void> KNOWLEDGE_CAPABILITY =
            EntityCapability.createVoid(ResourceLocation.fromNamespaceAndPath("projecte", "knowledge"), IKnowledgeProvider.class);

    public static final BlockCapability<IEmcStorage, Direction> EMC_STORAGE_CAPABILITY =
            BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("projecte", "emc_storage"), IEmcStorage.class);
}
