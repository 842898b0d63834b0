// Stand-in for the bee mod's library's cy.jdkdigital.productivelib.registry.LibItems: the library's upgrade items, only the members this mod calls.
package cy.jdkdigital.productivelib.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers ten productivelib upgrade items through one deferred register; in this stub each is a
 * plain Item that stacks to one, with no upgrade behaviour of its own.
 */
public final class LibItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "productivelib");

    public static final DeferredHolder<Item, Item> UPGRADE_PRODUCTIVITY = upgrade("upgrade_productivity");
    public static final DeferredHolder<Item, Item> UPGRADE_PRODUCTIVITY_2 = upgrade("upgrade_productivity_2");
    public static final DeferredHolder<Item, Item> UPGRADE_PRODUCTIVITY_3 = upgrade("upgrade_productivity_3");
    public static final DeferredHolder<Item, Item> UPGRADE_PRODUCTIVITY_4 = upgrade("upgrade_productivity_4");
    public static final DeferredHolder<Item, Item> UPGRADE_BLOCK = upgrade("upgrade_block");
    public static final DeferredHolder<Item, Item> UPGRADE_CHILD = upgrade("upgrade_breeding");
    public static final DeferredHolder<Item, Item> UPGRADE_GENE_SAMPLER = upgrade("upgrade_gene_sampler");
    public static final DeferredHolder<Item, Item> UPGRADE_STABILITY = upgrade("upgrade_stability");
    /** Keeps a hive's bees inside while they work. */
    public static final DeferredHolder<Item, Item> UPGRADE_SIMULATOR = upgrade("upgrade_simulator");
    /** Carries the accepted bee types in {@link ModDataComponents#ENTITY_TYPE_LIST}. */
    public static final DeferredHolder<Item, Item> UPGRADE_ENTITY_FILTER = upgrade("upgrade_filter");

    private LibItems() {}

    private static DeferredHolder<Item, Item> upgrade(String name) {
        return ITEMS.register(name, () -> new Item(new Item.Properties().stacksTo(1)));
    }
}
