/*
 * Gathers the pending item and fluid outputs of several lanes of one factory into shared groups
 * and delivers them through PbRecipeFlusher's direct AE paths, either at once or by handing the
 * item groups to Ae2IntegrationLoader as a DeferredItemOutput. A caller opens a cycle with
 * begin(), registers lanes with defer(...), and closes it with finish(...). Finishing flushes and
 * completes the owners in the order the lanes joined, then reset clears the cycle. In the deferred
 * path the AE side works against an epoch: it checks available, claims once, debits each item
 * group by what it received, then calls finish or cancel with that epoch, and only fluids are
 * pushed locally at that point. Each receipt is taken off the owners' pending maps source by
 * source. When resource completions were handed over, failures mark lanes uncertain so their
 * completions are reported for reconciliation instead of completed.
 */
package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.logistics.OutputCustody;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2IntegrationLoader;
import com.jalvinex.productivebeesgenesis.resource.ResourceCentrifugeProcessor;
import com.jalvinex.productivebeesgenesis.util.LogThrottle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The instance is reused across cycles: active, finishing, deferred, claimed and cancelled
 * together form its state, and reset clears per-cycle data but leaves cancelled set until the next
 * begin().
 */
final class PbFactoryOutputBatch implements DeferredItemOutput {

   private final PbRecipeContext context;
   /**
    * Indexed by lane; every per-lane array below has this same length.
    */
   private final PbRecipeCompleter[] owners;
   /**
    * Marks a lane already written into order, so each lane joins a cycle at most once.
    */
   private final boolean[] queued;
   /**
    * Set only while resource completions are present; it makes confirm report the lane's
    * completion as uncertain instead of complete.
    */
   private final boolean[] uncertain;
   private final ResourceCentrifugeProcessor.LocalBatch.Completion[] completions;
   /**
    * Lanes in the order they deferred; only the first count entries belong to the current cycle.
    */
   private final int[] order;
   /**
    * Null when there is only one owner.
    */
   private final PbFactoryOutputGroups<ItemStack> items;
   private final PbFactoryOutputGroups<FluidStack> fluids;
   private int count;
   private boolean active;
   private boolean finishing;
   private boolean cancelled;
   private boolean deferred;
   private boolean claimed;
   private boolean completingDeferred;
   /**
    * Raised for each deferred handoff so calls carrying an older epoch are ignored.
    */
   private long outputEpoch;
   private long deferredRecipeVersion;
   private ServerLevel deferredLevel;
   private boolean hasResourceCompletions;
   private boolean preparationPhase;
   /**
    * Cached settings, valid only while preparationPhase is set.
    */
   private PbRecipeCompleter.OutputSettings outputSettings;

   PbFactoryOutputBatch(PbRecipeContext context, PbRecipeCompleter[] owners) {
      this.context = context;
      this.owners = owners;
      // Groups exist only for two or more owners; begin() activates the batch only then, so with
      // one owner count stays zero and collect or the push methods never touch the null groups.
      this.items = owners.length > 1 ? PbFactoryOutputGroups.items(owners.length) : null;
      this.fluids = owners.length > 1 ? PbFactoryOutputGroups.fluids(owners.length) : null;
      this.queued = new boolean[owners.length];
      this.uncertain = new boolean[owners.length];
      this.completions = new ResourceCentrifugeProcessor.LocalBatch.Completion[owners.length];
      this.order = new int[owners.length];
   }

   void beginPreparation() {
      this.preparationPhase = true;
      this.outputSettings = null;
   }

   void endPreparation() {
      this.preparationPhase = false;
      this.outputSettings = null;
   }

   /**
    * Outside preparation this returns null. Inside it, the cached settings are reused until the
    * recipe version or the runtime config revision differs from the captured one, and are then
    * captured again, so a reload during preparation shows on the next call.
    */
   PbRecipeCompleter.OutputSettings outputSettings() {
      if (!this.preparationPhase) {
         return null;
      }
      if (this.outputSettings == null
            || this.outputSettings.revision() != ProductiveBeesGenesis.RECIPE_VERSION.get()
            || this.outputSettings.configRevision() != MekCentrifugeFactoryHelper.runtimeConfigRevision()) {
         this.outputSettings = PbRecipeCompleter.OutputSettings.capture(this.context);
      }
      return this.outputSettings;
   }

   /**
    * A pending deferred handoff is cancelled first, throwing if it was already claimed. A batch
    * that is still active, finishing or holding lanes cannot be reopened.
    */
   void begin() {
      this.beforeOwnerMutation();
      if (this.active || this.finishing || this.count != 0) {
         throw new IllegalStateException("Factory output batch already active");
      }
      this.cancelled = false;
      // Batching turns on only for a multi-lane context with direct AE output enabled and output
      // not blocked; otherwise every defer call returns false.
      this.active = this.owners.length > 1
         && this.context.productivebeesgenesis$isDirectAeOutputEnabled()
         && !PbRecipeFlusher.outputBlocked(this.context);
   }

   /**
    * A read-only check; unlike defer it ignores the completer's pending state, and it returns
    * false for a lane that is already queued.
    */
   boolean canDefer(PbRecipeCompleter completer, int lane) {
      return this.active
         && !this.finishing
         && lane >= 0
         && lane < this.owners.length
         && this.owners[lane] == completer
         && !this.queued[lane]
         && !PbRecipeFlusher.outputBlocked(this.context);
   }

   /**
    * Also requires prepared output with no invalid, payment or input-shrink state pending on the
    * completer.
    */
   boolean defer(PbRecipeCompleter completer, int lane) {
      if (!this.active
            || this.finishing
            || lane < 0
            || lane >= this.owners.length
            || this.owners[lane] != completer
            || completer.invalidPending()
            || completer.paymentPending()
            || completer.getPendingInputShrink() != 0
            || !completer.isPreparedOutput()) {
         return false;
      }
      // A repeat call for a queued lane still returns true without adding it again, so count never
      // exceeds owners.length.
      if (!this.queued[lane]) {
         this.queued[lane] = true;
         this.order[this.count++] = lane;
      }
      return true;
   }

   /**
    * Because canDefer rejects a queued lane, one lane cannot hand over two completions. If either
    * check fails, an exception is thrown and the completion is not stored.
    */
   void defer(PbRecipeCompleter completer, int lane, ResourceCentrifugeProcessor.LocalBatch.Completion completion) {
      Objects.requireNonNull(completion);
      if (!this.canDefer(completer, lane) || !this.defer(completer, lane)) {
         throw new IllegalStateException("Resource output batch changed during handoff");
      }
      this.completions[lane] = completion;
      // From here on, uncertainty tracking applies and completeOwners confirms each stored
      // completion.
      this.hasResourceCompletions = true;
   }

   void finish() {
      this.finish(false);
   }

   /**
    * Throws if a previous close or deferred handoff is still open. The early return for an empty
    * or stopped batch still runs the finally block, so owners are flushed and completed and the
    * batch reset.
    */
   void finish(boolean allowDeferredAe) {
      if (this.finishing || this.deferred) {
         throw new IllegalStateException("Factory output confirmation already in progress");
      }
      this.active = false;
      this.finishing = true;
      // When the items were handed to the deferred AE output, owners keep their pending state until it finishes.
      boolean keepOwnerState = false;
      try {
         if (this.count == 0 || this.outputStopped() || !this.context.productivebeesgenesis$isDirectAeOutputEnabled()) {
            return;
         }
         this.collect();
         // After a successful handoff, owners keep their pending outputs and the batch stays
         // deferred until the AE side calls finish(long) or cancel(long).
         if (allowDeferredAe && this.deferCollectedItems()) {
            keepOwnerState = true;
            return;
         }
         if (!this.outputStopped()) {
            this.pushItems();
            this.pushFluids();
         }
      } finally {
         // finishing is cleared so that claim can set it again, and reset is skipped so groups and
         // lanes remain for debit.
         if (keepOwnerState) {
            this.finishing = false;
         } else {
            try {
               // completeOwners runs even if flushing throws, and it always resets the batch and
               // clears finishing.
               this.flushOwners();
            } finally {
               this.completeOwners();
            }
         }
      }
   }

   /**
    * Not used when any lane handed over a resource completion, when there are no item groups, or
    * when the context is not a live block entity on a server level; false sends finish(boolean) to
    * the local push.
    */
   private boolean deferCollectedItems() {
      if (this.hasResourceCompletions
            || this.items == null
            || this.items.groupCount() == 0
            || !(this.context instanceof BlockEntity owner)
            || !(this.context.level() instanceof ServerLevel level)
            || owner.isRemoved()) {
         return false;
      }
      this.deferredLevel = level;
      this.deferredRecipeVersion = ProductiveBeesGenesis.RECIPE_VERSION.get();
      // incrementExact throws instead of wrapping back to an epoch that was already used.
      this.outputEpoch = Math.incrementExact(this.outputEpoch);
      // Detach group templates from the owners' stacks so later owner changes cannot alter them.
      for (int i = 0; i < this.items.groupCount(); i++) {
         var group = this.items.group(i);
         // A group that is its own key gets a count-1 copy of its template; any other part takes
         // its key's template. Fluid groups do the same with amount 1. The fluids are never null
         // here because both group sets are made together.
         group.template = group.key == group ? group.template.copyWithCount(1) : group.key.template;
      }
      for (int i = 0; i < this.fluids.groupCount(); i++) {
         var group = this.fluids.group(i);
         group.template = group.key == group ? group.template.copyWithAmount(1) : group.key.template;
      }
      // Set before the availability check, which requires it.
      this.deferred = true;
      try {
         // The handoff stands only if the batch is still available, the integration accepts it,
         // and nothing cancelled it during that call.
         if (this.available(this.outputEpoch) && Ae2IntegrationLoader.deferItemOutput(this) && !this.cancelled) {
            if (this.context instanceof IFactoryPbDelegateAccess delegateAccess) {
               for (int i = 0; i < this.count; i++) {
                  delegateAccess.productivebeesgenesis$getPbProcessor()
                     .markLaneRecovery(this.order[i], "刻末产物排队");
               }
            }
            return true;
         }
      } catch (RuntimeException | LinkageError throwable) {
         // A throwing handoff is reported on every queued lane, and the method falls through to
         // undo the deferred state.
         for (int i = 0; i < this.count; i++) {
            this.reportFailure(this.order[i], "刻末产物排队", throwable);
         }
      }
      // Undone so that available() and groupCount() see no handoff.
      this.deferred = false;
      this.deferredLevel = null;
      return false;
   }

   @Override
   public BlockEntity owner() {
      return this.context instanceof BlockEntity owner ? owner : null;
   }

   @Override
   public long epoch() {
      return this.outputEpoch;
   }

   /**
    * True only while the same handoff is pending and not cancelled, the recipe version has not
    * changed since the handoff, the context can still work with no unresolved input, and the owner
    * is still the block entity loaded at its position in the same level.
    */
   @Override
   public boolean available(long epoch) {
      if (!this.deferred
            || this.outputEpoch != epoch
            || this.cancelled
            || this.deferredLevel == null
            || ProductiveBeesGenesis.RECIPE_VERSION.get() != this.deferredRecipeVersion
            || !this.context.productivebeesgenesis$isDirectAeOutputEnabled()
            || !this.context.canFunction()
            || this.context.hasUnresolvedInput()) {
         return false;
      }
      BlockEntity owner = this.owner();
      return owner != null
            && !owner.isRemoved()
            && owner.getLevel() == this.deferredLevel
            && this.context.level() == this.deferredLevel
            && this.deferredLevel.hasChunkAt(owner.getBlockPos())
            && this.deferredLevel.getBlockEntity(owner.getBlockPos()) == owner;
   }

   /**
    * Succeeds at most once per handoff. If any lane's pending outputs no longer match what was
    * grouped, the handoff is cancelled instead. Setting finishing blocks a second claim and allows
    * debit.
    */
   @Override
   public boolean claim(long epoch) {
      if (this.finishing || this.claimed || !this.available(epoch)) {
         return false;
      }
      if (!this.sourcesUnchanged()) {
         this.cancel(epoch);
         return false;
      }
      this.claimed = true;
      this.finishing = true;
      return true;
   }

   /**
    * Compares every queued owner's pending state, each item source against the owner's live
    * pending map entry, and each fluid source against the owner's pending fluid template and
    * amount.
    */
   private boolean sourcesUnchanged() {
      for (int i = 0; i < this.count; i++) {
         var owner = this.owners[this.order[i]];
         if (owner.invalidPending()
               || owner.paymentPending()
               || owner.getPendingInputShrink() != 0
               || !owner.isPreparedOutput()) {
            return false;
         }
      }
      for (int i = 0; i < this.items.groupCount(); i++) {
         var group = this.items.group(i);
         // Sources of a group form a chain that starts at firstSource and ends at a negative
         // index.
         for (int source = group.firstSource; source >= 0; source = this.items.nextSource(source)) {
            ItemStack stack = this.items.sourceTemplate(source);
            if (!sameItem(group.template, stack)
                  || this.owners[this.items.sourceLane(source)].getPendingOutputs().getOrDefault(stack, 0L)
                     != this.items.sourceAmount(source)) {
               return false;
            }
         }
      }
      for (int i = 0; i < this.fluids.groupCount(); i++) {
         var group = this.fluids.group(i);
         for (int source = group.firstSource; source >= 0; source = this.fluids.nextSource(source)) {
            var owner = this.owners[this.fluids.sourceLane(source)];
            FluidStack stack = owner.getPendingFluidTemplate();
            if (stack == null
                  || !FluidStack.isSameFluidSameComponents(group.template, stack)
                  || owner.getPendingFluidAmount() != this.fluids.sourceAmount(source)) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Compares item and data components but not count, since group templates carry count 1 while
    * source stacks may not.
    */
   private static boolean sameItem(ItemStack left, ItemStack right) {
      return left.getItem() == right.getItem() && left.getComponents().equals(right.getComponents());
   }

   /**
    * Reports zero outside a handoff so the integration sees no groups after a reset.
    */
   @Override
   public int groupCount() {
      return this.deferred && this.items != null ? this.items.groupCount() : 0;
   }

   @Override
   public ItemStack template(int group) {
      return this.deferredGroup(group).template;
   }

   @Override
   public long amount(int group) {
      return this.deferredGroup(group).amount;
   }

   /**
    * Throws for any index outside the current handoff's groups.
    */
   private PbFactoryOutputGroups.Group<ItemStack> deferredGroup(int group) {
      if (!this.deferred || this.items == null || group < 0 || group >= this.items.groupCount()) {
         throw new IllegalStateException("Stale factory output group");
      }
      return this.items.group(group);
   }

   /**
    * Called by the AE side after claim, with the amount it accepted from one group.
    */
   @Override
   public void debit(int group, long amount) {
      if (!this.claimed || !this.finishing || amount < 0L) {
         throw new IllegalStateException("Factory output was not claimed");
      }
      var deferredGroup = this.deferredGroup(group);
      // Summed with addExact so an overflowing total throws instead of wrapping.
      long sourceTotal = 0L;
      for (int source = deferredGroup.firstSource; source >= 0; source = this.items.nextSource(source)) {
         sourceTotal = Math.addExact(sourceTotal, this.items.sourceAmount(source));
      }
      // Checked before anything changes. For example, sources of 40 and 30 allow up to 70, and a
      // receipt of 71 fails without debiting anything.
      if (amount > sourceTotal) {
         throw new IllegalStateException("Deferred factory output receipt exceeds its sources");
      }
      try {
         // Every non-empty source is checked again first, because debitItems would already have
         // changed earlier sources by the time it met a changed later one.
         for (int source = deferredGroup.firstSource; source >= 0; source = this.items.nextSource(source)) {
            long sourceAmount = this.items.sourceAmount(source);
            if (sourceAmount == 0L) {
               continue;
            }
            ItemStack stack = this.items.sourceTemplate(source);
            if (!sameItem(deferredGroup.template, stack)
                  || this.owners[this.items.sourceLane(source)].getPendingOutputs().getOrDefault(stack, 0L) != sourceAmount) {
               throw new IllegalStateException("Deferred factory output source changed during handoff");
            }
         }
         this.debitItems(deferredGroup, amount);
      } catch (RuntimeException | LinkageError throwable) {
         // A positive receipt is recorded as failure evidence on the owners, the lanes are
         // reported, and the exception goes back to the caller.
         if (amount > 0L) {
            this.retainItemFailure(deferredGroup, amount, true, throwable);
         }
         for (int source = deferredGroup.firstSource; source >= 0; source = this.items.nextSource(source)) {
            int lane = this.items.sourceLane(source);
            if (this.hasResourceCompletions && amount > 0L) {
               this.uncertain[lane] = true;
            }
            this.reportFailure(lane, "刻末物品来源扣除", throwable);
         }
         throw throwable;
      }
   }

   /**
    * Calls for another epoch, or after the handoff ended, are ignored, and an unclaimed handoff is
    * just cancelled. Items were already debited through debit, so only fluids are pushed here.
    */
   @Override
   public void finish(long epoch) {
      if (!this.deferred || this.outputEpoch != epoch) {
         return;
      }
      if (!this.claimed) {
         this.cancel(epoch);
         return;
      }
      // Guards against re-entry from the flush or completion steps below.
      if (this.completingDeferred) {
         throw new IllegalStateException("Deferred factory output is already finishing");
      }
      this.completingDeferred = true;
      try {
         // Losing availability marks the batch cancelled. That skips the fluid push and the flush,
         // and it makes confirm report completions as uncertain.
         if (!this.available(epoch)) {
            this.cancelled = true;
         }
         if (!this.outputStopped()) {
            this.pushFluids();
         }
      } finally {
         try {
            this.flushOwners();
         } finally {
            try {
               this.completeOwners();
            } finally {
               this.completingDeferred = false;
            }
         }
      }
   }

   /**
    * Once claimed or finishing, only the flag is set and the running finish does the reset;
    * otherwise the batch resets at once. Reset does not touch the owners' pending outputs.
    */
   @Override
   public void cancel(long epoch) {
      if (!this.deferred || this.outputEpoch != epoch) {
         return;
      }
      this.cancelled = true;
      if (!this.claimed && !this.finishing) {
         this.reset(0);
      }
   }

   /**
    * Also drops the cached output settings.
    */
   void cancelDeferredOutput() {
      this.outputSettings = null;
      if (this.deferred) {
         this.cancel(this.outputEpoch);
      }
   }

   /**
    * Runs before an owner's output is changed. An unclaimed handoff is cancelled quietly. A
    * claimed one is cancelled and then an exception is thrown, because the AE side may already be
    * debiting those outputs.
    */
   void beforeOwnerMutation() {
      if (!this.deferred) {
         return;
      }
      if (this.claimed) {
         this.cancel(this.outputEpoch);
         throw new IllegalStateException("Cannot replace centrifuge output during a claimed handoff");
      }
      this.cancel(this.outputEpoch);
   }

   /**
    * Flushes each queued lane in order and stops once the batch is cancelled. An unblocked lane
    * whose flush returns true has recovery marked for each stage label below.
    */
   private void flushOwners() {
      for (int i = 0; i < this.count && !this.cancelled; i++) {
         int lane = this.order[i];
         try {
            if (!PbRecipeFlusher.outputBlocked(this.context, lane)
                  && this.owners[lane].flushAfterFactoryAe(lane)
                  && this.context instanceof IFactoryPbDelegateAccess delegateAccess) {
               var processor = delegateAccess.productivebeesgenesis$getPbProcessor();
               processor.markLaneRecovery(lane, "本地输出排空");
               processor.markLaneRecovery(lane, "物品分组交付");
               processor.markLaneRecovery(lane, "流体分组交付");
               processor.markLaneRecovery(lane, "输出分组准备");
               processor.markLaneRecovery(lane, "刻末产物排队");
               processor.markLaneRecovery(lane, "付款恢复或已付产物排空");
            }
         } catch (RuntimeException | LinkageError throwable) {
            // With resource completions present, a lane that fails while invalid or blocked, or
            // that is left blocked afterwards, becomes uncertain.
            if (this.hasResourceCompletions && (this.owners[lane].invalidPending() || PbRecipeFlusher.outputBlocked(this.context, lane))) {
               this.uncertain[lane] = true;
            }
            this.reportFailure(lane, "本地输出排空", throwable);
         } finally {
            if (this.hasResourceCompletions && PbRecipeFlusher.outputBlocked(this.context, lane)) {
               this.uncertain[lane] = true;
            }
         }
      }
   }

   /**
    * The nested finally blocks make every lane reach confirm and finishLaneAttempt even when an
    * earlier step for it throws, and the outer finally always resets the batch and clears
    * finishing.
    */
   private void completeOwners() {
      try {
         for (int i = 0; i < this.count; i++) {
            int lane = this.order[i];
            try {
               var owner = this.owners[lane];
               // Pending state is cleared only when nothing is left pending on the owner;
               // otherwise the lane keeps it.
               if (!owner.invalidPending()
                     && !owner.paymentPending()
                     && owner.getPendingInputShrink() == 0
                     && !owner.hasPendingOutputs()) {
                  owner.clearPendingOutputs();
                  if (this.context instanceof IFactoryPbDelegateAccess delegateAccess) {
                     delegateAccess.productivebeesgenesis$getPbProcessor().markLaneRecovery(lane, "批次收尾");
                  }
               }
            } catch (RuntimeException | LinkageError throwable) {
               if (this.hasResourceCompletions) {
                  this.uncertain[lane] = true;
               }
               this.reportFailure(lane, "批次收尾", throwable);
            } finally {
               try {
                  if (this.hasResourceCompletions) {
                     this.confirm(lane);
                  }
               } finally {
                  if (this.context instanceof IFactoryPbDelegateAccess delegateAccess) {
                     try {
                        delegateAccess.productivebeesgenesis$getPbProcessor().finishLaneAttempt(lane);
                     } catch (RuntimeException | LinkageError throwable) {
                        this.reportFailure(lane, "批次收尾", throwable);
                     }
                  }
               }
            }
         }
      } finally {
         this.reset(0);
         this.finishing = false;
      }
   }

   /**
    * Ends the cycle with no delivery: every lane holding a completion has it reported as
    * uncertain. When a finish is already running, reset is left to that finish; otherwise this
    * method resets the batch itself.
    */
   void abandon() {
      this.endPreparation();
      this.active = false;
      this.cancelled = true;
      boolean previousFinishing = this.finishing;
      this.finishing = true;
      try {
         if (this.hasResourceCompletions) {
            for (int i = 0; i < this.count; i++) {
               int lane = this.order[i];
               if (this.completions[lane] != null) {
                  this.uncertain[lane] = true;
                  this.confirm(lane);
               }
            }
         }
      } finally {
         if (!previousFinishing) {
            this.reset(0);
            this.finishing = false;
         }
      }
   }

   /**
    * True once the batch is cancelled or the context's output is blocked as a whole.
    */
   private boolean outputStopped() {
      return this.cancelled || PbRecipeFlusher.outputBlocked(this.context);
   }

   /**
    * The completion is removed before use, so a lane is confirmed at most once.
    */
   private void confirm(int lane) {
      var completion = this.completions[lane];
      if (completion == null) {
         return;
      }
      this.completions[lane] = null;
      try {
         // The completion is completed only for a certain lane in an uncancelled batch whose owner
         // has no invalid or payment state pending.
         if (this.uncertain[lane] || this.cancelled || this.owners[lane].invalidPending() || this.owners[lane].paymentPending()) {
            completion.uncertain("Factory output requires reconciliation");
         } else {
            completion.complete();
            if (this.context instanceof IFactoryPbDelegateAccess delegateAccess) {
               delegateAccess.productivebeesgenesis$getPbProcessor().markLaneRecovery(lane, "资源组合交付确认");
            }
         }
      } catch (RuntimeException | LinkageError throwable) {
         // If completing throws, the completion is reported as uncertain, and a failure of that
         // call too is attached to the first error as suppressed.
         try {
            completion.uncertain("Factory output confirmation failed");
         } catch (RuntimeException | LinkageError suppressed) {
            throwable.addSuppressed(suppressed);
         }
         this.reportFailure(lane, "资源组合交付确认", throwable);
      }
   }

   /**
    * Without a delegate processor, the failure goes to a throttled log with a 60000 ms cooldown
    * under one shared key.
    */
   private void reportFailure(int lane, String stage, Throwable throwable) {
      if (this.context instanceof IFactoryPbDelegateAccess delegateAccess) {
         delegateAccess.productivebeesgenesis$getPbProcessor().reportLaneFailure(lane, stage, throwable);
      } else {
         LogThrottle.errorWithCooldown("centrifuge_batch_failure", 60000L, "离心机车道 {} 的 {} 失败，原输入与已付产物保留", lane, stage, throwable);
      }
   }

   /**
    * first is 0 at every call in this class. uncertain and completions are cleared only when
    * hasResourceCompletions is set, since only then are they written.
    */
   private void reset(int first) {
      for (int i = first; i < this.count; i++) {
         int lane = this.order[i];
         this.queued[lane] = false;
         if (this.hasResourceCompletions) {
            this.uncertain[lane] = false;
            this.completions[lane] = null;
         }
      }
      this.count = 0;
      this.hasResourceCompletions = false;
      this.deferred = false;
      this.claimed = false;
      this.deferredLevel = null;
      if (this.items != null) {
         // The cancelled flag is passed to the groups' clear and is itself kept.
         this.items.clear(this.cancelled);
      }
      if (this.fluids != null) {
         this.fluids.clear(this.cancelled);
      }
   }

   /**
    * Builds item and fluid groups from each queued lane's pending outputs. A failure on one lane
    * is reported and collection continues with the next lane.
    */
   private void collect() {
      for (int i = 0; i < this.count; i++) {
         int lane = this.order[i];
         try {
            var owner = this.owners[lane];
            // Such lanes are left out of every group, so their outputs stay with the owner.
            if (owner.invalidPending() || owner.paymentPending() || owner.getPendingInputShrink() != 0) {
               if (this.hasResourceCompletions) {
                  this.uncertain[lane] = true;
               }
               continue;
            }
            for (Map.Entry<ItemStack, Long> entry : owner.getPendingOutputs().entrySet()) {
               this.items.add(lane, entry.getKey(), entry.getValue());
            }
            FluidStack fluid = owner.getPendingFluidTemplate();
            long amount = owner.getPendingFluidAmount();
            // A fluid counts only when its template is present and non-empty and its amount is
            // positive.
            if (fluid != null && !fluid.isEmpty() && amount > 0L) {
               this.fluids.add(lane, fluid, amount);
            }
         } catch (RuntimeException | LinkageError throwable) {
            this.reportFailure(lane, "输出分组准备", throwable);
         }
      }
   }

   /**
    * Walks each key and then that key's parts. For example, a part of 64 that receives 20 has 20
    * debited, and the key's remaining parts are skipped before the next key starts.
    */
   private void pushItems() {
      for (var key = this.items.firstKey(); key != null; key = key.nextKey) {
         for (var group = key; group != null; group = group.nextPart) {
            if (this.outputStopped()) {
               return;
            }
            // A key marked rejected skips its remaining parts.
            if (group.key.rejected) {
               break;
            }
            // Skipped while any source lane has invalid or payment state pending.
            if (!this.groupSourcesReady(this.items, group)) {
               continue;
            }
            long received = 0L;
            boolean receiptKnown = false;
            boolean failureMayHaveExecuted;
            try {
               received = PbRecipeFlusher.directItemToAe(this.context, group.template, group.amount);
               receiptKnown = true;
               this.debitItems(group, received);
            } catch (RuntimeException | LinkageError throwable) {
               // Evidence is kept only when items may actually have moved: a known positive
               // receipt, or custody still holding a request sequence or a local output block.
               failureMayHaveExecuted = receiptKnown && received > 0L || this.externalExecutionUnresolved();
               if (failureMayHaveExecuted) {
                  this.retainItemFailure(group, received, receiptKnown, throwable);
               }
               for (int source = group.firstSource; source >= 0; source = this.items.nextSource(source)) {
                  int lane = this.items.sourceLane(source);
                  if (this.hasResourceCompletions && failureMayHaveExecuted) {
                     this.uncertain[lane] = true;
                  }
                  this.reportFailure(lane, "物品分组交付", throwable);
               }
               // Rejecting the key makes the next pass through this loop skip its remaining parts.
               group.key.rejected = true;
            } finally {
               // If output became blocked during this group, every source lane is marked
               // uncertain, whether or not the delivery succeeded.
               if (this.hasResourceCompletions && PbRecipeFlusher.outputBlocked(this.context)) {
                  for (int source = group.firstSource; source >= 0; source = this.items.nextSource(source)) {
                     this.uncertain[this.items.sourceLane(source)] = true;
                  }
               }
            }
            if (received < group.amount) {
               break;
            }
         }
      }
   }

   /**
    * False when any owner feeding the group has invalid or payment state pending.
    */
   private <T> boolean groupSourcesReady(PbFactoryOutputGroups<T> groups, PbFactoryOutputGroups.Group<T> group) {
      for (int source = group.firstSource; source >= 0; source = groups.nextSource(source)) {
         var owner = this.owners[groups.sourceLane(source)];
         if (owner.invalidPending() || owner.paymentPending()) {
            return false;
         }
      }
      return true;
   }

   /**
    * True when custody exists and still holds a request sequence or blocks local output.
    */
   private boolean externalExecutionUnresolved() {
      OutputCustody custody = PbRecipeFlusher.custody(this.context);
      return custody != null && (custody.sequence() != null || custody.localOutputBlocked());
   }

   /**
    * Records the requested amount, the receipt when known, the error class and message (a null
    * message becomes its string form), the root request id when one exists, and each source's lane
    * with its initial and remaining amounts.
    */
   private <T> CompoundTag outputFailureEvidence(PbFactoryOutputGroups<T> groups, PbFactoryOutputGroups.Group<T> group, long received, boolean receiptKnown, Throwable throwable) {
      CompoundTag evidence = new CompoundTag();
      evidence.putLong("requested", group.amount);
      evidence.putBoolean("receipt_known", receiptKnown);
      if (receiptKnown) {
         evidence.putLong("received", received);
      }
      evidence.putString("error_type", throwable.getClass().getName());
      evidence.putString("error", String.valueOf(throwable.getMessage()));
      OutputCustody custody = PbRecipeFlusher.custody(this.context);
      if (custody != null && custody.sequence() != null) {
         evidence.putUUID("root_request", custody.sequence());
      }
      ListTag sources = new ListTag();
      for (int source = group.firstSource; source >= 0; source = groups.nextSource(source)) {
         CompoundTag sourceEvidence = new CompoundTag();
         sourceEvidence.putInt("lane", groups.sourceLane(source));
         sourceEvidence.putLong("before", groups.sourceInitialAmount(source));
         sourceEvidence.putLong("remaining", groups.sourceAmount(source));
         sources.add(sourceEvidence);
      }
      evidence.put("sources", sources);
      return evidence;
   }

   /**
    * Hands each valid source lane its full initial outputs from this group together with the
    * shared evidence; owners whose pending state is invalid are skipped.
    */
   private void retainItemFailure(PbFactoryOutputGroups.Group<ItemStack> group, long received, boolean receiptKnown, Throwable throwable) {
      CompoundTag evidence = this.outputFailureEvidence(this.items, group, received, receiptKnown, throwable);
      for (int source = group.firstSource; source >= 0; source = this.items.nextSource(source)) {
         int lane = this.items.sourceLane(source);
         var owner = this.owners[lane];
         if (owner.invalidPending()) {
            continue;
         }
         // Holds every source of this group that belongs to the same lane, keyed by template and
         // carrying the initial amounts, not the remaining ones.
         Map<ItemStack, Long> retainedOutputs = new LinkedHashMap<>();
         for (int same = group.firstSource; same >= 0; same = this.items.nextSource(same)) {
            if (this.items.sourceLane(same) == lane) {
               retainedOutputs.put(this.items.sourceTemplate(same), this.items.sourceInitialAmount(same));
            }
         }
         try {
             owner.retainItemOutputFailure(retainedOutputs, evidence);
         } catch (RuntimeException | LinkageError suppressed) {
            // A failing retention does not stop the others; it is attached to the original error.
            throwable.addSuppressed(suppressed);
         }
      }
   }

   /**
    * Like the item version, but each valid source is retained on its own with its initial amount.
    */
   private void retainFluidFailure(PbFactoryOutputGroups.Group<FluidStack> group, long received, boolean receiptKnown, Throwable throwable) {
      CompoundTag evidence = this.outputFailureEvidence(this.fluids, group, received, receiptKnown, throwable);
      for (int source = group.firstSource; source >= 0; source = this.fluids.nextSource(source)) {
         int lane = this.fluids.sourceLane(source);
         var owner = this.owners[lane];
         if (owner.invalidPending()) {
            continue;
         }
         try {
             owner.retainFluidOutputFailure(this.fluids.sourceTemplate(source), this.fluids.sourceInitialAmount(source), evidence);
         } catch (RuntimeException | LinkageError suppressed) {
            throwable.addSuppressed(suppressed);
         }
      }
   }

   /**
    * Spreads a receipt over the group's sources in chain order. For example, sources of 40 and 30
    * with 50 received: the first entry is removed, the second drops from 30 to 20, and nothing
    * remains.
    */
   private void debitItems(PbFactoryOutputGroups.Group<ItemStack> group, long transferred) {
      long remaining = transferred;
      for (int source = group.firstSource; source >= 0; source = this.items.nextSource(source)) {
         // Sources already at zero are skipped.
         long amount = Math.min(remaining, this.items.sourceAmount(source));
         if (amount == 0L) {
            continue;
         }
         var owner = this.owners[this.items.sourceLane(source)];
         ItemStack template = this.items.sourceTemplate(source);
         Map<ItemStack, Long> outputs = owner.getPendingOutputs();
         long current = outputs.getOrDefault(template, 0L);
         // The live map entry must equal the grouped amount; otherwise the owner changed after
         // grouping.
         if (current != this.items.sourceAmount(source)) {
            throw new IllegalStateException("Factory output source changed during handoff");
         }
         // An entry that reaches zero is removed from the map rather than left at zero.
         if (amount == current) {
            outputs.remove(template);
         } else {
            outputs.put(template, current - amount);
         }
         owner.debitPendingItemCount(amount);
         this.items.debitSource(source, amount);
         remaining -= amount;
         if (remaining == 0L) {
            break;
         }
      }
      // A leftover means more was received than the group's sources held.
      if (remaining != 0L) {
         throw new IllegalStateException("Factory output receipt has no matching source");
      }
      // Only the first source's owner is notified, and only for a positive receipt.
      if (transferred > 0L) {
         this.owners[this.items.sourceLane(group.firstSource)].notifyCommittedOutputChange();
      }
   }

   /**
    * Walks fluid groups by index. Each receipt is debited from the sources in chain order, like
    * items, and output stopping ends the loop.
    */
   private void pushFluids() {
      for (int groupIndex = 0; groupIndex < this.fluids.groupCount(); groupIndex++) {
         var group = this.fluids.group(groupIndex);
         if (this.outputStopped()) {
            break;
         }
         // Skips groups whose key was rejected earlier in this pass, or whose source lanes are not
         // ready.
         if (group.key.rejected || !this.groupSourcesReady(this.fluids, group)) {
            continue;
         }
         long received = 0L;
         boolean receiptKnown = false;
         boolean failureMayHaveExecuted;
         try {
            received = PbRecipeFlusher.directFluid(this.context, group.template, group.amount);
            receiptKnown = true;
            long remaining = received;
            for (int source = group.firstSource; source >= 0; source = this.fluids.nextSource(source)) {
               long amount = Math.min(remaining, this.fluids.sourceAmount(source));
               if (amount == 0L) {
                  continue;
               }
               var owner = this.owners[this.fluids.sourceLane(source)];
               if (owner.getPendingFluidAmount() != this.fluids.sourceAmount(source)) {
                  throw new IllegalStateException("Factory fluid source changed during handoff");
               }
               owner.debitPendingFluid(amount);
               this.fluids.debitSource(source, amount);
               remaining -= amount;
               if (remaining == 0L) {
                  break;
               }
            }
            if (remaining != 0L) {
               throw new IllegalStateException("Factory fluid receipt has no matching source");
            }
            if (received > 0L) {
               this.owners[this.fluids.sourceLane(group.firstSource)].notifyCommittedOutputChange();
            }
            // A short receipt rejects the key, so later groups with the same key are skipped; for
            // example, 1000 requested and 400 received debits 400 and rejects the key.
            group.key.rejected = received < group.amount;
         } catch (RuntimeException | LinkageError throwable) {
            // Same rule as for items: evidence is retained only for a known positive receipt or
            // unresolved external custody.
            failureMayHaveExecuted = receiptKnown && received > 0L || this.externalExecutionUnresolved();
            if (failureMayHaveExecuted) {
               this.retainFluidFailure(group, received, receiptKnown, throwable);
            }
            for (int source = group.firstSource; source >= 0; source = this.fluids.nextSource(source)) {
               int lane = this.fluids.sourceLane(source);
               if (this.hasResourceCompletions && failureMayHaveExecuted) {
                  this.uncertain[lane] = true;
               }
               this.reportFailure(lane, "流体分组交付", throwable);
            }
            group.key.rejected = true;
         } finally {
            if (this.hasResourceCompletions && PbRecipeFlusher.outputBlocked(this.context)) {
               for (int source = group.firstSource; source >= 0; source = this.fluids.nextSource(source)) {
                  this.uncertain[this.fluids.sourceLane(source)] = true;
               }
            }
         }
      }
   }
}
