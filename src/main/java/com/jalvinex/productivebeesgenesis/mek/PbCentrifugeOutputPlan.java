/*
 * Decides how many inputs one resource centrifuge lane may process locally, based on whether the
 * owning recipe completer can hold the outputs, and turns a chosen count into a batch.
 * maximumInputs allows no work while the owner holds pending or invalid outputs, then probes
 * capacity through fitsMaximum. prepare builds a separate completer from the owner and wraps it in
 * a batch that is handed off once, either deferred with a completion or committed into the owner.
 */
package com.jalvinex.productivebeesgenesis.mek;

import com.jalvinex.productivebeesgenesis.resource.ResourceCentrifugeProcessor;

import cy.jdkdigital.productivebees.common.recipe.CentrifugeRecipe;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;

final class PbCentrifugeOutputPlan implements ResourceCentrifugeProcessor.LocalPlan {
    private final PbRecipeCompleter owner;
    private final CentrifugeRecipe recipe;
    private final int lane;

    PbCentrifugeOutputPlan(PbRecipeCompleter owner, CentrifugeRecipe recipe, int lane) {
        this.owner = owner;
        this.recipe = recipe;
        this.lane = lane;
    }

    @Override
    public int maximumInputs(int available) {
        if (owner.hasPendingOutputs() || owner.invalidPending()) {
            return 0;
        }
        if (available <= 0) {
            return 0;
        }
        if (fits(available)) {
            return available;
        }
        // If one input does not fit, no smaller count can; with available at 1, the full check
        // above already failed.
        if (available == 1 || !fits(1)) {
            return 0;
        }
        // Binary search for the largest input count whose outputs still fit.
        int successful = 1;
        // successful always fits, and failed is the largest count still untested, since available
        // itself failed. With available 10 and a limit of 6, the probes are 5 (fits), 7 (fails),
        // then 6 (fits), giving 6.
        int failed = available - 1;
        while (successful < failed) {
            // Rounding up keeps probe above successful, so the loop always narrows.
            int probe = successful + (failed - successful + 1) / 2;
            if (fits(probe)) {
                successful = probe;
            } else {
                failed = probe - 1;
            }
        }
        return successful;
    }

    private boolean fits(int count) {
        return owner.fitsMaximum(recipe, lane, count);
    }

    @Override
    public ResourceCentrifugeProcessor.LocalBatch prepare(int count, long seed) {
        PbRecipeCompleter batch = owner.prepare(recipe, count, seed ^ 0x9e37_79b9_7f4a_7c15L, false);
        // Capacity is checked again against the prepared batch, and the method throws rather than
        // overfill the lane.
        if (!batch.fitsPrepared(lane, count)) {
            throw new IllegalStateException("Local centrifuge output capacity changed");
        }
        return new ResourceCentrifugeProcessor.LocalBatch() {
            // Set by an accepted deferral or by commit, so a second handoff throws.
            private boolean committed;

            @Override
            public CompoundTag snapshot() {
                CompoundTag nbt = batch.saveCommittedPending(owner.getContext().level().registryAccess());
                return nbt == null ? new CompoundTag() : nbt;
            }

            @Override
            public boolean defer(Supplier<ResourceCentrifugeProcessor.LocalBatch.Completion> completion) {
                if (committed) {
                    throw new IllegalStateException("Local batch already handed off");
                }
                boolean accepted = owner.deferPrepared(batch, lane, completion);
                // A refused deferral leaves the batch free to commit.
                if (accepted) {
                    committed = true;
                }
                return accepted;
            }

            @Override
            public void commit() {
                if (committed) {
                    throw new IllegalStateException("Local batch already handed off");
                }
                // Marked before the owner changes, so a later exception cannot allow a repeat
                // commit.
                committed = true;
                owner.acceptPrepared(batch);
                owner.flushPendingPbOutputs(lane);
                if (PbRecipeFlusher.outputBlocked(owner.getContext(), lane)) {
                    throw new IllegalStateException("Combined centrifuge output outcome uncertain");
                }
            }
        };
    }
}
