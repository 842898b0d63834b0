// Stand-in for the bee mod's cy.jdkdigital.productivebees.event.ModEventHandler: the bee mod's mod-bus handlers, only the members this mod calls (or its mixins target).
package cy.jdkdigital.productivebees.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivebees.init.ModItems;
import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class ModEventHandler {
    private ModEventHandler() {}

    /** The creative tab's bee items: a configurable spawn egg and honeycomb for each loaded bee type. */
    public static List<ItemStack> tabContents() {
        List<ItemStack> contents = new ArrayList<>();
        Map<ResourceLocation, CompoundTag> bees = BeeReloadListener.INSTANCE.getData();
        for (ResourceLocation bee : bees.keySet()) {
            ItemStack comb = new ItemStack(ModItems.CONFIGURABLE_HONEYCOMB.get());
            comb.set(ModDataComponents.BEE_TYPE.get(), bee);
            contents.add(comb);
        }
        return contents;
    }
}
