package com.jalvinex.productivebeesgenesis.mixin;

import com.jalvinex.productivebeesgenesis.compat.sophisticated.SophisticatedStorageMixinContract;
import com.jalvinex.productivebeesgenesis.resource.JdteResourceMixinContract;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.neoforged.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Config plugin of both mixin configs. A mixin whose target belongs to an optional mod applies only
 * when that mod is installed; the JDTE and Sophisticated Storage bridges apply only when their
 * contracts also accept the installed classes. Every other mixin always applies.
 */
public final class GenesisMixinPlugin implements IMixinConfigPlugin {
    private static final String PACKAGE = "com.jalvinex.productivebeesgenesis.mixin.";
    static final String JDTE_MIXIN = PACKAGE + "jdte.JdteBioFactoryResourceMixin";
    private static final String SOPHISTICATED_MIXINS = PACKAGE + "compat.sophisticated.";

    /** The optional mod whose classes each gated mixin targets. */
    private static final Map<String, String> OPTIONAL_TARGET_MODS = Map.of(
            JDTE_MIXIN, "jdte",
            SOPHISTICATED_MIXINS + "SophisticatedCachedInsertSimulationMixin", "sophisticatedcore",
            SOPHISTICATED_MIXINS + "SophisticatedSimpleInserterSimulationMixin", "sophisticatedcore",
            PACKAGE + "client.JeiBeeSearchNamesMixin", "jei",
            PACKAGE + "client.JeiLanguageIndexMixin", "jei",
            PACKAGE + "client.MyriadGuideHotkeyMixin", "guideme",
            PACKAGE + "accessor.TileEntityExtraFactoryAccessor", "mekanism_extras");

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    /**
     * The mod check comes first, so an absent mod's classes are never read by a contract.
     */
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        String mod = OPTIONAL_TARGET_MODS.get(mixinClassName);
        if (mod != null && LoadingModList.get().getModFileById(mod) == null) {
            return false;
        }
        if (mixinClassName.equals(JDTE_MIXIN)) {
            return JdteResourceMixinContract.supported();
        }
        if (mixinClassName.startsWith(SOPHISTICATED_MIXINS)) {
            return SophisticatedStorageMixinContract.supported();
        }
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
