// Stand-in for Useless Mod's com.sorrowmist.useless.content.blockentities.AdvancedAlloyFurnaceBlockEntity: the advanced alloy furnace; here only its
// record of outputs it has paid for (inputs and energy used) but could not deliver, saved with the block entity.
package com.sorrowmist.useless.content.blockentities;

import com.sorrowmist.useless.content.machines.advanced_alloy_furnace.io.FurnacePaidOutputs;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class AdvancedAlloyFurnaceBlockEntity extends BlockEntity {
    private final Map<Integer, PaidOutput> paidOutputs = new TreeMap<>();

    public AdvancedAlloyFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** A paid output the furnace holds: the request that paid for it and the amount it should have delivered. */
    public record PaidOutput(UUID request, long expected) {
    }

    /** The furnace's side: it paid for an output but could not deliver it, so it holds the record until an operator settles it. */
    public void recordPaidOutput(int output, UUID request, long expected) {
        paidOutputs.put(output, new PaidOutput(request, expected));
        setChanged();
    }

    /** Text describing the paid but undelivered output held for the output index, or null when none is held. */
    @Nullable
    public String paidOutputStatus(int output) {
        PaidOutput paid = paidOutputs.get(output);
        return paid == null ? null : "request " + paid.request() + ", expected " + paid.expected();
    }

    /** Settles the held output when request and expected match its record; false when there is none or it does not match. */
    public boolean resolvePaidOutput(int output, UUID request, long delivered, long expected) {
        PaidOutput paid = paidOutputs.get(output);
        if (paid == null || !paid.request().equals(request) || paid.expected() != expected || delivered < 0L || delivered > expected) {
            return false;
        }
        FurnacePaidOutputs.resolve(expected, delivered);
        paidOutputs.remove(output);
        setChanged();
        return true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag list = new ListTag();
        paidOutputs.forEach((output, paid) -> {
            CompoundTag entry = new CompoundTag();
            entry.putInt("output", output);
            entry.putUUID("request", paid.request());
            entry.putLong("expected", paid.expected());
            list.add(entry);
        });
        tag.put("paid_outputs", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        paidOutputs.clear();
        ListTag list = tag.getList("paid_outputs", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            paidOutputs.put(entry.getInt("output"), new PaidOutput(entry.getUUID("request"), entry.getLong("expected")));
        }
    }
}
