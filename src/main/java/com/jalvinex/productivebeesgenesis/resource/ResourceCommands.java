/*
 * Registers the pbgresources player command tree and routes each subcommand to a helper that
 * reads, binds, detaches, claims or resolves resource accounts through ResourceRuntime,
 * ResourceCommandAccess and ResourceHiveHost. Every executing branch except the bare root goes
 * through run, which turns IllegalArgumentException, IllegalStateException and SecurityException
 * into a translated failure and a zero result. Actions that change state write an audit log line
 * before replying. All player-facing text is a translation key built from PREFIX plus a suffix,
 * with arguments passed through reply.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.api.resource.ResourceHostApi;
import com.jalvinex.productivebeesgenesis.apiary.TileEntityMekApiary;
import com.jalvinex.productivebeesgenesis.mek.PbRecipeContext;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.math.BigInteger;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Commands that inspect, bind and resolve exact resource accounts. */
@EventBusSubscriber(modid = "productivebeesgenesis")
public final class ResourceCommands {
    /**
     * Every success and failure message key is this prefix followed by a suffix such as "list",
     * "bound" or "rejected".
     */
    private static final String PREFIX = "command.productivebeesgenesis.resource.";
    /**
     * Accounts per page for list; request splits its text into 2048-character pages instead.
     */
    private static final int PAGE_SIZE = 10;

    private ResourceCommands() {}

    /**
     * Runs when the server's command dispatcher is being built; the whole tree is assembled first
     * and registered by the single dispatcher call at the end.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The root is usable only when the source entity is a ServerPlayer, so console and
        // command-block sources cannot use any branch. With no subcommand it replies with the help
        // text. Only bind, resolve-production, resolve-transfer and retry-save add a permission
        // level 2 requirement on top of that.
        var root = Commands.literal("pbgresources")
                .requires(source -> source.getEntity() instanceof ServerPlayer)
                .executes(context -> reply(context.getSource(), "help"))
                .then(Commands.literal("list")
                        .executes(context -> run(context, () -> list(context, 1)))
                        .then(Commands.argument("page", IntegerArgumentType.integer(1, 52))
                                .executes(context -> run(context, () -> list(context, IntegerArgumentType.getInteger(context, "page"))))))
                .then(Commands.literal("retire-empty")
                        .then(Commands.argument("source", UuidArgument.uuid())
                                .then(Commands.argument("generation", LongArgumentType.longArg(1))
                                        .executes(context -> run(context, () -> {
                                            // The reference pairs the looked-up account with the
                                            // typed generation. A false result from retireEmpty
                                            // becomes IllegalStateException, which run logs and
                                            // reports as "rejected".
                                            var reference = reference(context, account(context));
                                            if (!ResourceRuntime.accounts(context.getSource().getServer()).accounts().retireEmpty(reference))
                                                throw new IllegalStateException("Account still has a binding, assets, work or unresolved data");
                                            // Audited only after the retire succeeded, so a
                                            // rejected attempt leaves no audit entry.
                                            audit(context, "retire-empty", reference.sourceId().toString());
                                            return reply(context.getSource(), "retired");
                                        })))))
                .then(Commands.literal("status")
                        .then(Commands.argument("source", UuidArgument.uuid())
                                .executes(context -> run(context, () -> status(context)))))
                .then(Commands.literal("request")
                        .then(Commands.argument("source", UuidArgument.uuid())
                                .then(Commands.argument("generation", LongArgumentType.longArg(1))
                                        .then(Commands.argument("sequence", LongArgumentType.longArg(1))
                                                .executes(context -> run(context, () -> request(context, 1)))
                                                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                                        .executes(context -> run(context, () -> request(context, IntegerArgumentType.getInteger(context, "page")))))))))
                .then(Commands.literal("bind").requires(source -> source.hasPermission(2))
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(context -> run(context, () -> bind(context)))))
                .then(Commands.literal("detach")
                        .then(Commands.argument("source", UuidArgument.uuid())
                                .then(Commands.argument("generation", LongArgumentType.longArg(1))
                                        .executes(context -> run(context, () -> detach(context))))))
                .then(Commands.literal("claim")
                        .then(Commands.argument("source", UuidArgument.uuid())
                                .then(Commands.argument("generation", LongArgumentType.longArg(1))
                                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                                .executes(context -> run(context, () -> claim(context)))))))
                .then(Commands.literal("resolve-production").requires(source -> source.hasPermission(2))
                        .then(Commands.argument("source", UuidArgument.uuid())
                                .then(Commands.argument("generation", LongArgumentType.longArg(1))
                                        .then(Commands.argument("sequence", LongArgumentType.longArg(1))
                                                .then(Commands.literal("confirm-completed")
                                                        .executes(context -> run(context, () -> resolveProduction(context, true))))
                                                .then(Commands.literal("confirm-no-output")
                                                        .executes(context -> run(context, () -> resolveProduction(context, false))))))))
                .then(Commands.literal("resolve-transfer").requires(source -> source.hasPermission(2))
                        .then(Commands.argument("source", UuidArgument.uuid())
                        .then(Commands.argument("generation", LongArgumentType.longArg(1))
                                        .then(Commands.argument("sequence", LongArgumentType.longArg(1))
                                        .then(Commands.argument("accepted", StringArgumentType.word())
                                                .executes(context -> run(context, () -> resolveTransfer(context))))))))
                .then(Commands.literal("retry-save").requires(source -> source.hasPermission(2))
                        .executes(context -> run(context, () -> {
                            // This only requests a retry, so the reply confirms the request, not a
                            // finished save.
                            ResourceRuntime.accounts(context.getSource().getServer()).requestSaveRetry();
                            audit(context, "retry-save", "world");
                            return reply(context.getSource(), "save_requested");
                        })));
        event.getDispatcher().register(root);
    }

    /**
     * Turns the "source" UUID argument into an account through ResourceCommandAccess, which also
     * receives the command source. Every subcommand that takes a source uses this.
     */
    private static ResourceAccount account(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        return ResourceCommandAccess.account(context.getSource(), UuidArgument.getUuid(context, "source"));
    }
    /**
     * Pairs the account with the "generation" argument; subcommands that take a generation call
     * this right after account.
     */
    private static ResourceAccount.Reference reference(CommandContext<CommandSourceStack> context, ResourceAccount account) {
        return ResourceCommandAccess.reference(account, LongArgumentType.getLong(context, "generation"));
    }

    /**
     * Lists accounts owned by the calling player, or every account when the caller has permission
     * level 2. The page count is the ceiling of size over PAGE_SIZE, with a minimum of 1. For
     * example, 23 accounts give (23+9)/10 = 3 pages, and page 3 skips 20 and shows 3. A page past
     * the last shows the header but no rows and raises no error.
     */
    private static int list(CommandContext<CommandSourceStack> context, int page) throws CommandSyntaxException {
        var source = context.getSource();
        var actor = source.getPlayerOrException();
        var owned = ResourceRuntime.accounts(source.getServer()).accounts().snapshot().stream()
                .filter(account -> account.owner().equals(actor.getUUID()) || source.hasPermission(2))
                .toList();
        reply(source, "list", page, Math.max(1, (owned.size() + PAGE_SIZE - 1) / PAGE_SIZE), owned.size());
        // Callers with permission level 2 also see the account store's size next to the fixed
        // figure 512.
        if (source.hasPermission(2)) reply(source, "capacity", ResourceRuntime.accounts(source.getServer()).accounts().size(), 512);
        // (page - 1L) makes the skip count a long, which is what Stream.skip takes.
        owned.stream().skip((page - 1L) * PAGE_SIZE).limit(PAGE_SIZE).forEach(account -> summary(source, account));
        return 1;
    }

    /**
     * Prints the summary line followed by each non-empty section. amounts prints nothing for an
     * empty map, and the ticket, request, suspension and isolation lines appear only when that
     * state exists.
     */
    private static int status(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var account = account(context);
        var source = context.getSource();
        summary(source, account);
        amounts(source, "available", account.availableExact());
        // retainedEnergyJoules is a BigDecimal. Stripping trailing zeros and using plain notation
        // avoids exponent form, so 2.500 shows as 2.5 and 1E+3 as 1000.
        if(account.retainedEnergyJoules.signum()>0) reply(source,"energy_remainder",account.retainedEnergyJoules.stripTrailingZeros().toPlainString());
        amounts(source, "frozen", account.frozenProductionExact());
        amounts(source, "uncertain", account.uncertainTransferExact());
        // The phase name is lower-cased with Locale.ROOT so the translation key stays the same
        // whatever the default locale is.
        if (account.productionTicket() != null) reply(source, "production", account.productionTicket().sequence(), Component.translatable(PREFIX + "phase." + account.productionPhase(account.productionTicket()).toLowerCase(Locale.ROOT)));
        if (account.transferTicket() != null) reply(source, "transfer", account.transferTicket().sequence());
        if (!account.requestSequences().isEmpty()) reply(source, "requests", account.requestSequences().toString());
        if (!account.suspension().isEmpty()) reply(source, "suspended");
        if (ResourceRuntime.accounts(source.getServer()).sessionIsolated()) reply(source, "session_isolated");
        return 1;
    }

    /**
     * Shows the stored request data for one ticket as text split into 2048-character pages. For
     * example, 5000 characters give (5000+2047)/2048 = 3 pages, and page 3 covers characters 4096
     * to 4999. Page 4 throws IllegalArgumentException, which run reports as "rejected". The
     * argument type already rules out pages below 1.
     */
    private static int request(CommandContext<CommandSourceStack> context, int page) throws CommandSyntaxException {
        var account = account(context);
        var ticket = new ResourceAccount.Ticket(reference(context, account), LongArgumentType.getLong(context, "sequence"));
        var text = account.requestData(ticket).toString();
        int size = 2048, pages = Math.max(1, (text.length() + size - 1) / size);
        if (page > pages) throw new IllegalArgumentException("Invalid request page");
        int start = (page - 1) * size;
        return reply(context.getSource(), "request", ticket.sequence(), page, pages,
                text.substring(start, Math.min(text.length(), start + size)));
    }

    /**
     * Writes one "account" line with the source ID, the generation, and either the detached text
     * or the bound dimension with the block position decoded from its packed long.
     */
    private static void summary(CommandSourceStack source, ResourceAccount account) {
        var binding = account.binding();
        var location = binding == null ? Component.translatable(PREFIX + "detached")
                : Component.literal(binding.dimension() + " " + BlockPos.of(binding.packedPosition()).toShortString());
        reply(source, "account", account.reference().sourceId().toString(), account.reference().generation(), location);
    }
    /**
     * Sends one line per entry with the exact amount in decimal. For the chemical kind, the
     * chemical id from the key payload is appended to the kind name.
     */
    private static void amounts(CommandSourceStack source, String prefix, Map<ResourceKey, BigInteger> values) {
        for (var entry : values.entrySet()) {
            var key = entry.getKey(); var name = key.kind().toString();
            if (key.kind().toString().equals("productivebeesgenesis:chemical")) name += " / " + key.payload().getString("id");
            reply(source, prefix, name, entry.getValue().toString());
        }
    }

    /**
     * Binds the hive at the given position to the calling player, using the capacity
     * ResourceHiveHost reports for that host.
     */
    private static int bind(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var actor = context.getSource().getPlayerOrException();
        var host = ResourceCommandAccess.hive(actor, BlockPosArgument.getBlockPos(context, "pos"));
        var reference = ResourceHiveHost.bind(host, actor.getUUID(), ResourceHiveHost.capacityFor(host));
        audit(context, "bind", reference.toString());
        return reply(context.getSource(), "bound", reference.sourceId().toString(), reference.generation());
    }

    /**
     * Finds the hive the account is bound to and detaches the referenced generation from it,
     * acting as the account owner rather than the caller. The reply uses the reference that detach
     * returns.
     */
    private static int detach(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var account = account(context);
        var reference = reference(context, account);
        var host = ResourceCommandAccess.boundHive(context.getSource(), account);
        var detached = ResourceHiveHost.existing(host).detach(host, account.owner(), reference);
        audit(context, "detach", detached.toString());
        return reply(context.getSource(), "unbound", detached.sourceId().toString(), detached.generation());
    }

    /**
     * Claims the account onto a hive at a position chosen by the caller, passing the account owner
     * as the acting owner. It replies with the same "bound" message as bind.
     */
    private static int claim(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var account = account(context);
        var reference = reference(context, account);
        var actor = context.getSource().getPlayerOrException();
        var host = ResourceCommandAccess.hive(actor, BlockPosArgument.getBlockPos(context, "pos"));
        var claimed = ResourceHiveHost.claim(host, account.owner(), reference);
        audit(context, "claim", claimed.toString());
        return reply(context.getSource(), "bound", claimed.sourceId().toString(), claimed.generation());
    }

    /**
     * Settles an account's production ticket as either completed or producing no output. Storage
     * health is checked first, then the ticket is validated, then a bound host must be clear. The
     * host adapter is told before the account itself changes.
     */
    private static int resolveProduction(CommandContext<CommandSourceStack> context, boolean completed) throws CommandSyntaxException {
        var account = account(context);
        var ticket = new ResourceAccount.Ticket(reference(context, account), LongArgumentType.getLong(context, "sequence"));
        var data = ResourceRuntime.accounts(context.getSource().getServer()).accounts();
        // A recorded persistence failure or invalid loaded data stops the command with
        // IllegalStateException before the account or host is touched.
        if (!data.persistenceFailure().isEmpty() || data.hasInvalidData())
            throw new IllegalStateException("Resource storage is isolated; host recovery must not change local state");
        account.validateProductionResolution(ticket, completed);
        var production = account.productionContext(ticket);
        if (account.binding() != null) {
            var host = ResourceCommandAccess.boundHive(context.getSource(), account);
            var adapter = ResourceHostApi.adapter(host);
            int lane=ResourceAccount.productionLane(production);
            // Default rule: with no adapter, the host is blocked while it has bees; with an
            // adapter, it is blocked unless the adapter says it can resolve.
            boolean blocked=adapter==null?ResourceHiveHost.hasBees(host):!adapter.canResolveProduction(host);
            // For lane-based hosts the lane check replaces the default rule entirely. A
            // centrifuging host is blocked when the lane is past its processes or that input slot
            // is occupied; a Mek apiary is blocked when the lane is past its bee slots or that bee
            // slot is occupied. A negative lane keeps the default rule.
            if(lane>=0&&"resource_centrifuging".equals(production.getString("host"))&&host instanceof PbRecipeContext mekTile)
                blocked=lane>=mekTile.processes()||!mekTile.inputSlot(lane).isEmpty();
            else if(lane>=0&&"mek_apiary".equals(production.getString("host"))&&host instanceof TileEntityMekApiary apiary)
                blocked=lane>=apiary.getBeeSlots().length||!apiary.getBeeSlot(lane).isEmpty();
            // The message is one of run's known keys, so the player sees the "empty_hive_first"
            // text rather than a generic rejection.
            if (blocked)
                throw new IllegalArgumentException("empty_hive_first");
            // Hosts without an adapter get no host-side call; only the account is resolved below.
            if (adapter != null) adapter.resolveProduction(host, production, completed);
        }
        // Captured before resolution so the audit line records the amounts that were frozen, not
        // what remains afterwards.
        var frozen = account.frozenProductionExact();
        account.resolveProduction(account.owner(), ticket, completed);
        audit(context, completed ? "production-completed" : "production-no-output", ticket + " frozen=" + frozen);
        return reply(context.getSource(), "resolved");
    }

    /**
     * Settles an uncertain transfer ticket with the amount the receiver accepted, entered as a
     * single decimal word.
     */
    private static int resolveTransfer(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        var account = account(context);
        var ticket = new ResourceAccount.Ticket(reference(context, account), LongArgumentType.getLong(context, "sequence"));
        var text = StringArgumentType.getString(context, "accepted");
        // parse accepts only positive numbers without leading zeros, so a literal "0" is mapped to
        // zero here. Inputs such as "00" or "-1" still fail and are reported as "rejected".
        var accepted = "0".equals(text) ? BigInteger.ZERO : ResourceExactAmounts.parse(text);
        account.resolveTransferExact(account.owner(), ticket, accepted);
        audit(context, "transfer", ticket + " accepted=" + accepted);
        return reply(context.getSource(), "resolved");
    }

    /**
     * Logs the acting player's UUID, the action name and a detail string at info level.
     * getPlayerOrException fails only for non-player sources, which the root requirement already
     * excludes.
     */
    private static void audit(CommandContext<CommandSourceStack> context, String action, String detail)
            throws CommandSyntaxException {
        ProductiveBeesGenesis.LOGGER.info("Resource account action: actor={} action={} detail={}",
                context.getSource().getPlayerOrException().getUUID(), action, detail);
    }

    /**
     * Returns 1 so callers can return the reply directly as the command's success count. The
     * message is not broadcast to operators.
     */
    private static int reply(CommandSourceStack source, String suffix, Object... values) {
        source.sendSuccess(() -> Component.translatable(PREFIX + suffix, values), false);
        return 1;
    }

    /**
     * Runs a subcommand and turns expected failures into a translated failure message with result
     * 0. An IllegalArgumentException whose message is one of the five listed keys shows that key;
     * any other message, including null, shows "rejected". State and security exceptions are
     * logged with their text before the same "rejected" reply. CommandSyntaxException is not
     * caught and propagates unchanged.
     */
    private static int run(CommandContext<CommandSourceStack> context, Attempt action) throws CommandSyntaxException {
        try { return action.execute(); }
        catch (IllegalArgumentException exception) {
            String key = Set.of("account_access", "host_access", "not_hive", "stale",
                    "empty_hive_first").contains(exception.getMessage() == null ? "" : exception.getMessage())
                    ? exception.getMessage() : "rejected";
            context.getSource().sendFailure(Component.translatable(PREFIX + key)); return 0;
        }
        catch (IllegalStateException | SecurityException exception) {
            ProductiveBeesGenesis.LOGGER.warn("Resource command rejected: {}", exception.toString());
            context.getSource().sendFailure(Component.translatable(PREFIX + "rejected")); return 0;
        }
    }

    /**
     * An int-returning action that, unlike Supplier, may throw CommandSyntaxException from
     * argument readers.
     */
    @FunctionalInterface private interface Attempt { int execute() throws CommandSyntaxException; }
}
