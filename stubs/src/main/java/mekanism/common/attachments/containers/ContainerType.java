// Stand-in for Mekanism's mekanism.common.attachments.containers.ContainerType: the kinds of containers (slots, tanks) a machine item carries as data components, only the members this mod calls.
package mekanism.common.attachments.containers;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import mekanism.api.fluid.IExtendedFluidTank;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.attachments.containers.fluid.AttachedFluids;
import mekanism.common.attachments.containers.fluid.ComponentBackedFluidHandler;
import mekanism.common.attachments.containers.item.AttachedItems;
import mekanism.common.attachments.containers.item.ComponentBackedItemHandler;
import mekanism.common.block.interfaces.IHasTileEntity;
import mekanism.common.registries.MekanismDataComponents;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * How many containers a machine item has, and their limits, come from a template machine built
 * once per item (the block's own block entity, placed nowhere); items of other blocks have none.
 */
public final class ContainerType<CONTAINER, ATTACHED, HANDLER> {

    private static final Map<Item, Optional<TileEntityMekanism>> TEMPLATES = new ConcurrentHashMap<>();

    public static final ContainerType<IInventorySlot, AttachedItems, ComponentBackedItemHandler> ITEM = new ContainerType<>(
            () -> MekanismDataComponents.ATTACHED_ITEMS, AttachedItems.EMPTY,
            tile -> tile.getInventorySlots(null).size(),
            count -> new AttachedItems(Collections.nCopies(count, ItemStack.EMPTY)),
            (stack, template) -> new ComponentBackedItemHandler(stack, template == null ? List.of() : template.getInventorySlots(null)));

    public static final ContainerType<IExtendedFluidTank, AttachedFluids, ComponentBackedFluidHandler> FLUID = new ContainerType<>(
            () -> MekanismDataComponents.ATTACHED_FLUIDS, AttachedFluids.EMPTY,
            tile -> tile.getFluidTanks(null).size(),
            count -> new AttachedFluids(Collections.nCopies(count, FluidStack.EMPTY)),
            (stack, template) -> new ComponentBackedFluidHandler(stack, template == null ? List.of() : template.getFluidTanks(null)));

    private final Supplier<DataComponentType<ATTACHED>> componentType;
    private final ATTACHED empty;
    private final Function<TileEntityMekanism, Integer> countOf;
    private final Function<Integer, ATTACHED> emptyOfSize;
    private final BiFunction<ItemStack, @Nullable TileEntityMekanism, HANDLER> handlerFactory;

    private ContainerType(Supplier<DataComponentType<ATTACHED>> componentType, ATTACHED empty, Function<TileEntityMekanism, Integer> countOf,
            Function<Integer, ATTACHED> emptyOfSize, BiFunction<ItemStack, @Nullable TileEntityMekanism, HANDLER> handlerFactory) {
        this.componentType = componentType;
        this.empty = empty;
        this.countOf = countOf;
        this.emptyOfSize = emptyOfSize;
        this.handlerFactory = handlerFactory;
    }

    public DataComponentType<ATTACHED> getComponentType() {
        return componentType.get();
    }

    /** What the stack carries, or an empty attachment. */
    public ATTACHED getOrEmpty(ItemStack stack) {
        return stack.getOrDefault(getComponentType(), empty);
    }

    /** Empty containers, as many as the stack's machine has. */
    public ATTACHED createNewAttachment(ItemStack stack) {
        TileEntityMekanism template = template(stack);
        return emptyOfSize.apply(template == null ? 0 : countOf.apply(template));
    }

    /** A handler reading and writing the containers stored on the stack. */
    public HANDLER createHandler(ItemStack stack) {
        return handlerFactory.apply(stack, template(stack));
    }

    @Nullable
    private static TileEntityMekanism template(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem blockItem)) {
            return null;
        }
        return TEMPLATES.computeIfAbsent(stack.getItem(), item -> {
            if (blockItem.getBlock() instanceof IHasTileEntity<?> hasTile) {
                BlockEntity made = hasTile.createDummyBlockEntity(BlockPos.ZERO, blockItem.getBlock().defaultBlockState());
                if (made instanceof TileEntityMekanism tile) {
                    return Optional.of(tile);
                }
            }
            return Optional.empty();
        }).orElse(null);
    }
}
