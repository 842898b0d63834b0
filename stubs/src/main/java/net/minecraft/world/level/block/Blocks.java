// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the vanilla blocks this mod names, registered on first use.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air", new Block());
    public static final Block STONE = register("stone", new Block());
    public static final Block HONEYCOMB_BLOCK = register("honeycomb_block", new Block());
    public static final Block BEEHIVE = register("beehive", new BeehiveBlock(BlockBehaviour.Properties.of()));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of()));
    /** The flower the designer gives a new bee (its flower and breeding item). */
    public static final Block POPPY = register("poppy", new Block());

    private Blocks() {}

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
