// Stand-in for ProjectE's main class (moze_intel.projecte.PECore): gives each player ProjectE's knowledge
// (PECapabilities.KNOWLEDGE_CAPABILITY), their EMC balance, kept with the player as a saved data attachment
// (projecte:knowledge). Players have it while ProjectE counts as installed (host.mods names projecte), asked at each
// look-up, as a test may name it after the loader ran. Initialised by the host loader (META-INF/host-libraries).
package moze_intel.projecte;

import java.math.BigInteger;

import moze_intel.projecte.api.capabilities.IKnowledgeProvider;
import moze_intel.projecte.api.capabilities.PECapabilities;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class PECore {
    private static final AttachmentType<Knowledge> KNOWLEDGE = AttachmentType.serializable(Knowledge::new).build();

    static {
        ModLoader.libraryBus().addListener(RegisterEvent.class, event -> event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES,
                ResourceLocation.fromNamespaceAndPath("projecte", "knowledge"), () -> KNOWLEDGE));
        ModLoader.libraryBus().addListener(RegisterCapabilitiesEvent.class, event -> event.registerEntity(PECapabilities.KNOWLEDGE_CAPABILITY,
                EntityType.PLAYER, (player, context) -> ModList.get().isLoaded("projecte") ? player.getData(KNOWLEDGE) : null));
    }

    private PECore() {}

    private static final class Knowledge implements IKnowledgeProvider, INBTSerializable<StringTag> {
        private BigInteger emc = BigInteger.ZERO;

        @Override public BigInteger getEmc() { return emc; }

        @Override public void setEmc(BigInteger emc) { this.emc = emc; }

        /** The stand-in has no client screen that shows the balance, so nothing is sent. */
        @Override public void syncEmc(ServerPlayer player) {}

        @Override public StringTag serializeNBT(HolderLookup.Provider provider) { return StringTag.valueOf(emc.toString()); }

        @Override public void deserializeNBT(HolderLookup.Provider provider, StringTag tag) { emc = new BigInteger(tag.getAsString()); }
    }
}
