/*
 * Registers an operator-only `/pbgoutput <pos>` command tree and runs each subcommand against the
 * block entity at that position. Every subcommand calls execute with an action key. execute checks
 * the player's access, performs at most one recovery, retry or settlement confirmation, and then
 * reports status for the block. That report covers custody requests, centrifuge payment and
 * smelting lanes, AE2 input and energy transfers, apiary production and upgrade recovery, and
 * resource hive status. Actions that change state are logged with the actor and position, and any
 * exception is turned into a failure message with result 0.
 */
package com.jalvinex.productivebeesgenesis.logistics;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.apiary.ApiaryOutputDiagnostics;
import com.jalvinex.productivebeesgenesis.apiary.ApiaryProductionState;
import com.jalvinex.productivebeesgenesis.apiary.ApiaryUpgradeRecovery;
import com.jalvinex.productivebeesgenesis.apiary.TileEntityMekApiary;
import com.jalvinex.productivebeesgenesis.mek.IFactoryPbDelegateAccess;
import com.jalvinex.productivebeesgenesis.mek.PbRecipeProcessor;
import com.jalvinex.productivebeesgenesis.mek.TileEntityMekCentrifuge;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2EnergyTransfer;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2InputTransfer;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2OutputStateHolder;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2PendingItemBuffer;
import com.jalvinex.productivebeesgenesis.mek.ae2.IAe2InputHost;
import com.jalvinex.productivebeesgenesis.resource.ResourceHiveHost;
import com.jalvinex.productivebeesgenesis.resource.ResourceOutputStatus;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.math.BigDecimal;
import java.util.Locale;

import mekanism.api.security.IBlockSecurityUtils;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@EventBusSubscriber(modid = "productivebeesgenesis")
public final class OutputRecoveryCommands {
    private OutputRecoveryCommands() {}

    /**
     * Builds the whole tree in one registration and gates it behind permission level 2. The
     * literal names differ from the action keys passed to execute: for example `retry-data`
     * becomes "retry" and `confirm-production-settled` becomes "settled". A key that execute does
     * not match performs no action but still prints the status report. Page is parsed with a
     * minimum of 1, and accepted and transferred counts with a minimum of 0. The energy amount is
     * taken as a single word so it can hold a decimal that execute parses later.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("pbgoutput").requires(source -> source.hasPermission(2)).then(
            Commands.argument("pos", BlockPosArgument.blockPos())
                .then(Commands.literal("status").executes(context -> execute(context, "status")))
                .then(Commands.literal("retry-data").executes(context -> execute(context, "retry")))
                .then(Commands.literal("upgrade-data").then(
                    Commands.argument("request", UuidArgument.uuid()).then(
                        Commands.argument("page", IntegerArgumentType.integer(1))
                            .executes(context -> execute(context, "upgrade-data")))))
                .then(Commands.literal("confirm-upgrade-settled").then(
                    Commands.argument("request", UuidArgument.uuid())
                        .executes(context -> execute(context, "upgrade-settled"))))
                .then(Commands.literal("resolve-input").then(
                    Commands.argument("request", UuidArgument.uuid()).then(
                        Commands.argument("transferred",
                                LongArgumentType.longArg(0))
                            .executes(context -> execute(context, "resolve-input")))))
                .then(Commands.literal("resolve").then(
                    Commands.argument("request", UuidArgument.uuid()).then(
                        Commands.argument("accepted", LongArgumentType.longArg(0))
                            .executes(context -> execute(context, "resolve")))))
                .then(Commands.literal("confirm-source-settled").then(
                        Commands.argument("request", UuidArgument.uuid())
                            .executes(context -> execute(context, "source-settled"))))
                .then(Commands.literal("resolve-energy").then(
                        Commands.argument("request", UuidArgument.uuid()).then(
                            Commands.argument("transferred", StringArgumentType.word())
                                .executes(context -> execute(context, "resolve-energy")))))
                .then(Commands.literal("confirm-centrifuge-payment").then(
                        Commands.argument("request", UuidArgument.uuid())
                            .executes(context -> execute(context, "centrifuge-payment"))))
                .then(Commands.literal("confirm-smelting-settled").then(
                        Commands.argument("request", UuidArgument.uuid())
                            .executes(context -> execute(context, "smelting-settled"))))
                .then(Commands.literal("confirm-production-settled").then(
                    Commands.argument("request", UuidArgument.uuid())
                        .executes(context -> execute(context, "settled")))))
        );
    }

    /**
     * Finds the recipe processor on a standalone centrifuge or on a block exposing the factory
     * delegate accessor. It returns null for anything else, and callers read null as "not a
     * centrifuge".
     */
    private static PbRecipeProcessor centrifuge(BlockEntity blockEntity) {
        if (blockEntity instanceof TileEntityMekCentrifuge centrifuge)
            return centrifuge.productivebeesgenesis$getPbProcessor();
        if (blockEntity instanceof IFactoryPbDelegateAccess access)
            return access.productivebeesgenesis$getPbProcessor();
        return null;
    }

    /**
     * Shared handler for every subcommand. The chosen action branch runs first, and every branch
     * except upgrade-data then falls through to the common status report below. As a result, each
     * confirmation or resolve also shows the state it produced.
     */
    private static int execute(CommandContext<CommandSourceStack> context, String action) {
        try {
            CommandSourceStack source = context.getSource();
            // getLoadedBlockPos throws a command syntax exception when the position is not loaded.
            // That exception reaches the catch block like any other failure.
            BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
            BlockEntity blockEntity = source.getLevel().getBlockEntity(pos);
            // The custody view is built before the access check because the source-settled,
            // resolve and retry branches and the report loop all use it.
            OutputCustody custody = OutputCustody.of(blockEntity);
            // Only player senders are checked, so the console and other non-player sources skip
            // this test. A player is refused when spectating, when farther than 8 blocks from the
            // block centre (64 is 8 squared), or when Mekanism's block security denies access.
            if (source.getEntity() instanceof ServerPlayer player
                && (player.isSpectator()
                    || player.distanceToSqr(pos.getCenter()) > 64.0D
                    || !IBlockSecurityUtils.INSTANCE.canAccess(player, source.getLevel(), pos, blockEntity))) {
                throw new IllegalStateException("Machine access denied");
            }
            // upgrade-data pages out the apiary's upgrade snapshot and returns early. It therefore
            // prints no status report and writes no log line.
            if ("upgrade-data".equals(action)) {
                if (!(blockEntity instanceof TileEntityMekApiary apiary))
                    throw new IllegalStateException("Not an apiary");
                ApiaryUpgradeRecovery recovery = apiary.upgradeRecovery();
                // The UUID must equal the recovery's current request, so a command copied from an
                // older request is rejected instead of paging a different snapshot.
                if (!UuidArgument.getUuid(context, "request").equals(recovery.request()))
                    throw new IllegalStateException("Stale or invalid upgrade request");
                String snapshot = recovery.snapshot().toString();
                int page = IntegerArgumentType.getInteger(context, "page");
                // The snapshot is sent in pages of 2048 characters
                int pages = Math.max(1, (snapshot.length() + 2047) / 2048);
                // Pages below 1 are already refused by the argument's minimum, so only the upper
                // bound is checked here.
                if (page > pages) throw new IllegalArgumentException("Invalid upgrade page");
                // For page 3 of 5000 characters the offset is 4096, and the substring is cut at
                // the snapshot length, giving the last 904 characters.
                int offset = (page - 1) * 2048;
                source.sendSuccess(() -> Component.translatable(
                    "command.productivebeesgenesis.output.upgrade_data", page, pages,
                    snapshot.substring(offset, Math.min(snapshot.length(), offset + 2048))),
                    false);
                return 1;
            } else if ("upgrade-settled".equals(action)) {
                if (!(blockEntity instanceof TileEntityMekApiary apiary))
                    throw new IllegalStateException("Not an apiary");
                apiary.upgradeRecovery().acknowledgeSettled(
                    UuidArgument.getUuid(context, "request"));
            } else if ("resolve-input".equals(action)) {
                if (!(blockEntity instanceof IAe2InputHost host))
                    throw new IllegalStateException("Not an input host");
                Ae2PendingItemBuffer buffer = host.productivebeesgenesis$getAe2StateHolder()
                    .getPendingItemBuffer();
                buffer.transfer().resolve(UuidArgument.getUuid(context, "request"),
                    LongArgumentType.getLong(context, "transferred"), buffer,
                    source.getLevel().getGameTime());
                // The input buffer state was just changed, so the block entity is marked changed
                // to be saved.
                blockEntity.setChanged();
            } else if ("resolve-energy".equals(action)) {
                if (!(blockEntity instanceof IAe2InputHost host))
                    throw new IllegalStateException("Not an energy host");
                String value = StringArgumentType.getString(context, "transferred");
                // The length limit is checked before parsing. A value that is not a number makes
                // the BigDecimal constructor throw NumberFormatException, which is reported
                // through the catch block.
                if (value.length() > 128)
                    throw new IllegalArgumentException("Energy amount is too long");
                host.productivebeesgenesis$getAe2StateHolder().getEnergyTransfer()
                    .resolve(UuidArgument.getUuid(context, "request"), new BigDecimal(value));
                blockEntity.setChanged();
            } else if ("centrifuge-payment".equals(action)) {
                PbRecipeProcessor processor = centrifuge(blockEntity);
                if (processor == null) throw new IllegalStateException("Not a centrifuge");
                processor.confirmPaymentSettled(UuidArgument.getUuid(context, "request"));
            } else if ("smelting-settled".equals(action)) {
                PbRecipeProcessor processor = centrifuge(blockEntity);
                if (processor == null) throw new IllegalStateException("Not a centrifuge");
                processor.confirmSmeltingSettled(UuidArgument.getUuid(context, "request"));
            } else if ("source-settled".equals(action)) {
                // The same request UUID both selects the custody request and is passed to it for
                // confirmation.
                custody.request(UuidArgument.getUuid(context, "request"))
                    .confirmSourceSettled(UuidArgument.getUuid(context, "request"));
            } else if ("resolve".equals(action)) {
                // The accepted count, zero or more, is handed to the custody request chosen by the
                // same UUID.
                custody.request(UuidArgument.getUuid(context, "request"))
                    .resolve(UuidArgument.getUuid(context, "request"),
                        LongArgumentType.getLong(context, "accepted"));
            } else if ("settled".equals(action)) {
                if (!(blockEntity instanceof TileEntityMekApiary apiary))
                    throw new IllegalStateException("Not an apiary");
                apiary.productionState().acknowledgeSettled(
                    UuidArgument.getUuid(context, "request"));
            } else if ("retry".equals(action)) {
                // Retry applies to every component the block has rather than to just one. It
                // re-decodes custody data, then apiary output data, centrifuge smelting data, and
                // the AE2 input filter and output ledger, each only when present.
                custody.retryDecode(source.registryAccess());
                if (blockEntity instanceof TileEntityMekApiary apiary)
                    apiary.retryOutputData();
                PbRecipeProcessor processor = centrifuge(blockEntity);
                if (processor != null) processor.retrySmeltingData(source.registryAccess());
                if (blockEntity instanceof IAe2InputHost host) {
                    host.productivebeesgenesis$getAe2StateHolder().retryInputFilterData();
                    host.productivebeesgenesis$getAe2StateHolder().getOutputLedger().retryDecode();
                    blockEntity.setChanged();
                }
            }
            // One line is printed per custody request. A source-debit line is added only when a
            // debit is still pending.
            for (OutputCustody summary : custody.requests()) {
                source.sendSuccess(() -> Component.translatable(
                    "command.productivebeesgenesis.output.status", String.valueOf(summary.sequence()),
                    summary.amount(), summary.destination(), summary.failure()), false);
                if (summary.sourceDebitPending() > 0L)
                    source.sendSuccess(() -> Component.translatable(
                        "command.productivebeesgenesis.output.source_debit",
                        summary.sourceDebitPending(), summary.sourceDebitUnknown()), false);
            }
            // The processor is looked up again here because the branch variables above are scoped
            // to their own branches.
            PbRecipeProcessor processor = centrifuge(blockEntity);
            if (processor != null) {
                if (processor.hasInvalidSmeltingData())
                    source.sendSuccess(() -> Component.translatable(
                        "command.productivebeesgenesis.output.invalid_smelting"), false);
                // Lanes are stored from 0 and shown from 1.
                for (PbRecipeProcessor.PaymentStatus status : processor.paymentStatus()) {
                    source.sendSuccess(() -> Component.translatable(
                            "command.productivebeesgenesis.output.centrifuge_payment",
                            status.lane() + 1, status.request().toString(), status.energy()),
                        false);
                }
                for (PbRecipeProcessor.SmeltingStatus status : processor.smeltingStatus()) {
                    // A negative lane marks smelting that is shared rather than tied to one lane,
                    // and it gets its own label.
                    MutableComponent lane = status.lane() < 0
                        ? Component.translatable("command.productivebeesgenesis.output.smelting_shared")
                        : Component.translatable("gui.productivebeesgenesis.centrifuge_lane.lane",
                            status.lane() + 1);
                    source.sendSuccess(() -> Component.translatable(
                            "command.productivebeesgenesis.output.smelting", lane,
                            status.request().toString(), status.phase(), status.energy(),
                            status.failure()), false);
                }
            }
            if (blockEntity instanceof IAe2InputHost host) {
                Ae2OutputStateHolder state = host.productivebeesgenesis$getAe2StateHolder();
                if (state.getOutputLedger().hasInvalidData())
                    source.sendSuccess(() -> Component.translatable(
                        "command.productivebeesgenesis.output.invalid_ledger"), false);
                Ae2EnergyTransfer energy = state.getEnergyTransfer();
                // The energy transfer line is printed only when a transfer is present. A separate
                // legacy request, if set, gets its own line.
                if (energy.isPresent())
                    source.sendSuccess(() -> Component.translatable(
                        "command.productivebeesgenesis.output.energy", String.valueOf(energy.request()),
                        energy.phase(), energy.source(), energy.requestedFe(),
                        energy.retainedJoules(), energy.offeredCredit()), false);
                if (energy.legacyRequest() != null)
                    source.sendSuccess(() -> Component.translatable(
                        "command.productivebeesgenesis.output.energy_legacy",
                        energy.legacyRequest().toString(), energy.legacyRequestedFe()), false);
                Ae2PendingItemBuffer buffer = state.getPendingItemBuffer();
                // This reads the same state holder already held in state, just through the host
                // getter.
                if (host.productivebeesgenesis$getAe2StateHolder().hasDeferredInputFilter())
                    source.sendSuccess(() -> Component.translatable(
                        "command.productivebeesgenesis.output.input_filter"), false);
                // The pending input transfer is reported only while the buffer is blocked.
                if (buffer.isBlocked()) {
                    Ae2InputTransfer transfer = buffer.transfer();
                    source.sendSuccess(() -> Component.translatable(
                            "command.productivebeesgenesis.output.input",
                            String.valueOf(transfer.request()), transfer.destination(),
                            transfer.knownAmount(), transfer.offeredAmount(),
                            String.valueOf(transfer.fingerprint())), false);
                }
            }
            // Apiaries get per-request production phases, the upgrade recovery state when it is
            // blocked, and a diagnostics summary.
            if (blockEntity instanceof TileEntityMekApiary apiary) {
                for (ApiaryProductionState.RequestStatus summary
                    : apiary.productionState().requestStatus()) {
                    source.sendSuccess(() -> Component.translatable(
                        "command.productivebeesgenesis.output.production",
                        String.valueOf(summary.request()), summary.phase(), summary.failure()), false);
                }
                if (apiary.upgradeRecovery().blocked()) {
                    ApiaryUpgradeRecovery recovery = apiary.upgradeRecovery();
                    source.sendSuccess(() -> Component.translatable(
                        "command.productivebeesgenesis.output.upgrade",
                        String.valueOf(recovery.request()), recovery.phase(), recovery.failure()),
                        false);
                }
                // Diagnostics are captured once, and all following apiary lines read from this one
                // capture.
                ApiaryOutputDiagnostics diagnostics = ApiaryOutputDiagnostics.capture(apiary);
                source.sendSuccess(() -> Component.translatable(
                    "command.productivebeesgenesis.output.apiary", diagnostics.pendingCycles(),
                    diagnostics.frozenItemKinds(), diagnostics.frozenFluidAmount(),
                    diagnostics.pendingFluidAmount(), diagnostics.bufferGroups(),
                    diagnostics.bufferLimit(), diagnostics.invalidBuffer(),
                    diagnostics.invalidBees(), diagnostics.invalidFluid(),
                    diagnostics.occupiedOutputSlots(), diagnostics.outputSlots(),
                    diagnostics.tankAmount(), diagnostics.tankCapacity()), false);
                for (ApiaryOutputDiagnostics.Slot slot : diagnostics.slots()) {
                    // Bee slots are shown 1-based, and each slot's state is translated through the
                    // key that state supplies.
                    source.sendSuccess(() -> Component.translatable(
                        "command.productivebeesgenesis.output.bee", slot.index() + 1,
                        String.valueOf(slot.bee()), Component.translatable(slot.state().translationKey()),
                        slot.paidCycles(), String.valueOf(slot.paidBee())), false);
                }
                // The retained-bee header and its per-bee lines are printed only when at least one
                // entry was retained.
                if (!diagnostics.retained().isEmpty()) {
                    source.sendSuccess(() -> Component.translatable(
                        "command.productivebeesgenesis.output.retained",
                        diagnostics.retained().size()), false);
                    for (ApiaryOutputDiagnostics.Retained retained : diagnostics.retained()) {
                        source.sendSuccess(() -> Component.translatable(
                            "command.productivebeesgenesis.output.retained_bee",
                            retained.sourceSlot() + 1, String.valueOf(retained.bee()),
                            retained.cycles()), false);
                    }
                }
            }
            // Resource hive status is reported only for player senders, because the status capture
            // takes the player.
            if (source.getEntity() instanceof ServerPlayer player
                && ResourceHiveHost.existing(blockEntity) != null) {
                ResourceHiveHost host = ResourceHiveHost.existing(blockEntity);
                ResourceOutputStatus status = ResourceOutputStatus.capture(blockEntity, player, -1);
                source.sendSuccess(() -> Component.translatable(
                    "command.productivebeesgenesis.output.resources",
                    Component.translatable("resource.productivebeesgenesis.status."
                        + status.state().name().toLowerCase(Locale.ROOT)), host.status(),
                    host.meStatus(), String.valueOf(host.reference())), false);
            }
            // Only actions that change or retry state are logged, so plain status queries leave no
            // log line.
            if (!"status".equals(action))
                ProductiveBeesGenesis.LOGGER.warn(
                    "Output recovery actor={} pos={} action={}", source.getTextName(), pos, action);
            return 1;
        } catch (Exception e) {
            context.getSource().sendFailure(
                Component.translatable("command.productivebeesgenesis.output.failed", e.getMessage()));
            return 0;
        }
    }
}
