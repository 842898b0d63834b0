// Stand-in for AE2's appeng.api.client.AEKeyRendering: names and draws ME keys on screen; drawing does nothing in the stand-in host.
package appeng.api.client;

import appeng.api.stacks.AEKey;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class AEKeyRendering {
    private AEKeyRendering() {
    }

    public static Component getDisplayName(AEKey key) {
        return key.getDisplayName();
    }

    public static void drawInGui(Minecraft minecraft, GuiGraphics guiGraphics, int x, int y, AEKey key) {
    }
}
