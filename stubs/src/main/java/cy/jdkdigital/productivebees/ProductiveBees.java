// Stand-in for the bee mod's cy.jdkdigital.productivebees.ProductiveBees: the mod's main class (its registrations), only the members this mod calls.
package cy.jdkdigital.productivebees;

import java.util.List;

import cy.jdkdigital.productivebees.capabilities.attributes.BeeAttributesHandler;
import cy.jdkdigital.productivebees.common.crafting.conditions.BeeExistsCondition;
import cy.jdkdigital.productivebees.common.crafting.ingredient.ComponentIngredient;
import cy.jdkdigital.productivebees.init.ModBlockEntityTypes;
import cy.jdkdigital.productivebees.init.ModBlocks;
import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivebees.init.ModEntities;
import cy.jdkdigital.productivebees.init.ModItems;
import cy.jdkdigital.productivebees.init.ModRecipeTypes;
import cy.jdkdigital.productivebees.setup.BeeReloadListener;
import cy.jdkdigital.productivelib.registry.LibItems;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Unlike the bee mod itself, which the mod loader constructs as a mod and which registers its
 * content from that constructor, this stub is a plain class that registers from its static
 * initializer and guards the step so it runs only once.
 */
public final class ProductiveBees {
    public static final String MODID = "productivebees";

    /** A bee's genes, saved under "productivebees:attributes_handler" in the entity's attachments. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<BeeAttributesHandler>> ATTRIBUTE_HANDLER =
            new DeferredHolder<>(ResourceLocation.fromNamespaceAndPath(MODID, "attributes_handler"),
                    () -> AttachmentType.serializable(BeeAttributesHandler::new).build());

    private static boolean registered;

    static {
        // The host loader initialises this class (META-INF/host-libraries) before it constructs the mods.
        register(ModLoader.libraryBus());
    }

    private ProductiveBees() {}

    /**
     * Adds the bee mod's (and its library's) registry entries through the given mod bus, and its bee
     * data listener to each data reload. Runs once; later calls do nothing.
     */
    public static synchronized void register(IEventBus modBus) {
        if (registered) return;
        registered = true;
        ModBlocks.BLOCKS.register(modBus);
        LibItems.ITEMS.register(modBus);
        cy.jdkdigital.productivelib.registry.ModDataComponents.DATA_COMPONENTS.register(modBus);
        ModEntities.ENTITIES.register(modBus);
        ModEntities.HIVE_BEES.register(modBus);
        ModEntities.SOLITARY_BEES.register(modBus);
        ModBlockEntityTypes.BLOCK_ENTITIES.register(modBus);
        ModRecipeTypes.RECIPE_SERIALIZERS.register(modBus);
        ModRecipeTypes.RECIPE_TYPES.register(modBus);
        modBus.addListener(RegisterEvent.class, ProductiveBees::registerEntries);
        NeoForge.EVENT_BUS.addListener(AddReloadListenerEvent.class, event -> event.addListener(BeeReloadListener.INSTANCE));
    }

    private static void registerEntries(RegisterEvent event) {
        event.register(Registries.ITEM, helper -> {
            // Only these nine items, plus one default-property block item per block, are
            // registered here, while the bee mod registers every item it defines.
            for (DeferredHolder<Item, Item> item : List.of(ModItems.CONFIGURABLE_HONEYCOMB, ModItems.CONFIGURABLE_COMB_BLOCK,
                    ModItems.CONFIGURABLE_SPAWN_EGG, ModItems.HONEYCOMB_GHOSTLY, ModItems.HONEYCOMB_MILKY, ModItems.HONEYCOMB_POWDERY, ModItems.GENE,
                    ModItems.BEE_CAGE, ModItems.HONEY_TREAT)) {
                helper.register(item.getId(), item.get());
            }
            ModBlocks.BLOCKS.getEntries().forEach(block -> helper.register(block.getId(), new BlockItem(block.get(), new Item.Properties())));
        });
        event.register(Registries.DATA_COMPONENT_TYPE, helper -> {
            helper.register(ModDataComponents.BEE_TYPE.getId(), ModDataComponents.BEE_TYPE.get());
            helper.register(ModDataComponents.BEE_TYPE_LIST.getId(), ModDataComponents.BEE_TYPE_LIST.get());
            helper.register(ModDataComponents.ENTITY_TYPE_LIST.getId(), ModDataComponents.ENTITY_TYPE_LIST.get());
            helper.register(ModDataComponents.GENE_GROUP.getId(), ModDataComponents.GENE_GROUP.get());
        });
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, ATTRIBUTE_HANDLER.getId(), ATTRIBUTE_HANDLER::get);
        event.register(NeoForgeRegistries.Keys.CONDITION_CODECS, ResourceLocation.fromNamespaceAndPath(MODID, "bee_exists"), () -> BeeExistsCondition.CODEC);
        event.register(NeoForgeRegistries.Keys.INGREDIENT_TYPES, ResourceLocation.fromNamespaceAndPath(MODID, "component"), () -> ComponentIngredient.TYPE);
    }
}
