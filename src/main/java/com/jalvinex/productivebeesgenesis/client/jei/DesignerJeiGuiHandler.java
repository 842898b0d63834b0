/*
 * Connects the designer form screen to JEI in three ways. It reports screen properties taken from
 * the editor bounds, adds the inventory bounds as an extra area while that screen is open, and
 * supplies ghost-ingredient drop targets. Targets come from the screen's own target list, filtered
 * by each one's predicate against the dragged ingredient. Each match is wrapped so that JEI sees
 * its area and a drop calls its consumer.
 */
package com.jalvinex.productivebeesgenesis.client.jei;

import com.jalvinex.productivebeesgenesis.client.screen.authoring.DesignerFormScreen;

import java.util.Collection;
import java.util.List;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IGlobalGuiHandler;
import mezz.jei.api.gui.handlers.IGuiProperties;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.Rect2i;

/**
 * Registers JEI GUI geometry, exclusion areas and ghost ingredient drags for the designer screen.
 */
final class DesignerJeiGuiHandler implements IGhostIngredientHandler<DesignerFormScreen> {
    static void register(IGuiHandlerRegistration registry) {
        // A null result means no properties are reported. That happens whenever the screen or the
        // editor rectangle has a zero or negative width or height.
        registry.addGuiScreenHandler(DesignerFormScreen.class, screen -> {
            Rect2i editor = screen.editorBounds();
            if (screen.width <= 0 || screen.height <= 0 || editor.getWidth() <= 0 || editor.getHeight() <= 0) {
                return null;
            }
            return new Properties(screen.getClass(), editor.getX(), editor.getY(),
                    editor.getWidth(), editor.getHeight(), screen.width, screen.height);
        });
        // This global handler runs whatever screen is open, so it checks the current screen's type
        // on every call and returns an empty list for any other screen.
        registry.addGlobalGuiHandler(new IGlobalGuiHandler() {
            @Override
            public Collection<Rect2i> getGuiExtraAreas() {
                return Minecraft.getInstance().screen instanceof DesignerFormScreen screen
                        ? List.of(screen.inventoryBounds())
                        : List.of();
            }
        });
        registry.addGhostIngredientHandler(DesignerFormScreen.class, new DesignerJeiGuiHandler());
    }

    /**
     * The doStart flag is ignored, so every call builds the same filtered target list from the
     * screen's current targets.
     */
    @Override
    public <I> List<Target<I>> getTargetsTyped(DesignerFormScreen screen, ITypedIngredient<I> ingredient,
            boolean doStart) {
        return screen.ghostTargets().stream()
                .filter(target -> target.accepts().test(ingredient.getIngredient()))
                .<Target<I>>map(target -> new Target<I>() {
                    @Override
                    public Rect2i getArea() {
                        return target.area();
                    }

                    @Override
                    public void accept(I value) {
                        target.chosen().accept(value);
                    }
                })
                .toList();
    }

    /**
     * Nothing needs to be reset after a drag, because the targets hold no state between calls.
     */
    @Override
    public void onComplete() {
    }

    /**
     * The gui fields hold the editor rectangle rather than the whole screen, while the width and
     * height fields hold the full screen size.
     */
    private record Properties(Class<? extends Screen> screenClass, int guiLeft, int guiTop,
            int guiXSize, int guiYSize, int screenWidth, int screenHeight) implements IGuiProperties {}
}
