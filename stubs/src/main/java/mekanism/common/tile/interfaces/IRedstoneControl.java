// Stand-in for Mekanism's mekanism.common.tile.interfaces.IRedstoneControl: how redstone gates a machine, only the members this mod calls.
package mekanism.common.tile.interfaces;

public interface IRedstoneControl {

    RedstoneControl getControlType();

    void setControlType(RedstoneControl type);

    boolean isPowered();

    boolean wasPowered();

    enum RedstoneControl {
        /** Redstone is ignored. */
        DISABLED,
        /** Runs only while powered. */
        HIGH,
        /** Runs only while unpowered. */
        LOW,
        /** Runs for one tick when power turns on. */
        PULSE;

        public static RedstoneControl byIndexStatic(int index) {
            RedstoneControl[] values = values();
            return index >= 0 && index < values.length ? values[index] : DISABLED;
        }
    }
}
