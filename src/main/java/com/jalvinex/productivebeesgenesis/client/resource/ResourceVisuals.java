/*
 * Works out how each resource key looks on the client: its name, an availability flag and an icon.
 * The result is cached per key and drawn into GUIs. Each lookup first checks the current
 * connection and recipe version, and clears the cache when either has changed; every client
 * resource reload clears it too. When AE2 is loaded and a key resolves to an AE2 key, AE2 supplies
 * the name and the drawing. Otherwise drawing falls back to a tinted Mekanism chemical sprite,
 * then a native icon, then a barrier item. Amount formatting and unit text are provided for
 * tooltips and labels.
 */
package com.jalvinex.productivebeesgenesis.client.resource;

import appeng.api.stacks.AEKey;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2ResourceKeyBridge;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2ResourceVisuals;
import com.jalvinex.productivebeesgenesis.resource.ResourceKey;
import com.jalvinex.productivebeesgenesis.resource.ResourceTypes;

import java.math.BigInteger;
import java.util.LinkedHashMap;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

/** 资源显示：缓存名称、可用性和图标；AE2 资源使用 AE2 对应的名称和图标。 */
@EventBusSubscriber(modid = "productivebeesgenesis", value = Dist.CLIENT)
@SuppressWarnings("null")
public final class ResourceVisuals {
    private static final int CACHE_LIMIT = 256;
    private static final LinkedHashMap<ResourceKey, Visual> CACHE =
            new LinkedHashMap<>(16, .75F, true);
    /**
     * Held as a plain Object and compared by identity only, to notice that the client has switched
     * to another connection.
     */
    private static Object connection;
    /**
     * -1 means no recipe version has been recorded yet.
     */
    private static long revision = -1;

    private ResourceVisuals() {}

    public static void clear() {
        CACHE.clear();
        connection = null;
        revision = -1;
    }

    @SubscribeEvent
    public static void registerReload(RegisterClientReloadListenersEvent event) {
        // Names and icons may depend on loaded resources and language, so every reload drops all
        // cached visuals.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> clear());
    }

    private static Visual visual(ResourceKey key) {
        var minecraft = Minecraft.getInstance();
        long currentRevision = ProductiveBeesGenesis.RECIPE_VERSION.get();
        // The cache is cleared before the new connection and revision are stored, so entries built
        // for an old session or recipe set are never reused.
        if (connection != minecraft.getConnection() || revision != currentRevision) clear();
        connection = minecraft.getConnection();
        revision = currentRevision;

        Visual cached = CACHE.get(key);
        if (cached != null) return cached;

        AEKey aeKey = null;
        Component name = fallbackName(key);
        boolean available =
                ResourceTypes.aeKeyType(key) == null
                        && ResourceTypes.available(key);
        try {
            // Resolving needs the level's registry access, so with no level loaded, AE keys keep
            // their fallback name and stay unavailable.
            if (minecraft.level != null && ModList.get().isLoaded("ae2")) {
                aeKey =
                        Ae2ResourceKeyBridge.resolve(
                                minecraft.level.registryAccess(), key);
                if (aeKey != null) {
                    name = Ae2ResourceVisuals.name(aeKey);
                    available = true;
                }
            }
        } catch (RuntimeException | LinkageError e) {
            ProductiveBeesGenesis.LOGGER.warn("资源显示无法解析：{}", id(key), e);
            aeKey = null;
        }
        Visual visual =
                new Visual(
                        name,
                        aeKey,
                        available,
                        ResourceNativeIcons.resolve(key));
        if (CACHE.size() >= CACHE_LIMIT)
            CACHE.remove(CACHE.keySet().iterator().next());
        CACHE.put(key, visual);
        return visual;
    }

    /**
     * Checks, in order, for a chemical id, then the "id" string in an AE-typed key's payload, and
     * finally the key's kind.
     */
    public static ResourceLocation id(ResourceKey key) {
        ResourceLocation chemical = ResourceTypes.chemicalId(key);
        if (chemical != null) return chemical;
        if (ResourceTypes.aeKeyType(key) != null)
            return ResourceLocation.parse(key.payload().getString("id"));
        return key.kind();
    }

    private static Component fallbackName(ResourceKey key) {
        ResourceLocation chemical = ResourceTypes.chemicalId(key);
        if (chemical != null) {
            return MekanismAPI.CHEMICAL_REGISTRY.containsKey(chemical)
                    ? MekanismAPI.CHEMICAL_REGISTRY.get(chemical).getTextComponent()
                    : Component.literal(chemical.toString());
        }
        // Declared non-AE keys use a translation key; the lightning tier, when present, replaces
        // the kind path in that key.
        if (ResourceTypes.aeKeyType(key) == null && ResourceTypes.declared(key)) {
            var lightning = ResourceTypes.lightningTier(key);
            String path = lightning == null ? key.kind().getPath() : lightning;
            return Component.translatable("resource.productivebeesgenesis." + path);
        }
        return Component.literal(id(key).toString());
    }

    public static Component name(ResourceKey key) {
        // Returns a copy, so a caller that styles the name cannot alter the cached component.
        return visual(key).name().copy();
    }

    public static boolean available(ResourceKey key) {
        return visual(key).available();
    }

    /**
     * Divides by the largest power of 1000 that leaves a whole part under 1000, and keeps one
     * truncated decimal while the whole part is below 100. For example, 1234567 becomes scale
     * 1000000, whole 1, decimal 2, giving "1.2M", and 150000 gives "150K".
     */
    public static String compactAmount(long amount) {
        if (amount < 1000) return Long.toString(amount);
        String[] units = {"K", "M", "G", "T", "P", "E"};
        long scale = 1000;
        int unit = 0;
        // The loop stops at "E" with a scale of 10^18, so the largest long gives a whole part of
        // 9.
        while (unit < units.length - 1 && amount / scale >= 1000) {
            scale *= 1000;
            unit++;
        }
        long whole = amount / scale;
        long decimal = (amount % scale) / (scale / 10);
        return whole + (whole < 100 && decimal > 0 ? "." + decimal : "") + units[unit];
    }

    public static String compactAmount(BigInteger amount) {
        // Below 63 bits the value fits in a long, so longValueExact cannot throw. Larger values
        // keep three truncated digits, so 12345678901234567890 gives "1.23e19".
        if (amount.bitLength() < Long.SIZE - 1) return compactAmount(amount.longValueExact());
        String text = amount.toString();
        return text.charAt(0) + "." + text.substring(1, 3) + "e" + (text.length() - 1);
    }

    /**
     * Gives the exact product as a decimal string, with no compacting.
     */
    public static String amount(BigInteger amount, int recipeCount) {
        return amount.multiply(BigInteger.valueOf(recipeCount)).toString();
    }

    /** EMC 资源使用专用格式显示。 */
    public static String compactAmount(ResourceKey key, BigInteger amount) {
        return ResourceTypes.EMC.equals(key) ? ResourceEmcFormat.format(amount) : compactAmount(amount);
    }

    public static String amount(ResourceKey key, BigInteger amount, int recipeCount) {
        var value = amount.multiply(BigInteger.valueOf(recipeCount));
        return ResourceTypes.EMC.equals(key) ? ResourceEmcFormat.format(value) : value.toString();
    }
    /**
     * Both factors are widened to BigInteger before multiplying, so a long times an int cannot
     * overflow.
     */
    public static String amount(long entryAmount, int recipeCount) {
        return BigInteger.valueOf(entryAmount)
                .multiply(BigInteger.valueOf(recipeCount))
                .toString();
    }

    public static Component quantity(ResourceKey key, long entryAmount, int recipeCount) {
        return quantity(key, BigInteger.valueOf(entryAmount), recipeCount);
    }

    /** 拼出准确数量；单位随资源变化。 */
    public static Component quantity(
            ResourceKey key, BigInteger amount, int recipeCount) {
        // The exact, uncompacted total, then a space, then the unit component.
        return Component.literal(amount(key, amount, recipeCount) + " ").append(unit(key));
    }

    public static Component unit(ResourceKey key) {
        // Each chemical uses mB, and the FE, experience and EMC keys use their own unit; every
        // other key falls back to a translatable raw-units label.
        String unit =
                ResourceTypes.chemicalId(key) != null ? "mB"
                        : ResourceTypes.FE.equals(key) ? "FE"
                        : ResourceTypes.EXPERIENCE.equals(key) ? "XP"
                        : ResourceTypes.EMC.equals(key) ? "EMC" : "";
        return unit.isEmpty()
                ? Component.translatable(
                        "resource.productivebeesgenesis.raw_units")
                : Component.literal(unit);
    }

    public static void draw(GuiGraphics graphics, ResourceKey key) {
        Visual visual = visual(key);
        if (visual.aeKey() != null) {
            try {
                Ae2ResourceVisuals.draw(graphics, visual.aeKey());
                return;
            } catch (RuntimeException | LinkageError e) {
                // The cached entry is replaced with one that has no AE key, so later draws skip
                // AE2 until the cache is cleared. This draw then falls through to the icons below.
                CACHE.put(
                        key,
                        new Visual(
                                visual.name(),
                                null,
                                visual.available(),
                                visual.nativeIcon()));
                ProductiveBeesGenesis.LOGGER.warn("资源图标不可用：{}", id(key), e);
            }
        }
        ResourceLocation chemical = ResourceTypes.chemicalId(key);
        if (chemical != null && MekanismAPI.CHEMICAL_REGISTRY.containsKey(chemical)) {
            Chemical value = MekanismAPI.CHEMICAL_REGISTRY.get(chemical);
            TextureAtlasSprite sprite =
                    Minecraft.getInstance()
                            .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                            .apply(value.getIcon());
            // The tint is packed RGB: each 8-bit channel is scaled into 0 to 1, and alpha is fixed
            // at 1. For example, 0xFF8000 gives 1.0, about 0.502 and 0.0.
            int tint = value.getTint();
            graphics.setColor(
                    ((tint >> 16) & 0xFF) / 255F,
                    ((tint >> 8) & 0xFF) / 255F,
                    (tint & 0xFF) / 255F,
                    1);
            // The sprite is drawn 16 pixels square at the local origin.
            graphics.blit(0, 0, 0, 16, 16, sprite);
            // The colour is reset so the tint does not carry over to later draws.
            graphics.setColor(1, 1, 1, 1);
        } else if (visual.nativeIcon() != null) visual.nativeIcon().draw(graphics);
        else graphics.renderItem(new ItemStack(Items.BARRIER), 0, 0);
    }

    /**
     * The AE key is held as an Object.
     */
    private record Visual(
            Component name,
            Object aeKey,
            boolean available,
            ResourceNativeIcons.Icon nativeIcon) {}
}
