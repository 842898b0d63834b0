// Stand-in for Mekanism's mekanism.common.content.blocktype.BlockType: the attributes a Mekanism block has, only the members this mod calls.
package mekanism.common.content.blocktype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mekanism.common.block.attribute.Attribute;

import org.jetbrains.annotations.Nullable;

public class BlockType {

    private final List<Attribute> attributes = new ArrayList<>();

    public BlockType(Attribute... attributes) {
        add(attributes);
    }

    /** Adds attributes; a later attribute of the same class replaces the earlier one. */
    public final void add(Attribute... toAdd) {
        for (Attribute attribute : toAdd) {
            attributes.removeIf(existing -> existing.getClass() == attribute.getClass());
            attributes.add(attribute);
        }
    }

    @Nullable
    public <ATTRIBUTE extends Attribute> ATTRIBUTE get(Class<ATTRIBUTE> type) {
        for (Attribute attribute : attributes) {
            if (type.isInstance(attribute)) {
                return type.cast(attribute);
            }
        }
        return null;
    }

    public boolean has(Class<? extends Attribute> type) {
        return get(type) != null;
    }

    public List<Attribute> getAll() {
        return Collections.unmodifiableList(attributes);
    }
}
