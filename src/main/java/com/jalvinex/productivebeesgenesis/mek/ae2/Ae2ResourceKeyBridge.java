/*
 * Translates this mod's resource keys into AE2 keys, or null when no match exists. resolve
 * dispatches on the resource kind and tries anything it does not handle as a chemical. Experience
 * and lightning keys are rewritten into AE key form and passed to Ae2GenericResourceBridge, and FE
 * goes to Ae2ResourceEnergyBridge. Air, source, soul and chemical keys are loaded directly through
 * a registered AEKeyType and kept only if the loaded key has that type, the expected id and the
 * expected primary key. A missing mod or key type also yields null.
 */
package com.jalvinex.productivebeesgenesis.mek.ae2;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;

import com.jalvinex.productivebeesgenesis.resource.ResourceKey;
import com.jalvinex.productivebeesgenesis.resource.ResourceTypes;

import java.util.Set;

import mekanism.api.MekanismAPI;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;

public final class Ae2ResourceKeyBridge {
	/**
	 * Kind a resource must carry for chemical to accept it.
	 */
	private static final ResourceLocation CHEMICAL =
			ResourceLocation.parse("productivebeesgenesis:chemical");
	/**
	 * Registry id of the AEKeyType that decodes chemical payloads.
	 */
	private static final ResourceLocation APPMEK =
			ResourceLocation.parse("appmek:chemical");

	private Ae2ResourceKeyBridge() {
	}

	/**
	 * Maps a resource key to the matching AE2 key when the bridging mod is loaded, or returns null.
	 * Keys loaded from a registered key type are checked against that type and the expected id.
	 */
	public static AEKey resolve(HolderLookup.Provider registries, ResourceKey resource) {
		// Experience and lightning both keep the caller's payload but swap in an AE key kind and
		// id, so the generic bridge decodes them as ordinary AE keys.
		if (ResourceTypes.EXPERIENCE.equals(resource)) {
			return !ResourceTypes.available(resource) || !ModList.get().isLoaded("appex") ? null
					: Ae2GenericResourceBridge.resolve(registries, ResourceKey.aeKey(
							ResourceLocation.parse("appex:experience"),
							ResourceLocation.parse("appex:experience"), resource.payload()));
		}
		// A non-null tier names the key id: a tier "x" becomes "ae2lt:x_lightning".
		String lightning = ResourceTypes.lightningTier(resource);
		if (lightning != null) {
			return !ResourceTypes.available(resource) ? null :
					Ae2GenericResourceBridge.resolve(registries, ResourceKey.aeKey(
							ResourceLocation.parse("ae2lt:lightning"),
							ResourceLocation.parse("ae2lt:" + lightning + "_lightning"), resource.payload()));
		}
		// Resources that already name an AE key type need no rewriting.
		if (ResourceTypes.aeKeyType(resource) != null) {
			return Ae2GenericResourceBridge.resolve(registries, resource);
		}
		if (ResourceTypes.AIR.equals(resource)) {
			if (!ResourceTypes.available(resource)) {
				return null;
			}
			// An empty lookup means the key type is not registered, so this returns null.
			// lookupOrThrow still throws if the AE key type registry itself is absent.
			Holder.Reference<AEKeyType> type = registries.lookupOrThrow(AEKeyType.REGISTRY_KEY).get(
					net.minecraft.resources.ResourceKey.create(AEKeyType.REGISTRY_KEY,
							ResourceLocation.parse("appliedpneumatics:air_type"))).orElse(null);
			if (type == null) {
				return null;
			}
			AEKey key = type.value().loadKeyFromTag(registries, resource.payload());
			// The primary-key check rejects any loaded key whose primary key is not the key
			// itself.
			return key != null && key.getType() == type.value() && key.getId().equals(
					ResourceLocation.parse("appliedpneumatics:air_key"))
					&& key.getPrimaryKey() == key ? key : null;
		}
		if (ResourceTypes.FE.equals(resource)) {
			return AppliedFluxIntegrationLoader.isAppliedFluxLoaded()
					? Ae2ResourceEnergyBridge.fe() : null;
		}
		if (ResourceTypes.SOURCE.equals(resource)) {
			if (!ModList.get().isLoaded("ars_nouveau") || !ModList.get().isLoaded("arseng")) {
				return null;
			}
			Holder.Reference<AEKeyType> type = registries.lookupOrThrow(AEKeyType.REGISTRY_KEY).get(
					net.minecraft.resources.ResourceKey.create(AEKeyType.REGISTRY_KEY,
							ResourceLocation.parse("arseng:source"))).orElse(null);
			if (type == null) {
				return null;
			}
			AEKey key = type.value().loadKeyFromTag(registries, resource.payload());
			return key != null && key.getType() == type.value() && key.getId().equals(
					ResourceLocation.parse("ars_nouveau:source"))
					&& key.getPrimaryKey() == key ? key : null;
		}
		if (ResourceTypes.SOUL.equals(resource)) {
			if (!ModList.get().isLoaded("industrialforegoingsouls") || !ModList.get().isLoaded(
					"soulplied_energistics")) {
				return null;
			}
			Holder.Reference<AEKeyType> type = registries.lookupOrThrow(AEKeyType.REGISTRY_KEY).get(
					net.minecraft.resources.ResourceKey.create(AEKeyType.REGISTRY_KEY,
							ResourceLocation.parse("soulplied_energistics:soul"))).orElse(null);
			if (type == null) {
				return null;
			}
			// Soul keys are decoded from a fixed single-entry tag instead of the resource payload,
			// so every accepted soul resource maps to the same key.
			CompoundTag empty = new CompoundTag();
			empty.putString("uhhh_idk", "");
			AEKey key = type.value().loadKeyFromTag(registries, empty);
			return key != null && key.getType() == type.value() && key.getId().equals(
					ResourceLocation.parse("soulplied_energistics:soulkey"))
					&& key.getPrimaryKey() == key ? key : null;
		}
		// Any resource not handled above is tried as a chemical, and only when appmek is loaded.
		return !ModList.get().isLoaded("appmek") ? null : chemical(registries, resource);
	}

	/**
	 * Accepts only version-1 chemical keys whose payload holds exactly one "id" entry naming a
	 * registered chemical other than mekanism:empty.
	 */
	public static AEKey chemical(HolderLookup.Provider registries, ResourceKey resource) {
		if (!resource.kind().equals(CHEMICAL) || resource.version() != 1) {
			return null;
		}
		CompoundTag payload = resource.payload();
		// Extra entries are rejected rather than ignored, so a payload with both "id" and "amount"
		// fails here.
		if (!payload.getAllKeys().equals(Set.of("id"))) {
			return null;
		}
		// tryParse returns null for a malformed id instead of throwing.
		ResourceLocation id = ResourceLocation.tryParse(payload.getString("id"));
		if (id == null || id.toString().equals("mekanism:empty")
				|| !MekanismAPI.CHEMICAL_REGISTRY.containsKey(id)) {
			return null;
		}
		Holder.Reference<AEKeyType> type = registries.lookupOrThrow(AEKeyType.REGISTRY_KEY).get(
				net.minecraft.resources.ResourceKey.create(AEKeyType.REGISTRY_KEY, APPMEK)).orElse(null);
		if (type == null) {
			return null;
		}
		AEKey key = type.value().loadKeyFromTag(registries, payload);
		// The decoded key must refer to the same chemical object that the registry holds under
		// this id.
		return key != null && key.getType() == type.value() && key.getId().equals(id)
				&& key.getPrimaryKey() == MekanismAPI.CHEMICAL_REGISTRY.get(id) ? key : null;
	}
}
