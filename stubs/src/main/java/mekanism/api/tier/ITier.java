// Stand-in for Mekanism's mekanism.api.tier.ITier: something that has a base tier, only the members this mod calls.
package mekanism.api.tier;

public interface ITier {

    BaseTier getBaseTier();
}
