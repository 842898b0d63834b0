/*
 * Exposes this mod's block entities to other mods through NeoForge block capabilities. register
 * adds two RegisterCapabilitiesEvent listeners: a highest-priority one for FE and Mekanism strict
 * energy, and a default-priority one for Mekanism chemicals and optional integrations. Every
 * registration here goes through registerHostCapability, which resolves the output access per
 * entity when a capability is queried.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2IntegrationLoader;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2ResourceOutput;
import com.jalvinex.productivebeesgenesis.resource.ars.ResourceArsIntegration;
import com.jalvinex.productivebeesgenesis.resource.emc.ResourceEmcIntegration;
import com.jalvinex.productivebeesgenesis.resource.experience.ResourceExperienceIntegration;
import com.jalvinex.productivebeesgenesis.resource.lightning.ResourceLightningIntegration;
import com.jalvinex.productivebeesgenesis.resource.souls.ResourceSoulIntegration;

import java.util.function.BiFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class ResourceContent {
    private ResourceContent() {
    }

    public static void register(IEventBus modBus) {
        // Highest priority so these energy providers are registered before lower-priority
        // listeners run. Energy is withheld when there is no source host, when
        // ResourceMekEnergyConfig.manages reports the host, or when the side disallows ENERGY
        // output.
        modBus.addListener(EventPriority.HIGHEST, (RegisterCapabilitiesEvent event) -> {
            registerHostCapability(event, Capabilities.EnergyStorage.BLOCK,
                    (access, side) -> access.sourceHost() != null
                            && !ResourceMekEnergyConfig.manages(access.sourceHost())
                            && access.sided(side).outputAllowed(ResourceNativeType.ENERGY)
                            ? access.sided(side).energy() : null);
            // Same gating as FE, so a given host and side offers both energy views or neither.
            registerHostCapability(event, mekanism.common.capabilities.Capabilities.STRICT_ENERGY.block(),
                    (access, side) -> access.sourceHost() != null
                            && !ResourceMekEnergyConfig.manages(access.sourceHost())
                            && access.sided(side).outputAllowed(ResourceNativeType.ENERGY)
                            ? access.sided(side).strictEnergy() : null);
        });
        // Chemical output needs no source host, only a side that allows CHEMICAL.
        modBus.addListener((RegisterCapabilitiesEvent event) -> {
            registerHostCapability(event, mekanism.common.capabilities.Capabilities.CHEMICAL.block(),
                    (access, side) -> access.sided(side).outputAllowed(ResourceNativeType.CHEMICAL)
                            ? access.sided(side).chemical() : null);
            // Each integration's register call runs only when its mod id is loaded.
            if (ModList.get().isLoaded("ars_nouveau")) {
                ResourceArsIntegration.register(event);
            }
            if (ModList.get().isLoaded("industrialforegoingsouls")) {
                ResourceSoulIntegration.register(event);
            }
            if (ModList.get().isLoaded("projecte")) {
                ResourceEmcIntegration.register(event);
            }
            if (ModList.get().isLoaded("experiencelib")) {
                ResourceExperienceIntegration.register(event);
            }
            if (ModList.get().isLoaded("ae2lt")) {
                ResourceLightningIntegration.register(event);
            }
            if (Ae2IntegrationLoader.isAe2Loaded()) {
                Ae2ResourceOutput.register(event);
            }
        });
    }

    /**
     * The factory gets the resolved access and the context, which is the side for every call here,
     * and may return null to offer nothing.
     */
    public static <T, C> void registerHostCapability(RegisterCapabilitiesEvent event,
                                                     BlockCapability<T, C> capability,
                                                     BiFunction<ResourceOutputAccess, C, T> factory) {
        for (var entry : BuiltInRegistries.BLOCK_ENTITY_TYPE.entrySet()) {
            String namespace = entry.getKey().location().getNamespace();
            // Only block entity types registered under productivebeesgenesis or jdte get a
            // provider.
            if (!namespace.equals("productivebeesgenesis")
                    && !namespace.equals("jdte")) {
                continue;
            }
            // The lookup happens per query rather than at registration, so an entity whose find
            // returns null yields no capability and never reaches the factory.
            event.registerBlockEntity(capability, entry.getValue(), (entity, side) -> {
                var access = ResourceOutputAccess.find(entity);
                return access == null ? null : factory.apply(access, side);
            });
        }
    }

}
