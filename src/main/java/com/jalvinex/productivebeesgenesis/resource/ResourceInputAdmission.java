/*
 * Decides whether a centrifuge input item or a bee species may be accepted. The decision rests on
 * how the resource runtime resolves the input and on whether every output resource is currently
 * available. Checks made for a block entity go further. The owner must still be the live block
 * entity at its position in a server level. Its hive host config must be valid, and the server's
 * accounts must hold no invalid data or persistence failure. Finally the owner must either hold an
 * account reference that can extract, or be an owned machine that can open an account below the
 * 512-account cap.
 */
package com.jalvinex.productivebeesgenesis.resource;

import mekanism.common.lib.security.ISecurityTile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ResourceInputAdmission {
    private ResourceInputAdmission() {
    }

    /**
     * Runs without an owner, so no host or account checks apply. Unmanaged input passes,
     * unavailable input fails, and any other resolution passes only if every output of the
     * resolved recipe is available.
     */
    public static boolean allows(MinecraftServer server, ItemStack input) {
        ResourceRuntime.CentrifugeInputResolution resolution =
                ResourceRuntime.resolveCentrifugeInput(server, input);
        if (resolution.admission() == ResourceRuntime.CentrifugeAdmission.UNMANAGED) {
            return true;
        }
        if (resolution.admission() == ResourceRuntime.CentrifugeAdmission.UNAVAILABLE) {
            return false;
        }
        return outputsAvailable(server, resolution.recipe());
    }

    public static boolean allows(BlockEntity owner, ItemStack input) {
        // A removed block entity, or a stale instance whose position now holds a different one,
        // fails here before the input is resolved.
        if (!(owner.getLevel() instanceof ServerLevel level)
                || owner.isRemoved()
                || level.getBlockEntity(owner.getBlockPos()) != owner) {
            return false;
        }
        ResourceRuntime.CentrifugeInputResolution resolution =
                ResourceRuntime.resolveCentrifugeInput(level.getServer(), input);
        return allows(owner, level, resolution);
    }

    /**
     * Takes a resolution the caller already computed, so the input is not resolved twice, and
     * applies the same liveness guard as the item overload.
     */
    public static boolean allows(
            BlockEntity owner, ResourceRuntime.CentrifugeInputResolution resolution) {
        if (!(owner.getLevel() instanceof ServerLevel level)
                || owner.isRemoved()
                || level.getBlockEntity(owner.getBlockPos()) != owner) {
            return false;
        }
        return allows(owner, level, resolution);
    }

    /**
     * Checks run in a fixed order, and the first failure rejects: admission kind, output
     * availability, host config, account health, then the owner's own account or its right to open
     * one.
     */
    private static boolean allows(
            BlockEntity owner,
            ServerLevel level,
            ResourceRuntime.CentrifugeInputResolution resolution) {
        MinecraftServer server = level.getServer();
        if (resolution.admission() == ResourceRuntime.CentrifugeAdmission.UNMANAGED) {
            return true;
        }
        if (resolution.admission() == ResourceRuntime.CentrifugeAdmission.UNAVAILABLE) {
            return false;
        }
        if (!outputsAvailable(server, resolution.recipe())) {
            return false;
        }
        ResourceHiveHost host = ResourceHiveHost.existing(owner);
        // A missing host skips this check and falls through to the owner-based rule at the end.
        if (host != null && !host.nativeConfigValid()) {
            return false;
        }
        ResourceAccounts accounts = ResourceRuntime.accounts(server).accounts();
        // Any invalid account data or recorded persistence failure blocks all managed input on the
        // server, whatever the owner.
        if (accounts.hasInvalidData() || !accounts.persistenceFailure().isEmpty()) {
            return false;
        }
        // With a bound reference, admission is exactly that account's ability to extract; an
        // IllegalStateException from the lookup counts as refusal.
        if (host != null && host.reference() != null) {
            try {
                return host.account(owner).canExtract(host.reference());
            } catch (IllegalStateException exception) {
                return false;
            }
        }
        // Owned machines may open a new account while below the account limit.
        return owner instanceof ISecurityTile security
                && security.getOwnerUUID() != null
                && accounts.size() < 512;
    }

    /**
     * When recipes are unavailable, only a species with a failed bee definition is refused.
     * Otherwise its centrifuge recipe, if any, and every production recipe output must be
     * available; one missing output rejects the bee.
     */
    public static boolean allowsBee(MinecraftServer server, ResourceLocation species) {
        if (ResourceRuntime.recipesUnavailable(server)) {
            return !ResourceRuntime.failedBeeDefinition(server, species);
        }
        ResourceRecipeIndex index = ResourceRuntime.recipes(server);
        RecipeHolder<ResourceCentrifugeRecipe> centrifuge = index.centrifugeForBee(species);
        if (centrifuge != null && !outputsAvailable(server, centrifuge.value())) {
            return false;
        }
        for (RecipeHolder<ResourceProductionRecipe> production : index.forBee(species)) {
            for (ResourceProductionRecipe.Output output : production.value().outputs()) {
                if (!ResourceRuntime.available(server, output.key())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * An empty outputs list yields true.
     */
    public static boolean outputsAvailable(
            MinecraftServer server, ResourceCentrifugeRecipe recipe) {
        for (ResourceProductionRecipe.Output output : recipe.outputs()) {
            if (!ResourceRuntime.available(server, output.key())) {
                return false;
            }
        }
        return true;
    }
}
