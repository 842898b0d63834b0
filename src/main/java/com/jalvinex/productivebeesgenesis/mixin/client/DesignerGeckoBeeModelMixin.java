/*
 * Both GeckoLib bee resource lookups pass through here at their start. For a preview bee the
 * lookup is cancelled and a location is built from its NBT. For any other bee, refreshDeclaration
 * first clears stale entries from the model's own caches, and then the original lookup runs
 * against them. The declaration map and generation counter sit on the model instance and are
 * shared by both lookups.
 */
package com.jalvinex.productivebeesgenesis.mixin.client;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesisClient;
import com.jalvinex.productivebeesgenesis.client.screen.authoring.DesignerPreviewData;

import cy.jdkdigital.productivebees.common.entity.bee.ConfigurableBee;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The model cache is keyed by bee type only. Remember each type's model,
 * renderer and animation declaration and drop its cached resources when that
 * declaration or the resource generation changes. Preview bees bypass the
 * cache entirely.
 */
@Mixin(targets = "cy.jdkdigital.productivebees.compat.geckolib.client.render.model.GeckoBeeModel", remap = false)
public abstract class DesignerGeckoBeeModelMixin {
    /**
     * Shadowed GeckoBeeModel caches keyed by bee type. Entries are removed here whenever that
     * type's declaration is dropped, evicted or replaced.
     */
    @Shadow private Map<ResourceLocation, ResourceLocation> modelCache;
    @Shadow private Map<ResourceLocation, ResourceLocation> animationCache;
    /**
     * Each type's last seen model, renderer and animation strings. It is created lazily and held
     * to at most 512 entries by eviction.
     */
    @Unique private Map<ResourceLocation, CompoundTag> productivebeesgenesis$modelDeclarations;
    /**
     * Starts at -1, so the first refresh that reads any other generation clears everything.
     */
    @Unique private long productivebeesgenesis$resourceGeneration = -1;

    @Inject(method = "getModelResource(Lcy/jdkdigital/productivebees/common/entity/bee/GeckoBee;)Lnet/minecraft/resources/ResourceLocation;",
        at = @At("HEAD"), cancellable = true, remap = false)
    private void productivebeesgenesis$previewModel(@Coerce ConfigurableBee bee,
            CallbackInfoReturnable<ResourceLocation> cir) {
        if (((DesignerPreviewData) bee).productivebeesgenesis$isPreview()) {
            CompoundTag data = bee.getNBTData();
            // Worked example: an empty renderer becomes "default", so a bee with no model tag gets
            // productivebees:geo/entity/default.geo.json. A model tag such as "a:b" is parsed as
            // given.
            String renderer = bee.getRenderer().isEmpty() ? "default" : bee.getRenderer();
            cir.setReturnValue(data.contains("model") ? ResourceLocation.parse(data.getString("model"))
                    : ResourceLocation.fromNamespaceAndPath("productivebees", "geo/entity/" + renderer + ".geo.json"));
            // Returning here keeps preview bees out of the declaration map and leaves the shared
            // caches untouched.
            return;
        }
        productivebeesgenesis$refreshDeclaration(bee);
    }

    @Inject(method = "getAnimationResource(Lcy/jdkdigital/productivebees/common/entity/bee/GeckoBee;)Lnet/minecraft/resources/ResourceLocation;",
        at = @At("HEAD"), cancellable = true, remap = false)
    private void productivebeesgenesis$previewAnimation(@Coerce ConfigurableBee bee,
            CallbackInfoReturnable<ResourceLocation> cir) {
        if (((DesignerPreviewData) bee).productivebeesgenesis$isPreview()) {
            CompoundTag data = bee.getNBTData();
            // Without an animation tag, every preview bee uses the same default bee animation
            // file.
            cir.setReturnValue(data.contains("animation") ? ResourceLocation.parse(data.getString("animation"))
                    : ResourceLocation.fromNamespaceAndPath("productivebees", "animations/entity/bee.animation.json"));
            return;
        }
        productivebeesgenesis$refreshDeclaration(bee);
    }

    @Unique
    private void productivebeesgenesis$refreshDeclaration(ConfigurableBee bee) {
        if (productivebeesgenesis$modelDeclarations == null) {
            // The third argument true makes the map access-ordered. Each get or put moves a type
            // to the end, so iteration starts at the least recently used type.
            productivebeesgenesis$modelDeclarations = new LinkedHashMap<>(64, 0.75F, true);
        }
        long generation = ProductiveBeesGenesisClient.resourceGeneration();
        if (productivebeesgenesis$resourceGeneration != generation) {
            // Resources changed: forget every declaration and cached resource.
            productivebeesgenesis$modelDeclarations.clear();
            modelCache.clear();
            animationCache.clear();
            productivebeesgenesis$resourceGeneration = generation;
        }

        ResourceLocation type = bee.getBeeType();
        CompoundTag data = bee.getNBTData();
        // With access ordering, this get also marks the type as recently used, even when nothing
        // changes.
        CompoundTag known = productivebeesgenesis$modelDeclarations.get(type);
        // getString returns an empty string for a missing tag. A bee with none of the three tags
        // therefore matches a declaration stored with empties.
        if (known != null
                && known.getString("model").equals(data.getString("model"))
                && known.getString("renderer").equals(data.getString("renderer"))
                && known.getString("animation").equals(data.getString("animation"))) {
            // Declaration unchanged: the cached model and animation locations for this type stay
            // valid.
            return;
        }

        CompoundTag declaration = new CompoundTag();
        declaration.putString("model", data.getString("model"));
        declaration.putString("renderer", data.getString("renderer"));
        declaration.putString("animation", data.getString("animation"));
        // Eviction happens only when adding a new type, because replacing a known type does not
        // grow the map. Example: with 512 types stored, a 513th removes the oldest first, leaving
        // 512 after the put.
        if (known == null && productivebeesgenesis$modelDeclarations.size() >= 512) {
            // Evict the least recently used type.
            Iterator<ResourceLocation> oldest = productivebeesgenesis$modelDeclarations.keySet().iterator();
            ResourceLocation removed = oldest.next();
            oldest.remove();
            modelCache.remove(removed);
            animationCache.remove(removed);
        }
        productivebeesgenesis$modelDeclarations.put(type, declaration);
        // Removing this type's entries means no location cached under its old declaration
        // survives.
        modelCache.remove(type);
        animationCache.remove(type);
    }
}
