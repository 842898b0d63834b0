// Stand-in for Mekanism's mekanism.client.gui.element.text.BackgroundType: how a text field's background is drawn.
package mekanism.client.gui.element.text;

public enum BackgroundType {
    NONE,
    DEFAULT
}
