// Stand-in for JEI's mezz.jei.api.gui.handlers.IGhostIngredientHandler: lets an ingredient dragged out of JEI drop onto areas of a screen.
package mezz.jei.api.gui.handlers;

import java.util.List;

import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;

public interface IGhostIngredientHandler<T extends Screen> {
    /** The areas that take this ingredient; doStart is true when a drag starts (not just a hover). */
    <I> List<Target<I>> getTargetsTyped(T gui, ITypedIngredient<I> ingredient, boolean doStart);

    /** The drag ended, dropped or not. */
    void onComplete();

    /** One area that takes a dropped ingredient. */
    interface Target<I> {
        Rect2i getArea();

        void accept(I ingredient);
    }
}
