// Stand-in for Mekanism's mekanism.common.inventory.container.SelectedWindowData: identifies a GUI window so its position can be remembered, only the members this mod calls.
package mekanism.common.inventory.container;

import java.util.Objects;

public class SelectedWindowData {

    public final WindowType type;
    public final byte extraData;

    public SelectedWindowData(WindowType type) {
        this(type, (byte) 0);
    }

    public SelectedWindowData(WindowType type, byte extraData) {
        this.type = Objects.requireNonNull(type);
        this.extraData = extraData;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SelectedWindowData other && type == other.type && extraData == other.extraData;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, extraData);
    }

    public enum WindowType {
        /** Windows whose position is not remembered. */
        UNSPECIFIED,
        COLOR,
        CONFIRMATION,
        CRAFTING,
        RENAME,
        SIDE_CONFIG,
        TRANSPORTER_CONFIG,
        UPGRADE
    }
}
