// Stand-in for Minecraft's net.minecraft.world.item.Items: the vanilla items this mod names, registered on first use.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

public final class Items {
    public static final Item AIR = register("air", new Item());
    public static final Item STONE = registerBlock(Blocks.STONE);
    public static final Item HONEYCOMB = register("honeycomb", new HoneycombItem(new Item.Properties()));
    public static final Item HONEYCOMB_BLOCK = registerBlock(Blocks.HONEYCOMB_BLOCK);
    public static final Item BEEHIVE = registerBlock(Blocks.BEEHIVE);
    public static final Item CHEST = registerBlock(Blocks.CHEST);
    public static final Item POPPY = registerBlock(Blocks.POPPY);
    /**
     * A plain item in this stub, unlike Minecraft's honey bottle, which stacks to 16 and leaves a
     * glass bottle when crafted.
     */
    public static final Item HONEY_BOTTLE = register("honey_bottle", new Item());
    public static final Item EXPERIENCE_BOTTLE = register("experience_bottle", new Item());
    public static final Item BEE_SPAWN_EGG = register("bee_spawn_egg", new SpawnEggItem(EntityType.BEE, 0xEDC343, 0x43241B, new Item.Properties()));
    public static final Item BARRIER = register("barrier", new Item());
    public static final Item COPPER_INGOT = register("copper_ingot", new Item());
    public static final Item PAPER = register("paper", new Item());
    /**
     * Has no empty-bucket crafting remainder, unlike Minecraft's water bucket.
     */
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER, new Item.Properties().stacksTo(1)));

    private Items() {}

    private static Item registerBlock(Block block) {
        return register(BuiltInRegistries.BLOCK.getKey(block).getPath(), new BlockItem(block, new Item.Properties()));
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}
