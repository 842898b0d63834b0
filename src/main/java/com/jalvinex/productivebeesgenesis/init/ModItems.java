package com.jalvinex.productivebeesgenesis.init;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerItem;

import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Items that no other registrar owns. */
public final class ModItems {
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ProductiveBeesGenesis.MOD_ID);

    /** The creative-only bee designer; a session is open only while it is held. */
    public static final DeferredItem<BeeDesignerItem> BEE_DESIGNER = ITEMS.register("bee_designer",
            () -> new BeeDesignerItem(new Item.Properties().stacksTo(1)));

    private ModItems() {
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }
}
