/*
 * Makes I18n's static setLanguage callable to install a Language. The Mixin invoker replaces the
 * body, so the AssertionError is never thrown.
 */
package com.jalvinex.productivebeesgenesis.mixin.client;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(I18n.class)
public interface DesignerLanguageAccess {
    @Invoker("setLanguage")
    static void productivebeesgenesis$setLanguage(Language language) {
        throw new AssertionError();
    }
}
