// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.CapabilityHooks: NeoForge's own capability providers for
// vanilla content, registered on the host's library bus (META-INF/host-libraries): the chest's item handler.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

public final class CapabilityHooks {
    static {
        ModLoader.libraryBus().addListener(CapabilityHooks::registerVanillaProviders);
    }

    private CapabilityHooks() {}

    public static void registerVanillaProviders(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BlockEntityType.CHEST, (chest, side) -> new InvWrapper(chest));
    }
}
