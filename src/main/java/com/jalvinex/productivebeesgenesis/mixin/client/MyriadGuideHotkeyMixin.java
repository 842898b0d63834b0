/*
 * Adjusts the GuideME open-guide hotkey so that item identity includes components and the Myriad
 * page is offered only for accepted stacks. The HEAD injection on update records the hovered stack
 * before the wrapped index lookup later in the same call reads it, so the filter depends on that
 * order.
 */
package com.jalvinex.productivebeesgenesis.mixin.client;

import com.jalvinex.productivebeesgenesis.client.resource.MyriadGuideLink;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tracks the hovered stack including its components, resetting the hotkey's remembered item
 * whenever they change, and hides the {@code productivebeesgenesis:myriad.md} anchor for
 * stacks that {@link MyriadGuideLink} does not accept.
 */
@Mixin(targets = "guideme.internal.hotkey.OpenGuideHotkey", remap = false)
public abstract class MyriadGuideHotkeyMixin
{
    @Shadow private static ResourceLocation previousItemId;

    @Unique private static ItemStack pbg$hovered = ItemStack.EMPTY;

    @Unique private static final ResourceLocation pbg$myriadPage =
            ResourceLocation.fromNamespaceAndPath("productivebeesgenesis", "myriad.md");

    @Inject(method = "update", at = @At("HEAD"))
    private static void pbg$trackComponents(ItemStack stack, CallbackInfo callback)
    {
        if (!ItemStack.isSameItemSameComponents(pbg$hovered, stack))
        {
            // isSameItemSameComponents ignores count, and the stored copy has count 1, so a change
            // in stack size alone does not reset the hotkey.
            pbg$hovered = stack.copyWithCount(1);
            previousItemId = null;
        }
    }

    @WrapOperation(
            method = "update",
            at = @At(value = "INVOKE",
                    target = "Lguideme/indices/ItemIndex;get(Ljava/lang/Object;)Ljava/lang/Object;"))
    private static Object pbg$filterMyriad(@Coerce Object index, Object stack,
                                           Operation<Object> operation)
    {
        Object anchor = operation.call(index, stack);
        // Checks the recorded hovered stack rather than the lookup argument. Null anchors and
        // anchors for accepted stacks pass through unchanged.
        if (anchor == null || MyriadGuideLink.matches(pbg$hovered)) return anchor;
        // Anything other than a GuideME PageAnchor is returned as is. The class is compared by
        // name, so no compile-time reference to it is needed.
        if (!anchor.getClass().getName().equals("guideme.PageAnchor")) return anchor;

        try
        {
            Object page = anchor.getClass().getMethod("pageId").invoke(anchor);
            // Only the Myriad page is hidden; anchors to any other page still open.
            return pbg$myriadPage.equals(page) ? null : anchor;
        }
        catch (ReflectiveOperationException exception)
        {
            // A reflection failure is rethrown, so the page is never silently shown when its
            // identity cannot be read.
            throw new IllegalStateException("Cannot read GuideME page identity", exception);
        }
    }
}
