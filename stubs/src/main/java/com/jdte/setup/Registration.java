// Stand-in for JDTE's registrations: the bio factory block and its block entity type (jdte:bio_factory), registered
// only when JDTE counts as installed (host.mods names jdte). Initialised by the host loader (META-INF/host-libraries).
package com.jdte.setup;

import com.jdte.common.blockentities.BioFactoryBE;
import com.jdte.common.blocks.BioFactoryBlock;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class Registration {
    public static final ResourceLocation BIO_FACTORY = ResourceLocation.fromNamespaceAndPath("jdte", "bio_factory");

    private static BioFactoryBlock bioFactory;
    private static BlockEntityType<BioFactoryBE> bioFactoryType;

    static {
        ModLoader.libraryBus().addListener(Registration::registerEntries);
    }

    private Registration() {}

    public static BlockEntityType<BioFactoryBE> bioFactoryType() {
        return bioFactoryType;
    }

    private static void registerEntries(RegisterEvent event) {
        if (!ModList.get().isLoaded("jdte")) return;
        event.register(Registries.BLOCK, BIO_FACTORY, () -> bioFactory = new BioFactoryBlock(BlockBehaviour.Properties.of()));
        event.register(Registries.BLOCK_ENTITY_TYPE, BIO_FACTORY, () -> bioFactoryType = BlockEntityType.Builder.<BioFactoryBE>of(
                (pos, state) -> new BioFactoryBE(bioFactoryType, pos, state), bioFactory).build(null));
    }
}
