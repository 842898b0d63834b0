// Stand-in for Mekanism's mekanism.api.chemical.Chemical: a registered chemical type, only the members this mod calls.
package mekanism.api.chemical;

import mekanism.api.MekanismAPI;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * A chemical type with a tint and an empty flag; its id, holder and translation key come from the
 * chemical registry.
 */
public class Chemical {

    private final int tint;
    private final boolean empty;
    private String translationKey;

    public Chemical(int tint) {
        this(tint, false);
    }

    protected Chemical(int tint, boolean empty) {
        this.tint = tint;
        this.empty = empty;
    }

    /** The empty chemical, registered as {@code mekanism:empty}. */
    public static Chemical createEmpty() {
        return new Chemical(0xFFFFFF, true);
    }

    public boolean isEmptyType() {
        return empty;
    }

    public int getTint() {
        return tint;
    }

    /** The texture drawn for the chemical (tinted); Mekanism's plain liquid texture. */
    public ResourceLocation getIcon() {
        // Same texture for every chemical, unlike Mekanism, where each has its own.
        return ResourceLocation.fromNamespaceAndPath(MekanismAPI.MEKANISM_MODID, "liquid/liquid");
    }

    /** Null until the chemical is registered. */
    public ResourceLocation getRegistryName() {
        return MekanismAPI.CHEMICAL_REGISTRY.getKey(this);
    }

    public String getTranslationKey() {
        if (translationKey == null) {
            ResourceLocation id = getRegistryName();
            translationKey = id == null ? "chemical.unregistered"
                    : "chemical." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return translationKey;
    }

    public Component getTextComponent() {
        return Component.translatable(getTranslationKey());
    }

    public Holder<Chemical> getAsHolder() {
        return MekanismAPI.CHEMICAL_REGISTRY.wrapAsHolder(this);
    }

    public boolean is(TagKey<Chemical> tag) {
        return getAsHolder().is(tag);
    }

    @Override
    public String toString() {
        ResourceLocation id = getRegistryName();
        return "Chemical[" + (id == null ? "unregistered" : id) + "]";
    }
}
