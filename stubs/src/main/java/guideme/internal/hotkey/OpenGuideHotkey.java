// Stand-in for GuideME's guideme.internal.hotkey.OpenGuideHotkey: the hotkey that opens the guide page of the hovered
// item; only the members this mod's mixin touches, and the page the hotkey would open.
package guideme.internal.hotkey;

import guideme.PageAnchor;
import guideme.indices.ItemIndex;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class OpenGuideHotkey {
    /** The item of the stack last looked up (null: none yet, or an empty stack). */
    @Nullable
    private static ResourceLocation previousItemId;
    @Nullable
    private static PageAnchor guidePage;

    private OpenGuideHotkey() {}

    /**
     * The host calls this with the stack under the pointer: a stack of another item than the last one is looked up in
     * the item index of the client's guide pages, and the page found is the one the hotkey would open.
     */
    public static void update(ItemStack stack) {
        ResourceLocation itemId = stack.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (Objects.equals(itemId, previousItemId)) return;
        previousItemId = itemId;
        guidePage = itemId == null ? null : (PageAnchor) new ItemIndex(Minecraft.getInstance().getResourceManager()).get(itemId);
    }

    /** The page the hotkey would open for the stack last hovered, or null when it offers none. */
    @Nullable
    public static PageAnchor guidePage() {
        return guidePage;
    }
}
