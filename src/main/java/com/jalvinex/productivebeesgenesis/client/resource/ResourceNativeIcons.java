/*
 * Maps resource keys to small drawable icons. Most types get a texture from another mod's assets,
 * EMC gets a rendered item, and anything unmatched or whose asset is missing yields null. Every
 * icon draws at (0, 0), with textures drawn at 16×16.
 */
package com.jalvinex.productivebeesgenesis.client.resource;

import com.jalvinex.productivebeesgenesis.resource.ResourceKey;
import com.jalvinex.productivebeesgenesis.resource.ResourceTypes;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

final class ResourceNativeIcons {
    private ResourceNativeIcons() {}

    @Nullable
    static Icon resolve(ResourceKey key) {
        // Keys are tested in order and the first match returns. A matched key whose texture file
        // is absent returns null without trying later branches.
        if (ResourceTypes.FE.equals(key))
            return texture("mekanism:liquid/energy", 16, 16 * 32);
        if (ResourceTypes.EXPERIENCE.equals(key))
            return texture("experiencelib:gui/experience", 16, 16 * 16);
        if (ResourceTypes.SOURCE.equals(key))
            return texture("ars_nouveau:block/source_still", 16, 16 * 20);
        if (ResourceTypes.SOUL.equals(key))
            return texture("minecraft:particle/sculk_soul_0", 16, 16);
        if (ResourceTypes.AIR.equals(key))
            return texture("pneumaticcraft:particle/air_particle", 32, 32);
        if (ResourceTypes.HIGH_VOLTAGE.equals(key))
            return texture("ae2lt:item/high_voltage_lightning", 16, 16 * 6);
        if (ResourceTypes.EXTREME_HIGH_VOLTAGE.equals(key))
            return texture("ae2lt:item/extreme_high_voltage_lightning", 16, 16 * 6);
        // EMC yields null when the item is not registered, because the item registry returns air
        // for unknown ids.
        if (ResourceTypes.EMC.equals(key)) {
            Item star = BuiltInRegistries.ITEM
                    .get(ResourceLocation.parse("projecte:klein_star_ein"));
            if (star != Items.AIR) {
                ItemStack stack = new ItemStack(star);
                return graphics -> graphics.renderItem(stack, 0, 0);
            }
        }
        return null;
    }

    @Nullable
    private static Icon texture(String path, int frameWidth, int textureHeight) {
        ResourceLocation sprite = ResourceLocation.parse(path);
        ResourceLocation file = sprite.withPath(value -> "textures/" + value + ".png");
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getResourceManager().getResource(file).isEmpty()) return null;
        return graphics -> {
            // The atlas sprite is looked up on every draw.
            TextureAtlasSprite atlasSprite = minecraft
                    .getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(sprite);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            graphics.setColor(1, 1, 1, 1);
            try {
                // The stitched block-atlas sprite is used when it exists. Otherwise the raw file
                // is drawn, taking the top-left frameWidth square of a texture frameWidth wide and
                // textureHeight tall, scaled to 16×16. For air, that is a 32×32 square shrunk to
                // 16.
                if (!atlasSprite.contents().name().equals(MissingTextureAtlasSprite.getLocation()))
                    graphics.blit(0, 0, 0, 16, 16, atlasSprite);
                else graphics.blit(file, 0, 0, 16, 16, 0, 0, frameWidth, frameWidth, frameWidth,
                        textureHeight);
            } finally {
                // Flushing in finally pushes the batched draw before blending is switched off,
                // even if a blit throws.
                graphics.flush();
                RenderSystem.disableBlend();
            }
        };
    }

    /**
     * Implemented by the lambdas that resolve and texture return.
     */
    interface Icon {
        void draw(GuiGraphics graphics);
    }
}
