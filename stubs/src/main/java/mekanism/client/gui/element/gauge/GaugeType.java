// Stand-in for Mekanism's mekanism.client.gui.element.gauge.GaugeType: the look of a gauge.
package mekanism.client.gui.element.gauge;

public enum GaugeType {
    STANDARD,
    SMALL
}
