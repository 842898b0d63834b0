// Stand-in for Mekanism's mekanism.common.block.interfaces.ITypeBlock: a Mekanism block described by a block type (its attributes), only the members this mod calls.
package mekanism.common.block.interfaces;

import mekanism.common.content.blocktype.BlockType;

public interface ITypeBlock {

    BlockType getType();
}
