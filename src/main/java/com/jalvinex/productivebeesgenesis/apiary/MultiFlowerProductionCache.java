package com.jalvinex.productivebeesgenesis.apiary;

import com.jalvinex.productivebeesgenesis.util.MultiFlowerBeeAdapter;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The flower templates a multi-flower bee produces when every flower counts, kept until the feeder
 * contents change or another bee asks.
 */
final class MultiFlowerProductionCache {
    private ResourceLocation bee;
    private FeederSlotManager feeder;
    private int version;
    private List<ItemStack> templates = List.of();

    /** One template (count 1) per distinct flower in the feeder; callers must not change them. */
    List<ItemStack> get(ResourceLocation bee, FeederSlotManager feeder, Level level) {
        if (!bee.equals(this.bee) || feeder != this.feeder || feeder.getFlowerCacheVersion() != version) {
            this.templates = List.copyOf(MultiFlowerBeeAdapter.produceStacksFromFeeder(bee, feeder));
            this.bee = bee;
            this.feeder = feeder;
            this.version = feeder.getFlowerCacheVersion();
        }
        return templates;
    }
}
