// Stand-in for ProjectE's moze_intel.projecte.api.capabilities.block_entity.IEmcStorage: a block's EMC buffer, only the members this mod calls.
package moze_intel.projecte.api.capabilities.block_entity;

public interface IEmcStorage {
    long getStoredEmc();

    long getMaximumEmc();

    long getNeededEmc();

    /** Adds up to amount EMC (only pretends to with SIMULATE) and returns what was or would be added. */
    long insertEmc(long amount, EmcAction action);

    /** Takes up to amount EMC (only pretends to with SIMULATE) and returns what was or would be taken. */
    long extractEmc(long amount, EmcAction action);

    enum EmcAction {
        EXECUTE,
        SIMULATE;

        public boolean simulate() {
            return this == SIMULATE;
        }
    }
}
