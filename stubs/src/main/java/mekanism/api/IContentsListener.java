// Stand-in for Mekanism's mekanism.api.IContentsListener: told when a slot, tank or container changes, only the members this mod calls.
package mekanism.api;

@FunctionalInterface
public interface IContentsListener {
    void onContentsChanged();
}
