// Stand-in for GuideME's guideme.PageAnchor: the guide page a link opens, named by its page id (e.g.
// productivebeesgenesis:myriad.md); only the member this mod reads.
package guideme;

import net.minecraft.resources.ResourceLocation;

public record PageAnchor(ResourceLocation pageId) {
}
