package com.jalvinex.productivebeesgenesis.client.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jalvinex.productivebeesgenesis.client.ClientHost;
import com.jalvinex.productivebeesgenesis.client.screen.GuiMekMachine;
import com.jalvinex.productivebeesgenesis.util.PBConstants;

import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivebees.init.ModItems;

import guideme.PageAnchor;
import guideme.internal.hotkey.OpenGuideHotkey;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** GuideME is installed in this JVM, so its guide hotkey carries the Myriad page filter. */
@Tag("client-mods")
class MyriadGuidePageTest {
    private static final PageAnchor MYRIAD_PAGE = new PageAnchor(ResourceLocation.fromNamespaceAndPath("productivebeesgenesis", "myriad.md"));

    @Test
    void theGuideHotkeyOffersTheMyriadPageOverMyriadCombsAndEggsOnly() {
        try (ClientHost host = new ClientHost(world -> {})) {
            // GuideME follows the stack whose tooltip a screen shows: the pointer over a Myriad comb in a machine screen.
            // The mod's page names the configurable comb among its items, so GuideME's index finds it for any of them.
            host.onServer(() -> host.player.getInventory().add(comb(PBConstants.MYRIADCREATIONS_TYPE)));
            host.run("setblock 1 64 1 productivebeesgenesis:mek_centrifuge");
            host.use(ClientHost.MACHINE);
            GuiMekMachine<?> screen = host.until(GuiMekMachine.class);
            Slot hotbar = host.inventorySlot(0);
            host.until("the comb in the hotbar", hotbar::hasItem);
            host.pointAt(screen.getLeft() + hotbar.x + 8, screen.getTop() + hotbar.y + 8);
            host.until("the Myriad page", () -> MYRIAD_PAGE.equals(OpenGuideHotkey.guidePage()));
            // The same item of another bee type counts as a new stack, and the page is not offered over it.
            OpenGuideHotkey.update(comb(ResourceLocation.parse("productivebees:stone")));
            assertNull(OpenGuideHotkey.guidePage());

            ItemStack egg = new ItemStack(ModItems.CONFIGURABLE_SPAWN_EGG.get());
            CompoundTag entity = new CompoundTag();
            entity.putString("type", PBConstants.MYRIADCREATIONS_TYPE_STRING);
            egg.set(DataComponents.ENTITY_DATA, CustomData.of(entity));
            OpenGuideHotkey.update(egg);
            assertEquals(MYRIAD_PAGE, OpenGuideHotkey.guidePage());
        }
    }

    private static ItemStack comb(ResourceLocation bee) {
        ItemStack comb = new ItemStack(ModItems.CONFIGURABLE_HONEYCOMB.get());
        comb.set(ModDataComponents.BEE_TYPE.get(), bee);
        return comb;
    }
}
