/*
 * Connects resource outputs to blocks holding the soul capability and tests whether a soul pipe
 * network has room. canPull inspects a pipe block entity by class name and reflection, comparing
 * its network's soul amount with its maximum. canReceive probes a neighbour with a one-soul
 * simulated fill. receiver wraps the neighbour's handler for simulate, execute and validate calls.
 * register exposes each host's soul capability on sides that allow soul output.
 */
package com.jalvinex.productivebeesgenesis.resource.souls;

import com.jalvinex.productivebeesgenesis.resource.ResourceContent;
import com.jalvinex.productivebeesgenesis.resource.ResourceNativeOutput;
import com.jalvinex.productivebeesgenesis.resource.ResourceNativeType;
import com.buuz135.industrialforegoingsouls.capabilities.ISoulHandler;
import com.buuz135.industrialforegoingsouls.capabilities.SoulCapabilities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class ResourceSoulIntegration {
    private ResourceSoulIntegration() {}

    public static boolean canPull(ServerLevel level, BlockPos pos) {
        BlockEntity tile = level.getBlockEntity(pos);
        // The class is matched by its exact fully qualified name, so subclasses do not match and
        // the pipe type is never referenced at compile time.
        if (tile == null || !tile.getClass().getName().equals(
                "com.buuz135.industrialforegoingsouls.block.tile.SoulPipeBlockEntity")) return false;
        try {
            // getMethod finds only public methods; getNetwork, getSoulAmount and getMaxSouls are
            // looked up on the runtime classes, and both getters' results are read through
            // Number.longValue.
            Object network = tile.getClass().getMethod("getNetwork").invoke(tile);
            if (network == null) return false;
            long amount = ((Number) network.getClass().getMethod("getSoulAmount").invoke(network)).longValue();
            long capacity = ((Number) network.getClass().getMethod("getMaxSouls").invoke(network)).longValue();
            // With amount 40 and capacity 40 this returns false; with 39 it returns true.
            return amount < capacity;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A missing method, an access failure, a getter that throws, a null result or a result
            // that is not a Number all end here as false instead of propagating.
            return false;
        }
    }

    public static boolean canReceive(ServerLevel level, BlockPos pos, Direction direction) {
        ISoulHandler target = level.getCapability(SoulCapabilities.BLOCK, pos, direction);
        // Only full acceptance of the one simulated soul counts as able to receive.
        return target != null && target.fill(1, ISoulHandler.Action.SIMULATE) == 1;
    }

    public static ResourceNativeOutput.Receiver receiver(ServerLevel level, BlockPos pos, Direction side) {
        var receiver = level.getCapability(SoulCapabilities.BLOCK, pos, side);
        if (receiver == null) return null;
        return new ResourceNativeOutput.Receiver() {
            // Amounts above the int range are clamped, so 3000000000 is simulated as 2147483647.
            @Override public long simulate(long amount) { return receiver.fill((int) Math.min(Integer.MAX_VALUE, amount), ISoulHandler.Action.SIMULATE); }
            // Unlike simulate, amounts above Integer.MAX_VALUE throw ArithmeticException from
            // toIntExact rather than being clamped.
            @Override public long execute(long amount) { return receiver.fill(Math.toIntExact(amount), ISoulHandler.Action.EXECUTE); }
            @Override public void validate() {
                // Identity check as for lightning: a different handler object at this position and
                // side makes the captured one stale.
                if (level.getCapability(SoulCapabilities.BLOCK, pos, side) != receiver)
                    throw new IllegalStateException("Soul receiver changed");
            }
        };
    }

    public static void register(RegisterCapabilitiesEvent event) {
        // Null on sides where soul output is not allowed; otherwise the host's soul capability is
        // cast to the handler type.
        ResourceContent.registerHostCapability(event, SoulCapabilities.BLOCK,
                (host, side) -> host.sided(side).outputAllowed(ResourceNativeType.SOUL)
                        ? (ISoulHandler) host.sided(side).soulCapability() : null);
    }
}
