// Stand-in for Minecraft's net.minecraft.client.gui.screens.MenuScreens: the screen factory of each menu type. The mods
// register theirs through NeoForge's RegisterMenuScreensEvent, posted when the client first needs a factory.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

import org.jetbrains.annotations.Nullable;

public final class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();
    private static boolean registered;

    private MenuScreens() {}

    /** Opens the menu's screen on the client (the menu was made from the server's open-screen message). */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> void create(T menu, MenuType<?> type, Minecraft minecraft, Component title) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) getConstructor(type);
        if (constructor == null) throw new IllegalStateException("No screen registered for menu type " + type);
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(constructor.create(menu, minecraft.player.getInventory(), title));
    }

    @Nullable
    public static synchronized ScreenConstructor<?, ?> getConstructor(MenuType<?> type) {
        if (!registered) {
            registered = true;
            ModLoader.postEvent(new RegisterMenuScreensEvent(SCREENS));
        }
        return SCREENS.get(type);
    }

    /** Makes the screen of a menu. */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);
    }
}
