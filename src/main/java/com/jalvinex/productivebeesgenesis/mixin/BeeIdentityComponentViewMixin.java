/*
 * Rewrites values read from a patched data component map so that old bee-type aliases come back as
 * their current identities. It handles a single bee type, a bee type list, and entity or custom
 * data, each only for its matching component type. The migrated custom data is cached per map
 * instance and rebuilt when the source object or the identity generation changes. Any other value
 * passes through untouched, and nothing is rewritten when there are no migrations.
 */
package com.jalvinex.productivebeesgenesis.mixin;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerIdentity;

import cy.jdkdigital.productivebees.init.ModDataComponents;

import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies identity migration to values returned by
 * {@link net.minecraft.core.component.PatchedDataComponentMap#get(net.minecraft.core.component.DataComponentType)}.
 */
@Mixin(PatchedDataComponentMap.class)
public abstract class BeeIdentityComponentViewMixin {
    /**
     * The CustomData last migrated by this map, compared by reference rather than equality.
     */
    @Unique private CustomData productivebeesgenesis$identitySource;
    @Unique private CustomData productivebeesgenesis$identityView;
    /**
     * Generation the cached view was built for; -1 until the first CustomData migration.
     */
    @Unique private long productivebeesgenesis$identityGeneration = -1L;

    /**
     * 拦截 {@link net.minecraft.core.component.PatchedDataComponentMap#get} 的返回值,
     * 将其中的旧别名迁移为当前蜂种标识。
     * <p>支持三种返回类型: {@link ResourceLocation} (BEE_TYPE 单值),
     * {@link List} (BEE_TYPE_LIST 多值), {@link CustomData} (ENTITY_DATA/CUSTOM_DATA)。</p>
     * <p>缓存机制: CustomData 迁移结果缓存在 {@link #productivebeesgenesis$identitySource}/
     * {@link #productivebeesgenesis$identityView},
     * 通过 identity generation 判断是否失效。</p>
     */
    @SuppressWarnings("unchecked")
    @Inject(method = "get", at = @At("RETURN"), cancellable = true)
    private <T> void productivebeesgenesis$resolveIdentity(
        DataComponentType<? extends T> type,
        CallbackInfoReturnable<T> cir
    ) {
        Object value = cir.getReturnValue();
        // Because && binds tighter than ||, this returns when the value is none of the three
        // handled types, or when there are no migrations at all.
        if (!(value instanceof ResourceLocation)
            && !(value instanceof CustomData)
            && !(value instanceof List<?>)
            || !BeeDesignerIdentity.hasMigrations()) {
            return;
        }
        if (value instanceof ResourceLocation beeType
            && type == ModDataComponents.BEE_TYPE.get()) {
            cir.setReturnValue((T) BeeDesignerIdentity.migrate(beeType));
            return;
        }
        if (value instanceof List<?> beeTypes
            && type == ModDataComponents.BEE_TYPE_LIST.get()) {
            // A new list is built only when some entry is an alias, so lists with no aliases are
            // returned as the same instance.
            if (beeTypes.stream().anyMatch(alias ->
                BeeDesignerIdentity.isAlias((ResourceLocation) alias))) {
                cir.setReturnValue((T) beeTypes.stream()
                    .map(alias -> BeeDesignerIdentity.migrate((ResourceLocation) alias))
                    .toList());
            }
            return;
        }
        // Again by precedence, this returns unless the value is CustomData and the type is
        // ENTITY_DATA or CUSTOM_DATA.
        if (!(value instanceof CustomData data)
            || type != DataComponents.ENTITY_DATA
                && type != DataComponents.CUSTOM_DATA) {
            return;
        }
        long generation = BeeDesignerIdentity.generation();
        // Example: reading the same CustomData twice at the same generation reuses the view, while
        // a different data object or a newer generation recomputes it.
        if (data != this.productivebeesgenesis$identitySource
            || generation != this.productivebeesgenesis$identityGeneration) {
            this.productivebeesgenesis$identitySource = data;
            this.productivebeesgenesis$identityView =
                BeeDesignerIdentity.migrateCustomData(data);
            this.productivebeesgenesis$identityGeneration = generation;
        }
        cir.setReturnValue((T) this.productivebeesgenesis$identityView);
    }
}
