package com.jalvinex.productivebeesgenesis.mixin;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerIdentity;
import com.mojang.serialization.Codec;

import net.minecraft.world.item.component.CustomData;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Migrates persisted bee identities while Codec.xmap owns NBT decoding and encoding.
 *
 * <p>{@link net.minecraft.world.item.component.CustomData} 在 {@code <clinit>} 阶段构建 CODEC 和
 * CODEC_WITH_ID。通过 TAIL 注入，在这两个 Codec 构建完成后立即用 xmap 包装，
 * 在 NBT 解码后/编码前执行蜂种标识迁移。</p>
 */
@Mixin(CustomData.class)
public abstract class BeeIdentityCustomDataMixin {
    @Shadow @Final @Mutable public static Codec<CustomData> CODEC;
    @Shadow @Final @Mutable public static Codec<CustomData> CODEC_WITH_ID;

    /**
     * 在 {@link CustomData} 静态初始化尾部，对 CODEC 和 CODEC_WITH_ID 各套一层
     * {@link com.mojang.serialization.Codec#xmap}，注入迁移逻辑。
     */
    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void productivebeesgenesis$migratePersistentBeeData(CallbackInfo ci) {
        // Injected at TAIL, so both codecs already exist when they are wrapped. The same migration
        // runs after decoding and before encoding, so both loaded and saved data carry the current
        // identities.
        CODEC = CODEC.xmap(BeeDesignerIdentity::migrateCustomData, BeeDesignerIdentity::migrateCustomData);
        CODEC_WITH_ID = CODEC_WITH_ID.xmap(
            BeeDesignerIdentity::migrateCustomData,
            BeeDesignerIdentity::migrateCustomData
        );
    }
}
