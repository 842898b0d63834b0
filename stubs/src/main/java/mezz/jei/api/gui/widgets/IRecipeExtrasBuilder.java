// Stand-in for JEI's mezz.jei.api.gui.widgets.IRecipeExtrasBuilder: adds widgets (text here) to a recipe's page beside its slots.
package mezz.jei.api.gui.widgets;

import net.minecraft.network.chat.FormattedText;

public interface IRecipeExtrasBuilder {
    /** A text widget of at most maxWidth x maxHeight pixels, placed at 0, 0 until moved. */
    ITextWidget addText(FormattedText text, int maxWidth, int maxHeight);
}
