package com.jalvinex.productivebeesgenesis.apiary;

import net.minecraft.resources.ResourceLocation;

/**
 * Container flowers are queried on every check; other flower validations are
 * cached per slot index and consumed once.
 */
final class ApiaryFlowerValidation {
    private ApiaryFlowerValidation() {
    }

    /**
     * The container-flower flag is cached per index and never consumed. In that case
     * hasValidFlower is queried on every call.
     */
    static boolean check(BeeSlot slot, ResourceLocation bee, int index, FeederSlotManager feeders) {
        Boolean container = slot.cachedContainerFlower(index);
        if (container == null) {
            container = feeders.hasContainerFlower(bee);
            slot.cacheContainerFlower(index, container);
        }
        if (container) {
            return feeders.hasValidFlower(bee);
        }

        // A stored result serves one later check. Once it is consumed, the next check queries
        // again and stores a fresh result.
        Boolean valid = slot.consumeCachedFlowerValid(index);
        if (valid == null) {
            valid = feeders.hasValidFlower(bee);
            slot.setCachedFlowerValid(index, valid);
        }
        return valid;
    }
}
