/*
 * Turns one production roll of a configurable bee into a list of centrifuge output objects keyed
 * by AE2 resources. The bee's productivity gene and the server's resource snapshot feed a roll
 * plan. The plan is checked against the AE2 key bridge before any sampling. One sampled roll is
 * then converted, entry by entry, through a caller-supplied reflective constructor.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.stacks.AEKey;

import com.jalvinex.productivebeesgenesis.api.resource.ResourceProductionApi;
import com.jalvinex.productivebeesgenesis.resource.ResourceKey;
import com.jalvinex.productivebeesgenesis.resource.ResourceRollPlan;

import cy.jdkdigital.productivebees.ProductiveBees;
import cy.jdkdigital.productivebees.capabilities.attributes.BeeAttributesHandler;
import cy.jdkdigital.productivebees.common.entity.bee.ConfigurableBee;
import cy.jdkdigital.productivebees.util.GeneAttribute;
import cy.jdkdigital.productivebees.util.GeneValue;

import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

public final class JdteNativeResourceRecipes {
    private JdteNativeResourceRecipes() {
    }

    /**
     * The constructor must accept, in order, the key type id, the key id, the key's serialized tag
     * and a long amount. Reflective failures propagate to the caller.
     */
    public static List<Object> outputs(
            ServerLevel level,
            ConfigurableBee bee,
            double baseChance,
            Constructor<?> centrifugeOutputConstructor) throws ReflectiveOperationException {
        BeeAttributesHandler attributes = bee.getData(ProductiveBees.ATTRIBUTE_HANDLER);
        GeneValue productivity = attributes.getAttributeValue(GeneAttribute.PRODUCTIVITY);
        // A bee with no productivity gene value is planned as productivity level 0.
        int productivityLevel = productivity == null ? 0 : productivity.getValue();
        // The seed comes from the level's random source, so repeated calls for the same bee can
        // sample different amounts.
        ResourceRollPlan plan = ResourceProductionApi.plan(
                ResourceProductionApi.snapshot(level.getServer()),
                bee.getBeeType(),
                baseChance,
                productivityLevel,
                level.random.nextLong());
        // Every resource the plan could produce must have an AE2 key, not only the rolled ones.
        for (ResourceKey resource : plan.maximumExact(1L).keySet()) {
            // Failing here, before sampling, means a missing bridge is reported even on rolls that
            // would not have produced that resource.
            if (Ae2ResourceKeyBridge.resolve(level.registryAccess(), resource) == null)
                throw new IllegalArgumentException("Missing JDTE resource key bridge");
        }
        // A single roll is sampled, matching the single unit passed to maximumExact above.
        ResourceRollPlan.Sample sample = plan.sampleWithRolls(1L);
        List<Object> outputs = new ArrayList<>();
        for (Map.Entry<ResourceKey, BigInteger> roll : sample.exactAmounts().entrySet()) {
            AEKey key = Ae2ResourceKeyBridge.resolve(level.registryAccess(), roll.getKey());
            if (key == null)
                throw new IllegalArgumentException("Unavailable JDTE resource key");
            // longValueExact throws ArithmeticException when a rolled amount does not fit in a
            // long, so oversized rolls abort the whole call.
            outputs.add(centrifugeOutputConstructor.newInstance(
                    key.getType().getId(), key.getId(), key.toTag(level.registryAccess()), roll.getValue().longValueExact()));
        }
        // Callers receive an unmodifiable list.
        return List.copyOf(outputs);
    }
}
