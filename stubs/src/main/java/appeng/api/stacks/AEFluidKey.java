// Stand-in for AE2's appeng.api.stacks.AEFluidKey: a fluid together with its data components as an ME key (amounts in millibuckets), only the members this mod calls.
package appeng.api.stacks;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import org.jetbrains.annotations.Nullable;

public final class AEFluidKey extends AEKey {
    private static final int AMOUNT_BUCKET = 1000;

    /** A stack of one bucket that holds the fluid and its components; never handed out without a copy. */
    private final FluidStack stack;
    private final int hashCode;

    private AEFluidKey(FluidStack stack) {
        this.stack = stack;
        this.hashCode = FluidStack.hashFluidAndComponents(stack);
    }

    /** The key of a fluid without components, or null for an empty fluid. */
    @Nullable
    public static AEFluidKey of(Fluid fluid) {
        return of(new FluidStack(fluid, AMOUNT_BUCKET));
    }

    /** The key of a stack's fluid and components, or null for an empty stack. */
    @Nullable
    public static AEFluidKey of(FluidStack stack) {
        return stack == null || stack.isEmpty() ? null : new AEFluidKey(stack.copyWithAmount(AMOUNT_BUCKET));
    }

    @Override
    public AEKeyType getType() {
        return AEKeyType.fluids();
    }

    @Override
    public ResourceLocation getId() {
        return BuiltInRegistries.FLUID.getKey(stack.getFluid());
    }

    @Override
    public Object getPrimaryKey() {
        return stack.getFluid();
    }

    /** The fluid's saved form (id and components) without its amount. */
    @Override
    public CompoundTag toTag(HolderLookup.Provider registries) {
        CompoundTag tag = (CompoundTag) stack.save(registries);
        tag.remove("amount");
        return tag;
    }

    @Override
    public Component getDisplayName() {
        return stack.getHoverName();
    }

    @Override
    public boolean equals(Object other) {
        return other == this || other instanceof AEFluidKey key && hashCode == key.hashCode
                && FluidStack.isSameFluidSameComponents(stack, key.stack);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    static final class Type extends AEKeyType {
        Type() {
            super(ResourceLocation.fromNamespaceAndPath("ae2", "f"), AEFluidKey.class, Component.translatable("gui.ae2.Fluids"));
        }

        @Override
        public int getAmountPerOperation() {
            return 125;
        }

        @Override
        public int getAmountPerByte() {
            return 8 * AMOUNT_BUCKET;
        }

        @Override
        @Nullable
        public AEKey loadKeyFromTag(HolderLookup.Provider registries, CompoundTag tag) {
            CompoundTag measured = tag.copy();
            measured.putInt("amount", AMOUNT_BUCKET);
            return FluidStack.parse(registries, measured).map(AEFluidKey::of).orElse(null);
        }
    }
}
