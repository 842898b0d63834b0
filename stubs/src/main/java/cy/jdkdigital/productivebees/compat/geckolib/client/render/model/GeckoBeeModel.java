// Stand-in for the bee mod's cy.jdkdigital.productivebees.compat.geckolib.client.render.model.GeckoBeeModel: the
// GeckoLib model of its bees; only the members this mod touches, the model and animation resource of a bee type,
// cached per type. The headless host draws no geometry.
package cy.jdkdigital.productivebees.compat.geckolib.client.render.model;

import cy.jdkdigital.productivebees.common.entity.bee.GeckoBee;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class GeckoBeeModel {
    private Map<ResourceLocation, ResourceLocation> modelCache = new HashMap<>();
    private Map<ResourceLocation, ResourceLocation> animationCache = new HashMap<>();

    /**
     * The geo model of the bee's type, cached per type: its bee data's "model", else the one of its "renderer"
     * (productivebees:geo/entity/&lt;renderer&gt;.geo.json, "default" when it has none).
     */
    public ResourceLocation getModelResource(GeckoBee bee) {
        return modelCache.computeIfAbsent(bee.getBeeType(), type -> {
            CompoundTag data = data(bee);
            String renderer = bee.getRenderer().isEmpty() ? "default" : bee.getRenderer();
            return data.contains("model") ? ResourceLocation.parse(data.getString("model"))
                    : ResourceLocation.fromNamespaceAndPath("productivebees", "geo/entity/" + renderer + ".geo.json");
        });
    }

    /** The animation of the bee's type, cached per type: its bee data's "animation", else productivebees:animations/entity/bee.animation.json. */
    public ResourceLocation getAnimationResource(GeckoBee bee) {
        return animationCache.computeIfAbsent(bee.getBeeType(), type -> {
            CompoundTag data = data(bee);
            return data.contains("animation") ? ResourceLocation.parse(data.getString("animation"))
                    : ResourceLocation.fromNamespaceAndPath("productivebees", "animations/entity/bee.animation.json");
        });
    }

    private static CompoundTag data(GeckoBee bee) {
        CompoundTag data = bee.getNBTData();
        return data == null ? new CompoundTag() : data;
    }
}
