// Stand-in for Productive Bees' cy.jdkdigital.productivebees.init.ModItems: the bee mod's item entries the mod uses.
package cy.jdkdigital.productivebees.init;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import cy.jdkdigital.productivebees.common.item.BeeCage;
import cy.jdkdigital.productivebees.common.item.Gene;
import cy.jdkdigital.productivebees.common.item.Honeycomb;
import cy.jdkdigital.productivebees.common.item.SpawnEgg;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;

public final class ModItems {
    /** Dedicated spawn eggs; bees without one use {@link #CONFIGURABLE_SPAWN_EGG}. */
    public static final List<DeferredHolder<Item, ? extends Item>> SPAWN_EGGS = new ArrayList<>();

    public static final DeferredHolder<Item, Item> CONFIGURABLE_HONEYCOMB = item("configurable_honeycomb", () -> new Honeycomb(new Item.Properties()));
    public static final DeferredHolder<Item, Item> CONFIGURABLE_COMB_BLOCK = item("configurable_comb");
    public static final DeferredHolder<Item, Item> CONFIGURABLE_SPAWN_EGG = item("spawn_egg_configurable_bee",
            () -> new SpawnEgg(ModEntities.CONFIGURABLE_BEE, new Item.Properties()));
    public static final DeferredHolder<Item, Item> HONEYCOMB_GHOSTLY = item("honeycomb_ghostly");
    public static final DeferredHolder<Item, Item> HONEYCOMB_MILKY = item("honeycomb_milky");
    public static final DeferredHolder<Item, Item> HONEYCOMB_POWDERY = item("honeycomb_powdery");
    public static final DeferredHolder<Item, Item> GENE = item("gene", () -> new Gene(new Item.Properties()));
    public static final DeferredHolder<Item, Item> BEE_CAGE = item("bee_cage", () -> new BeeCage(new Item.Properties()));
    /** The Myriad Creations bee's default flower item (config default "productivebees:honey_treat"). */
    public static final DeferredHolder<Item, Item> HONEY_TREAT = item("honey_treat");

    private ModItems() {}

    private static DeferredHolder<Item, Item> item(String name) {
        return item(name, Item::new);
    }

    /**
     * Each holder is built straight from its id and factory rather than through a
     * DeferredRegister, unlike the bee mod, which registers its items through one.
     */
    private static DeferredHolder<Item, Item> item(String name, Supplier<Item> factory) {
        return new DeferredHolder<>(ResourceLocation.fromNamespaceAndPath("productivebees", name), factory);
    }
}
