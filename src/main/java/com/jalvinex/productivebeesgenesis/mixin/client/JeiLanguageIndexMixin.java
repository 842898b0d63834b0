/*
 * Tracks the three values JEI's ingredient filter index was last built against: the Language
 * instance and two BeeDesignerClient generation counters. The constructor records them. Before
 * getElements or getAllElementInfos runs, each value is compared with its current one. If any
 * differ, all three are stored and rebuildItemFilter runs, so those two queries see an index built
 * for the current names.
 */
package com.jalvinex.productivebeesgenesis.mixin.client;

import com.jalvinex.productivebeesgenesis.client.screen.authoring.BeeDesignerClient;

import mezz.jei.gui.ingredients.IngredientFilter;

import net.minecraft.locale.Language;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Rebuilds JEI's ingredient filter when the language instance, the registered
 * bee names or the resource names change.
 */
@Mixin(value = IngredientFilter.class, remap = false)
public abstract class JeiLanguageIndexMixin {
    @Shadow public abstract void rebuildItemFilter();

    /**
     * Compared by reference, so a new Language object triggers a rebuild even if its translations
     * are identical.
     */
    @Unique private Language productivebeesgenesis$indexedLanguage;

    @Unique private long productivebeesgenesis$indexedNamesGeneration;

    @Unique private long productivebeesgenesis$indexedResourceGeneration;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void productivebeesgenesis$rememberLanguage(CallbackInfo ci) {
        productivebeesgenesis$indexedLanguage = Language.getInstance();
        productivebeesgenesis$indexedNamesGeneration = BeeDesignerClient.registeredNamesGeneration();
        productivebeesgenesis$indexedResourceGeneration = BeeDesignerClient.resourceNamesGeneration();
    }

    @Inject(method = { "getElements()Ljava/util/List;", "getAllElementInfos()Ljava/util/Collection;" },
        at = @At("HEAD"))
    private void productivebeesgenesis$refreshLanguageIndex(CallbackInfoReturnable<?> cir) {
        Language language = Language.getInstance();
        long names = BeeDesignerClient.registeredNamesGeneration();
        long resources = BeeDesignerClient.resourceNamesGeneration();
        if (productivebeesgenesis$indexedLanguage != language
                || productivebeesgenesis$indexedNamesGeneration != names
                || productivebeesgenesis$indexedResourceGeneration != resources) {
            // The fields are stored before rebuilding, so a call to either hooked method during
            // the rebuild finds nothing changed.
            productivebeesgenesis$indexedLanguage = language;
            productivebeesgenesis$indexedNamesGeneration = names;
            productivebeesgenesis$indexedResourceGeneration = resources;
            rebuildItemFilter();
        }
    }
}
