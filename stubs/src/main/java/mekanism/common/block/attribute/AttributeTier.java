// Stand-in for Mekanism's mekanism.common.block.attribute.AttributeTier: the tier of a tiered Mekanism block, only the members this mod calls.
package mekanism.common.block.attribute;

public record AttributeTier<TIER>(TIER tier) implements Attribute {
}
