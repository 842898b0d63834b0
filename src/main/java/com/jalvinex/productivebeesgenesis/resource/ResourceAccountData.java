/*
 * Converts a ResourceAccount to and from its NBT compound form and estimates an upper bound on the
 * size of that form. save writes only the optional parts that are set. load rejects unknown keys,
 * wrong tag types and out-of-range values by throwing, then moves any restored top-level lane
 * production or transfer into the suspended maps under its suspension reason. storageBudget adds
 * field-by-field byte estimates onto a fixed base, measured once from a template tag that holds
 * the longest allowed strings, and also checks the worst-case combined amounts. Strict typed
 * readers (number, string, compound, keys) hold the per-field checks that load and loadProduction
 * share.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerIdentity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * Persistence and worst-case storage accounting for resource account facts.
 */
final class ResourceAccountData {
  /**
   * Serialized size of one long tag, used for every long field, such as sequence numbers and
   * amounts that fit in 64 bits.
   */
  private static final int LONG_BYTES = LongTag.valueOf(0L).sizeInBytes();
  /**
   * Size of a 512-character string tag, the longest reason load accepts, so every reason is
   * budgeted at its maximum.
   */
  private static final int REASON_BYTES = StringTag.valueOf("x".repeat(512)).sizeInBytes();
  /**
   * Longest energy text that load accepts; storageBase also reserves this many characters for
   * fe_output_joules.
   */
  private static final int MAX_ENERGY_TEXT = 64;
  /**
   * Most decimal places a retained energy value may carry on load.
   */
  private static final int MAX_ENERGY_SCALE = 32;
  /**
   * Retained energy must be strictly below this on load, e.g. 9999.5 passes and 10000 fails.
   */
  private static final BigDecimal MAX_ENERGY_REMAINDER = BigDecimal.valueOf(10_000L);
  /**
   * Fixed part of every budget. storageBase reads MAX_ENERGY_TEXT, which is a compile-time
   * constant and so is already set at this point.
   */
  private static final long STORAGE_BASE = storageBase();

  private ResourceAccountData() {}

  /**
   * Budgets the account as it stands, with its current available amounts, pending production and
   * pending transfer.
   */
  static long storageBudget(ResourceAccount account) {
    return storageBudget(
        account, account.available, account.production, account.transfer);
  }

  /**
   * Upper bound on the saved size if amounts, production and transfer were the account's state,
   * added on top of its suspended lanes and transfers. Reservations of each pending or suspended
   * item are merged into a worst-case amount map, so that both its size and its validity are
   * checked. Throws when that map has more than 512 identities or when an amount fails
   * ResourceExactAmounts.validate.
   */
  static long storageBudget(ResourceAccount account,
      Map<ResourceKey, BigInteger> amounts, ResourceAccount.Production production,
      ResourceAccount.Transfer transfer) {
    long bytes = STORAGE_BASE;
    for (Map.Entry<Integer, CompoundTag> work : account.centrifugeWork.entrySet()) {
      // Each centrifuge work entry is keyed by its decimal lane number, so the key length is the
      // length of that lane text.
      bytes += fieldBytes(Integer.toString(work.getKey()), work.getValue().sizeInBytes());
    }
    // With nothing pending or suspended, only the plain amounts are stored. The empty available
    // list already counted in STORAGE_BASE is subtracted so it is not counted twice.
    if (production == null && transfer == null && account.suspendedLanes.isEmpty()
        && account.suspendedTransfers.isEmpty()) {
      return bytes + amountsBytes(amounts) - new ListTag().sizeInBytes();
    }

    Map<ResourceKey, BigInteger> baseline = account.reservedCapacitySnapshot;
    // The snapshot is used only when the caller passes the account's own available map (the same
    // reference, not an equal copy). When it is used, suspended reservations are not merged again
    // below, so the snapshot must already include them.
    boolean baselineAvailable = amounts == account.available && baseline != null;
    // The snapshot is used uncopied only when nothing below will merge into it. Every other case
    // copies, so neither the snapshot nor amounts is changed.
    Map<ResourceKey, BigInteger> worstCase = baselineAvailable
        ? production == null && transfer == null ? baseline : new LinkedHashMap<>(baseline)
        : new LinkedHashMap<>(amounts);
    for (ResourceAccount.SuspendedProduction suspended
        : account.suspendedLanes.values()) {
      if (!baselineAvailable) {
        suspended.production().capacityReservation().forEach(
            (key, value) -> worstCase.merge(key, value, BigInteger::add));
      }
      // Every suspended lane counts at its full production size, even when its reservation comes
      // from the snapshot.
      bytes += productionBudget(suspended.production());
    }
    if (production != null) {
      production.capacityReservation().forEach(
          (key, value) -> worstCase.merge(key, value, BigInteger::add));
      bytes += productionBudget(production);
    }
    for (ResourceAccount.SuspendedTransfer suspended
        : account.suspendedTransfers.values()) {
      ResourceAccount.Transfer value = suspended.transfer();
      if (!baselineAvailable) {
        worstCase.merge(value.key(), value.amount(), BigInteger::add);
      }
      bytes += transferBudget(value);
    }
    if (transfer != null) {
      worstCase.merge(transfer.key(), transfer.amount(), BigInteger::add);
      bytes += transferBudget(transfer);
    }
    if (worstCase.size() > 512) {
      throw new IllegalArgumentException("Too many resource identities");
    }
    worstCase.forEach(ResourceExactAmounts::validate);
    // Subtracts the empty list in the same way as the fast path.
    return bytes + amountsBytes(worstCase) - new ListTag().sizeInBytes();
  }

  /**
   * Bytes one suspended lane entry can take. The lane key is sized as "255", the longest key that
   * lanes 0 to 255 produce. result is sized like maximum because load requires result to lie
   * within maximum.
   */
  private static long productionBudget(ResourceAccount.Production production) {
    long result = production.maximumBytes;
    long nextWork = 0L;
    // Only centrifuging productions carry next_work. A WAITING_OUTPUT production already holds its
    // captured work, so its real size is used. Any other phase may capture work later, so the
    // 65,536-byte cap that loadProduction enforces is reserved.
    if ("resource_centrifuging".equals(production.context.getString("host"))) {
      if (production.phase == ResourceAccount.Phase.WAITING_OUTPUT) {
        if (production.nextWork != null) {
          nextWork = fieldBytes("next_work", production.nextWorkBytes);
        }
      } else {
        nextWork = fieldBytes("next_work", 65_536L);
      }
    }
    // The 48-byte terms cover compound overhead for the lane entry and for the nested production.
    // phase is sized by the text WAITING_OUTPUT. next_work_captured is always counted, although
    // save writes it only when true.
    return fieldBytes("255", 48L + fieldBytes("production", 48L
        + fieldBytes("sequence", LONG_BYTES)
        + fieldBytes("recipe_revision", LONG_BYTES)
        + fieldBytes("phase", StringTag.valueOf("WAITING_OUTPUT").sizeInBytes())
        + fieldBytes("context", production.contextBytes)
        + fieldBytes("maximum", result) + fieldBytes("result", result)
        + nextWork + fieldBytes("next_work_captured",
            ByteTag.valueOf(true).sizeInBytes())) + fieldBytes("reason", REASON_BYTES));
  }

  /**
   * Bytes one suspended transfer list element can take: 52 bytes of compound overhead, plus the
   * reason at its 512-character maximum.
   */
  private static long transferBudget(ResourceAccount.Transfer transfer) {
    return 52L + fieldBytes("sequence", LONG_BYTES)
        + fieldBytes("key", transfer.key().savedSize())
        + fieldBytes("amount", amountBytes(transfer.amount()))
        + fieldBytes("reason", REASON_BYTES);
  }

  /**
   * Estimated size of a saved amount list: 37 bytes plus 4 per element for the list itself, then
   * per entry 48 bytes of compound overhead plus its key and amount fields. An empty map gives 37.
   */
  static long amountsBytes(Map<ResourceKey, BigInteger> amounts) {
    long result = 37L + 4L * amounts.size();
    for (Map.Entry<ResourceKey, BigInteger> amount : amounts.entrySet()) {
      result += 48L + fieldBytes("key", amount.getKey().savedSize())
          + fieldBytes("amount", amountBytes(amount.getValue()));
    }
    return result;
  }

  /**
   * Amounts that fit in a signed long are sized as a long tag; larger ones are sized from their
   * decimal text at 2 bytes per character plus 36. For example, 2^63 has bitLength 64 and 19
   * digits, giving 36 + 38 = 74 bytes.
   */
  private static long amountBytes(BigInteger amount) {
    return amount.bitLength() < Long.SIZE ? LONG_BYTES
        : 36L + 2L * amount.toString().length();
  }

  /**
   * Cost of one named field: 64 bytes of overhead, 2 per key character, plus the size of the
   * value. For example, fieldBytes("key", 10) is 64 + 6 + 10 = 80.
   */
  private static long fieldBytes(String key, long value) {
    return 64L + 2L * key.length() + value;
  }

  /**
   * Builds a template account tag with each fixed field at its largest allowed form and measures
   * it. That means a 256-character dimension and host kind, a 512-character suspension,
   * 64-character energy text, and empty containers for the variable parts. UUID and long values do
   * not change the tag's size, so any values serve.
   */
  private static long storageBase() {
    CompoundTag tag = new CompoundTag();
    tag.putUUID("id", new UUID(0L, 0L));
    tag.putUUID("owner", new UUID(0L, 0L));
    tag.putLong("generation", 1L);
    tag.putLong("next_sequence", 1L);
    CompoundTag binding = new CompoundTag();
    binding.putString("dimension", "x".repeat(256));
    binding.putLong("position", 0L);
    binding.putString("host_kind", "x".repeat(256));
    tag.put("binding", binding);
    tag.put("available", new ListTag());
    tag.putString("suspension", "x".repeat(512));
    tag.putString("fe_output_joules", "0".repeat(MAX_ENERGY_TEXT));
    tag.put("centrifuge_work", new CompoundTag());
    tag.put("suspended_lanes", new CompoundTag());
    tag.put("suspended_transfers", new ListTag());
    return tag.sizeInBytes();
  }

  /**
   * The optional parts (binding, centrifuge work, energy, production, lanes and transfers) are
   * written only when present, and load treats each of them as optional. suspension is always
   * written because load requires it.
   */
  static CompoundTag save(ResourceAccount account) {
    CompoundTag tag = new CompoundTag();
    tag.putUUID("id", account.id);
    tag.putUUID("owner", account.owner);
    tag.putLong("generation", account.generation);
    tag.putLong("next_sequence", account.nextSequence);
    if (account.binding != null) {
      CompoundTag binding = new CompoundTag();
      binding.putString("dimension", account.binding.dimension().toString());
      binding.putLong("position", account.binding.packedPosition());
      binding.putString("host_kind", account.binding.hostKind().toString());
      tag.put("binding", binding);
    }
    if (!account.centrifugeWork.isEmpty()) {
      CompoundTag work = new CompoundTag();
      // Work tags are copied so that later edits to the account do not reach the returned tag.
      account.centrifugeWork.forEach((lane, value) -> work.put(
          Integer.toString(lane), value.copy()));
      tag.put("centrifuge_work", work);
    }
    tag.put("available", ResourceExactAmounts.save(account.available));
    // Zero energy is omitted. toPlainString avoids exponent form: 100 strips to 1E+2, but is
    // written as "100", which parses back with scale 0 and so passes load's negative-scale check.
    if (account.retainedEnergyJoules.signum() > 0) {
      tag.putString("fe_output_joules",
          account.retainedEnergyJoules.stripTrailingZeros().toPlainString());
    }
    tag.putString("suspension", account.suspension);
    if (account.production != null) {
      tag.put("production", saveProduction(account.production));
    }
    if (!account.suspendedLanes.isEmpty()) {
      CompoundTag lanes = new CompoundTag();
      // Lanes are keyed by decimal lane number. load requires exactly that form, and requires it
      // to match the lane stored in the production context.
      account.suspendedLanes.forEach((lane, suspended) -> {
        CompoundTag value = new CompoundTag();
        value.put("production", saveProduction(suspended.production()));
        value.putString("reason", suspended.reason());
        lanes.put(Integer.toString(lane), value);
      });
      tag.put("suspended_lanes", lanes);
    }
    if (account.transfer != null) {
      tag.put("transfer", saveTransfer(account.transfer));
    }
    if (!account.suspendedTransfers.isEmpty()) {
      // Transfers are stored as an unkeyed list. load rebuilds the key from each element and
      // rejects duplicate keys.
      ListTag transfers = new ListTag();
      for (ResourceAccount.SuspendedTransfer suspended
          : account.suspendedTransfers.values()) {
        CompoundTag value = saveTransfer(suspended.transfer());
        value.putString("reason", suspended.reason());
        transfers.add(value);
      }
      tag.put("suspended_transfers", transfers);
    }
    return tag;
  }

  /**
   * Rebuilds an account from a saved tag. A top-level production bound to a lane, and a top-level
   * transfer, are moved into the suspended maps, so the returned account never has a top-level
   * transfer.
   */
  static ResourceAccount load(ResourceAccounts accounts, CompoundTag tag) {
    keys(tag, Set.of("id", "owner", "generation", "next_sequence", "binding",
        "available", "suspension", "production", "transfer", "centrifuge_work",
        "suspended_lanes", "suspended_transfers", "fe_output_joules"));
    if (!tag.hasUUID("id") || !tag.hasUUID("owner")) {
      throw invalid();
    }
    ResourceAccount account = new ResourceAccount(accounts, tag.getUUID("id"),
        tag.getUUID("owner"), null);
    // Both counters must be stored as longs of at least 1.
    account.generation = positiveLong(tag, "generation");
    account.nextSequence = positiveLong(tag, "next_sequence");
    if (tag.contains("binding")) {
      CompoundTag binding = compound(tag, "binding");
      keys(binding, Set.of("dimension", "position", "host_kind"));
      account.binding = new ResourceAccount.Binding(
          ResourceLocation.parse(string(binding, "dimension")),
          number(binding, "position"),
          ResourceLocation.parse(string(binding, "host_kind")));
    }
    if (tag.contains("centrifuge_work")) {
      CompoundTag work = compound(tag, "centrifuge_work");
      for (String key : work.getAllKeys()) {
        int lane = Integer.parseInt(key);
        // Rejects non-canonical lane keys such as "07" or "+7", which parse to 7 but would be
        // written back as "7".
        if (!Integer.toString(lane).equals(key)) {
          throw invalid();
        }
        CompoundTag saved = compound(work, key).copy();
        // Each entry is validated against the entries already loaded before it.
        ResourceAccount.validateWork(lane, saved, account.centrifugeWork);
        account.centrifugeWork.put(lane, saved);
      }
    }
    account.available = ResourceExactAmounts.load(tag.get("available"));
    if (tag.contains("fe_output_joules")) {
      String text = string(tag, "fe_output_joules");
      // The length is checked before parsing. After parsing, a negative scale, as in 1E+3, is
      // rejected, as is a value with more than 32 decimal places.
      if (text.length() > MAX_ENERGY_TEXT) {
        throw invalid();
      }
      BigDecimal remainder = new BigDecimal(text);
      if (remainder.signum() < 0 || remainder.scale() < 0
          || remainder.scale() > MAX_ENERGY_SCALE
          || remainder.compareTo(MAX_ENERGY_REMAINDER) >= 0) {
        throw invalid();
      }
      account.retainedEnergyJoules = remainder;
    }
    account.suspension = string(tag, "suspension");
    if (account.suspension.length() > 512) {
      throw invalid();
    }

    // A saved account holds at most one unfinished top-level request: a production or a transfer.
    if (tag.contains("production") && tag.contains("transfer")) {
      throw invalid();
    }
    if (tag.contains("production")) {
      account.production = loadProduction(compound(tag, "production"),
          account.nextSequence);
      // WAITING_OUTPUT is accepted only for productions stored under suspended_lanes.
      if (account.production.phase == ResourceAccount.Phase.WAITING_OUTPUT) {
        throw invalid();
      }
    }
    if (tag.contains("suspended_lanes")) {
      CompoundTag lanes = compound(tag, "suspended_lanes");
      // The sequence set starts with the top-level production's sequence, so a suspended lane that
      // reuses it is rejected.
      Set<Long> sequences = new HashSet<>();
      if (account.production != null) {
        sequences.add(account.production.sequence);
      }
      for (String key : lanes.getAllKeys()) {
        int lane = Integer.parseInt(key);
        CompoundTag value = compound(lanes, key);
        keys(value, Set.of("production", "reason"));
        ResourceAccount.Production production = loadProduction(
            compound(value, "production"), account.nextSequence);
        String reason = string(value, "reason");
        // Each lane must be 0 to 255, written in canonical decimal, and equal to the lane its
        // context names. It also needs a nonblank reason of at most 512 characters and a sequence
        // not used before.
        if (lane < 0 || lane >= 256
            || !Integer.toString(lane).equals(key)
            || lane != ResourceAccount.productionLane(production.context)
            || reason.isBlank() || reason.length() > 512
            || !sequences.add(production.sequence)) {
          throw invalid();
        }
        account.suspendedLanes.put(lane,
            new ResourceAccount.SuspendedProduction(production, reason));
      }
    }
    if (tag.contains("transfer")) {
      CompoundTag pending = compound(tag, "transfer");
      keys(pending, Set.of("sequence", "key", "amount"));
      long sequence = positiveLong(pending, "sequence");
      ResourceKey key = ResourceKey.load(compound(pending, "key"));
      BigInteger amount = ResourceExactAmounts.read(pending, "amount", key);
      // A pending transfer's sequence must already have been issued (below next_sequence) and must
      // not clash with a suspended lane's sequence.
      if (sequence >= account.nextSequence) {
        throw invalid();
      }
      if (account.suspendedLanes.values().stream().anyMatch(
          suspended -> suspended.production().sequence == sequence)) {
        throw invalid();
      }
      ResourceExactAmounts.plus(account.available, Map.of(key, amount));
      account.transfer = new ResourceAccount.Transfer(sequence, key, amount);
    }
    // An unfinished request must carry a suspension reason, and an empty one is filled with a
    // default text. With no unfinished request, any stored reason is invalid.
    if (account.production != null || account.transfer != null) {
      if (account.suspension.isEmpty()) {
        account.suspension = "Unfinished request restored from save; "
            + "explicit outcome resolution required";
      }
    } else if (!account.suspension.isEmpty()) {
      throw invalid();
    }
    // A top-level production with a lane joins suspendedLanes under its suspension reason, failing
    // if that lane is already taken. Productions without a lane stay top-level together with their
    // reason.
    if (account.production != null
        && ResourceAccount.productionLane(account.production.context) >= 0) {
      int lane = ResourceAccount.productionLane(account.production.context);
      if (account.suspendedLanes.containsKey(lane)) {
        throw invalid();
      }
      account.suspendedLanes.put(lane, new ResourceAccount.SuspendedProduction(
          account.production, account.suspension));
      account.production = null;
      account.suspension = "";
    }
    // The transfer moves the same way, keyed by its resource key. The saved list is read after
    // this step, so a saved entry with the same key then fails putIfAbsent.
    if (account.transfer != null) {
      account.suspendedTransfers.put(account.transfer.key(),
          new ResourceAccount.SuspendedTransfer(account.transfer,
              account.suspension));
      account.transfer = null;
      account.suspension = "";
    }

    if (tag.contains("suspended_transfers")) {
      // The list may hold only compounds, at most 512 of them; an empty list passes whatever its
      // element type.
      if (!(tag.get("suspended_transfers") instanceof ListTag transfers)
          || (!transfers.isEmpty() && transfers.getElementType() != Tag.TAG_COMPOUND)
          || transfers.size() > 512) {
        throw invalid();
      }
      for (Tag value : transfers) {
        CompoundTag pending = (CompoundTag) value;
        keys(pending, Set.of("sequence", "key", "amount", "reason"));
        long sequence = positiveLong(pending, "sequence");
        ResourceKey key = ResourceKey.load(compound(pending, "key"));
        BigInteger amount = ResourceExactAmounts.read(pending, "amount", key);
        String reason = string(pending, "reason");
        // putIfAbsent both inserts the transfer and detects a second transfer for the same key,
        // which is rejected.
        if (sequence >= account.nextSequence || reason.isBlank()
            || reason.length() > 512
            || account.suspendedTransfers.putIfAbsent(key,
                new ResourceAccount.SuspendedTransfer(
                    new ResourceAccount.Transfer(sequence, key, amount),
                    reason)) != null) {
          throw invalid();
        }
      }
    }

    // A final pass checks that sequences are unique across the remaining top-level production,
    // every suspended lane and every suspended transfer. The earlier lane check did not cover
    // transfers.
    Set<Long> sequences = new HashSet<>();
    if (account.production != null) {
      sequences.add(account.production.sequence);
    }
    for (ResourceAccount.SuspendedProduction suspended
        : account.suspendedLanes.values()) {
      if (!sequences.add(suspended.production().sequence)) {
        throw invalid();
      }
    }
    for (ResourceAccount.SuspendedTransfer suspended
        : account.suspendedTransfers.values()) {
      if (!sequences.add(suspended.transfer().sequence())) {
        throw invalid();
      }
    }
    // Total stored work: every centrifuge work entry, plus the next_work held by lanes that are
    // WAITING_OUTPUT or have captured work, capped at 2,097,152 bytes.
    long workBytes = 0L;
    for (CompoundTag value : account.centrifugeWork.values()) {
      workBytes += value.sizeInBytes();
    }
    Map<ResourceKey, BigInteger> reservations = account.available;
    if (account.production != null) {
      reservations = ResourceExactAmounts.plus(
          reservations, account.production.capacityReservation());
    }
    for (Map.Entry<Integer, ResourceAccount.SuspendedProduction> suspended
        : account.suspendedLanes.entrySet()) {
      ResourceAccount.Production production = suspended.getValue().production();
      reservations = ResourceExactAmounts.plus(
          reservations, production.capacityReservation());
      // A lane waiting on captured output must not also have an entry in centrifuge_work.
      if (production.phase == ResourceAccount.Phase.WAITING_OUTPUT
          && account.centrifugeWork.containsKey(suspended.getKey())) {
        throw invalid();
      }
      if (production.nextWork != null && (production.phase
          == ResourceAccount.Phase.WAITING_OUTPUT || production.nextWorkCaptured)) {
        workBytes += production.nextWorkBytes;
      }
    }
    if (workBytes > 2_097_152L) {
      throw invalid();
    }
    for (ResourceAccount.SuspendedTransfer suspended
        : account.suspendedTransfers.values()) {
      reservations = ResourceExactAmounts.plus(
          reservations, Map.of(suspended.transfer().key(), suspended.transfer().amount()));
    }
    if (account.transfer != null) {
      ResourceExactAmounts.plus(reservations, Map.of(account.transfer.key(), account.transfer.amount()));
    }
    return account;
  }

  /**
   * Drops each production that never got past RESERVED: a top-level one, whose suspension is also
   * cleared, and any such suspended lanes. Returns how many were removed; e.g. a RESERVED
   * top-level production plus 2 of 3 lanes RESERVED gives 1 + 3 - 1 = 3.
   */
  static int cancelUnstartedReservations(ResourceAccount account) {
    int cancelled = 0;
    if (account.production != null
        && account.production.phase == ResourceAccount.Phase.RESERVED) {
      account.production = null;
      account.suspension = "";
      cancelled++;
    }
    int before = account.suspendedLanes.size();
    account.suspendedLanes.values().removeIf(suspended
        -> suspended.production().phase == ResourceAccount.Phase.RESERVED);
    return cancelled + before - account.suspendedLanes.size();
  }

  /**
   * Writes a production in the shape that loadProduction reads. next_work_captured is written only
   * when true, because loadProduction accepts it only as byte 1.
   */
  static CompoundTag saveProduction(ResourceAccount.Production production) {
    CompoundTag tag = new CompoundTag();
    tag.putLong("sequence", production.sequence);
    tag.putLong("recipe_revision", production.recipeRevision);
    tag.putString("phase", production.phase.name());
    tag.put("context", production.context.copy());
    tag.put("maximum", ResourceExactAmounts.save(production.maximum));
    tag.put("result", ResourceExactAmounts.save(production.result));
    if (production.nextWorkCaptured) {
      tag.putBoolean("next_work_captured", true);
    }
    if (production.nextWork != null) {
      tag.put("next_work", production.nextWork.copy());
    }
    return tag;
  }

  /**
   * For mek_apiary contexts, rewrites the bee id string and the bee_data compound through
   * BeeDesignerIdentity; contexts for other hosts come back as a plain copy. Both edits go to the
   * copy returned by saved.copy().
   */
  static CompoundTag migratedContext(CompoundTag saved) {
    CompoundTag context = saved.copy();
    if ("mek_apiary".equals(context.getString("host"))) {
      if (context.contains("bee", Tag.TAG_STRING)) {
        context.putString("bee", BeeDesignerIdentity.migrate(
            context.getString("bee")));
      }
      if (context.contains("bee_data", Tag.TAG_COMPOUND)) {
        BeeDesignerIdentity.migrateBeeData(context.getCompound("bee_data"));
      }
    }
    return context;
  }

  /**
   * Writes sequence, key and amount; the caller adds the reason of a suspended transfer.
   */
  static CompoundTag saveTransfer(ResourceAccount.Transfer transfer) {
    CompoundTag saved = new CompoundTag();
    saved.putLong("sequence", transfer.sequence());
    saved.put("key", transfer.key().save());
    ResourceExactAmounts.write(saved, "amount", transfer.key(), transfer.amount());
    return saved;
  }

  /**
   * Reads and checks one production. sequenceLimit is the account's next_sequence, and the
   * sequence must be below it. result may be non-empty only when FROZEN or WAITING_OUTPUT, and
   * maximum may be empty only for mechanical local production.
   */
  private static ResourceAccount.Production loadProduction(CompoundTag tag, long sequenceLimit) {
    keys(tag, Set.of("sequence", "recipe_revision", "phase", "context", "maximum",
        "result", "next_work", "next_work_captured"));
    long sequence = positiveLong(tag, "sequence");
    long recipeRevision = number(tag, "recipe_revision");
    ResourceAccount.Phase phase = ResourceAccount.Phase.valueOf(string(tag, "phase"));
    CompoundTag context = compound(tag, "context").copy();
    int contextBytes = context.sizeInBytes();
    Map<ResourceKey, BigInteger> maximum = ResourceExactAmounts.load(tag.get("maximum"));
    Map<ResourceKey, BigInteger> result = ResourceExactAmounts.load(tag.get("result"));
    boolean waitingOutput = phase == ResourceAccount.Phase.WAITING_OUTPUT;
    if (sequence >= sequenceLimit || recipeRevision < 0
        || maximum.isEmpty() && !ResourceAccount.mechanicalLocalProduction(context)
        || contextBytes > 65536
        || (phase != ResourceAccount.Phase.FROZEN && !waitingOutput
            && !result.isEmpty())) {
      throw invalid();
    }
    // If present, the captured flag must be exactly byte 1, the form saveProduction writes.
    boolean capturedWork = tag.contains("next_work_captured");
    if (capturedWork && (!tag.contains("next_work_captured", Tag.TAG_BYTE)
        || tag.getByte("next_work_captured") != 1)) {
      throw invalid();
    }
    CompoundTag nextWork = tag.contains("next_work") ? compound(tag, "next_work") : null;
    int nextWorkBytes = nextWork == null ? 0 : nextWork.sizeInBytes();
    // Captured work and WAITING_OUTPUT each need a centrifuging context with a lane. Captured work
    // is allowed only when FROZEN or WAITING_OUTPUT, next_work without the flag only when
    // WAITING_OUTPUT, and next_work may not exceed 65,536 bytes. For example, a FROZEN
    // centrifuging lane with captured work passes, but a RESERVED production with next_work fails.
    if ((waitingOutput || capturedWork) && (!"resource_centrifuging".equals(
        context.getString("host")) || ResourceAccount.productionLane(context) < 0)
        || capturedWork && phase != ResourceAccount.Phase.FROZEN && !waitingOutput
        || !capturedWork && !waitingOutput && nextWork != null
        || nextWorkBytes > 65536) {
      throw invalid();
    }
    // WAITING_OUTPUT always needs captured work, and both states need an int next_ticks in the
    // context.
    if (waitingOutput && !capturedWork
        || (waitingOutput || capturedWork) && !context.contains("next_ticks",
            Tag.TAG_INT)) {
      throw invalid();
    }
    if (waitingOutput || capturedWork) {
      ResourceAccount.validateDeferredProgress(context, nextWork);
    }
    // result must lie within maximum, which is what lets productionBudget size result by
    // maximumBytes.
    ResourceExactAmounts.within(result, maximum);
    return new ResourceAccount.Production(sequence, recipeRevision, context, contextBytes,
        maximum, result, phase, nextWork, nextWorkBytes, capturedWork);
  }

  /**
   * Requires a long tag specifically; an int stored under the key is rejected rather than widened.
   */
  static long number(CompoundTag tag, String key) {
    if (!tag.contains(key, Tag.TAG_LONG)) {
      throw invalid();
    }
    return tag.getLong(key);
  }

  private static long positiveLong(CompoundTag tag, String key) {
    long value = number(tag, key);
    if (value < 1L) {
      throw invalid();
    }
    return value;
  }

  private static String string(CompoundTag tag, String key) {
    if (!tag.contains(key, Tag.TAG_STRING)) {
      throw invalid();
    }
    return tag.getString(key);
  }

  private static CompoundTag compound(CompoundTag tag, String key) {
    if (!tag.contains(key, Tag.TAG_COMPOUND)) {
      throw invalid();
    }
    return tag.getCompound(key);
  }

  /**
   * Rejects any key outside known; missing keys are not checked here.
   */
  static void keys(CompoundTag tag, Set<String> known) {
    if (!known.containsAll(tag.getAllKeys())) {
      throw invalid();
    }
  }

  /**
   * The exception is returned, not thrown, so callers write throw invalid() and the compiler sees
   * the branch end.
   */
  private static IllegalArgumentException invalid() {
    return new IllegalArgumentException("Invalid resource account data");
  }
}
