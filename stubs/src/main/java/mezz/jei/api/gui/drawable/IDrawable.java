// Stand-in for JEI's mezz.jei.api.gui.drawable.IDrawable: something JEI draws, such as a category icon (none of its members are called by this mod).
package mezz.jei.api.gui.drawable;

public interface IDrawable {
}
