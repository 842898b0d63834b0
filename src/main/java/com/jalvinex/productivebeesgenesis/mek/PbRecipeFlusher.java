package com.jalvinex.productivebeesgenesis.mek;

import appeng.api.config.Actionable;
import appeng.api.networking.IManagedGridNode;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.storage.MEStorage;

import com.jalvinex.productivebeesgenesis.logistics.OutputCustody;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2GridNodeManager;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2IntegrationLoader;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Output gates of a centrifuge: whether its output is blocked by custody or unsettled smelting
 * work, and the direct handoff of finished outputs into the AE2 network. Every handoff runs
 * through the machine's output custody, so a failing insert leaves the whole amount suspended
 * there instead of being lost or counted twice.
 */
final class PbRecipeFlusher {
    private PbRecipeFlusher() {
    }

    /** The machine's custody, or null when it has no custody component. */
    static OutputCustody custody(PbRecipeContext context) {
        try {
            return OutputCustody.of(context);
        } catch (IllegalStateException noCustody) {
            return null;
        }
    }

    /** True while custody holds an output in flight or suspended. */
    static boolean outputBlocked(PbRecipeContext context) {
        OutputCustody custody = custody(context);
        return custody != null && custody.blocked();
    }

    /** Also true while the lane's smelting output is locked by unsettled work. */
    static boolean outputBlocked(PbRecipeContext context, int lane) {
        if (outputBlocked(context)) {
            return true;
        }
        PbRecipeProcessor processor = context.productivebeesgenesis$getPbProcessor();
        return processor != null && processor.smeltingWork().outputLocked(lane);
    }

    /** Hands items to the machine's ME network; returns the amount received. */
    static long directItemToAe(PbRecipeContext context, ItemStack template, long amount) {
        if (amount <= 0L || template.isEmpty() || !Ae2IntegrationLoader.isAe2Loaded()) {
            return 0L;
        }
        OutputCustody custody = custody(context);
        if (custody == null) {
            return Me.insertItem(context, template, amount);
        }
        return custody.handoffItem(template, amount, "ae2", () -> Me.insertItem(context, template, amount));
    }

    /** Hands fluid to the machine's ME network; returns the amount received. */
    static long directFluid(PbRecipeContext context, FluidStack template, long amount) {
        if (amount <= 0L || template.isEmpty() || !Ae2IntegrationLoader.isAe2Loaded()) {
            return 0L;
        }
        OutputCustody custody = custody(context);
        if (custody == null) {
            return Me.insertFluid(context, template, amount);
        }
        return custody.handoffFluid(template, amount, "ae2", () -> Me.insertFluid(context, template, amount));
    }

    /** AE2 classes are touched only from here, after isAe2Loaded() returned true. */
    private static final class Me {
        static long insertItem(PbRecipeContext context, ItemStack template, long amount) {
            return insert(context, AEItemKey.of(template), amount);
        }

        static long insertFluid(PbRecipeContext context, FluidStack template, long amount) {
            return insert(context, AEFluidKey.of(template), amount);
        }

        private static long insert(PbRecipeContext context, AEKey key, long amount) {
            MEStorage storage = Ae2GridNodeManager.getCachedMeStorage(context);
            if (storage == null || key == null) {
                return 0L;
            }
            IActionSource source = context.productivebeesgenesis$getAe2GridNode() instanceof IManagedGridNode node
                    && node.getNode() != null
                    ? IActionSource.ofMachine(node::getNode)
                    : IActionSource.empty();
            return storage.insert(key, amount, Actionable.MODULATE, source);
        }
    }
}
