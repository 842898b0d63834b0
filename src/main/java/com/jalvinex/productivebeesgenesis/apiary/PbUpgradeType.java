package com.jalvinex.productivebeesgenesis.apiary;

import cy.jdkdigital.productivelib.registry.LibItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * The bee mod's upgrades (and this mod's own ones) that the Mekanism apiary and centrifuges take
 * through their PB upgrade slots. Each is one item; a limit of 0 means the machine kind does not
 * take it.
 */
public enum PbUpgradeType {
    /** Apiary: one more produce roll each. Centrifuge: one more output roll each. */
    PRODUCTIVITY(LibItems.UPGRADE_PRODUCTIVITY.getId(), 4, 4),
    /** Centrifuge: a chance bonus on every output. */
    STABILITY(LibItems.UPGRADE_STABILITY.getId(), 0, 4),
    /** Centrifuge: one more parallel operation each. */
    PARALLEL(own("upgrade_parallel"), 0, 4),
    /** Apiary: one more stack of produce per finished cycle each. */
    STACK(own("upgrade_stack"), 4, 0),
    /** Apiary: combs come out as comb blocks. */
    COMB_BLOCK(LibItems.UPGRADE_BLOCK.getId(), 1, 0),
    /** Apiary: bees drop gene samples; more samplers, more samples. */
    GENE_SAMPLER(LibItems.UPGRADE_GENE_SAMPLER.getId(), 4, 0),
    /** Apiary: produce is converted into essences. */
    ESSENCE_CONVERSION(own("upgrade_essence_conversion"), 1, 0),
    /** Apiary: useless byproducts (and the produce fluid) are discarded. */
    USELESS_BYPRODUCT(own("upgrade_useless_byproduct"), 1, 0),
    /** Apiary: gene samples carry only the bee type. */
    GENE_TYPE_ONLY(own("upgrade_gene_type_only"), 1, 0),
    /** Apiary: gene samples come out at full purity. */
    GENE_FULL_PURITY(own("upgrade_gene_full_purity"), 1, 0);

    private final ResourceLocation itemId;
    private final int apiaryLimit;
    private final int centrifugeLimit;

    PbUpgradeType(ResourceLocation itemId, int apiaryLimit, int centrifugeLimit) {
        this.itemId = itemId;
        this.apiaryLimit = apiaryLimit;
        this.centrifugeLimit = centrifugeLimit;
    }

    private static ResourceLocation own(String name) {
        return ResourceLocation.fromNamespaceAndPath("productivebeesgenesis", name);
    }

    /** Whether this mod registers the upgrade's item (see {@link ApiaryRegistrar}). */
    boolean ownItem() {
        return itemId.getNamespace().equals("productivebeesgenesis");
    }

    ResourceLocation itemId() {
        return itemId;
    }

    /** The upgrade's item, or AIR while it is not registered. */
    public Item item() {
        Item item = BuiltInRegistries.ITEM.get(itemId);
        return item == null ? Items.AIR : item;
    }

    /** Which upgrade the stack is, or null for any other item. */
    @Nullable
    public static PbUpgradeType fromStack(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        for (PbUpgradeType type : values()) {
            if (type.itemId.equals(id)) {
                return type;
            }
        }
        return null;
    }

    /** A stack of {@code count} upgrade items (empty while the item is not registered). */
    public ItemStack createStack(int count) {
        return new ItemStack(item(), count);
    }

    /** Most of this upgrade one apiary takes; 0 when the apiary does not take it. */
    public int apiaryLimit() {
        return apiaryLimit;
    }

    /** Most of this upgrade one centrifuge takes; 0 when centrifuges do not take it. */
    public int centrifugeLimit() {
        return centrifugeLimit;
    }
}
