// Stand-in for the bee mod's cy.jdkdigital.productivebees.client.render.entity.layers.BeeBodyLayer: the bee body layer's
// texture table, only the member this mod reads. The headless host registers no bee models, so the table stays empty.
package cy.jdkdigital.productivebees.client.render.entity.layers;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class BeeBodyLayer {
    /** Model name -> layer name ("primary", "abdomen", …) -> texture. */
    public static Map<String, Map<String, ResourceLocation>> baseTextures = new HashMap<>();

    private BeeBodyLayer() {}
}
