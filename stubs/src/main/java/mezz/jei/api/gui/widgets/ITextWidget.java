// Stand-in for JEI's mezz.jei.api.gui.widgets.ITextWidget: a text widget on a recipe's page, only the members this mod calls.
package mezz.jei.api.gui.widgets;

public interface ITextWidget {
    ITextWidget setPosition(int x, int y);
}
