// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: instead of rendering it records the text and items drawn (with their screen positions), tooltip text included; other drawing does nothing.
package net.minecraft.client.gui;

import guideme.internal.hotkey.OpenGuideHotkey;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.Minecraft;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.joml.Vector3f;

public class GuiGraphics {
    /** Text as drawn: screen position after the pose, the pose's x scale and the ARGB colour. */
    public record DrawnText(String text, int x, int y, float scale, int color) {}

    /** An item drawn at its screen position. */
    public record DrawnItem(ItemStack stack, int x, int y) {}

    /** Lines of a tooltip are drawn just right of and above the pointer, 10 units apart. */
    private static final int TOOLTIP_COLOR = 0xFFFFFFFF;

    private final PoseStack pose = new PoseStack();
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<DrawnItem> items = new ArrayList<>();
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(786_432));

    public PoseStack pose() {
        return pose;
    }

    public List<DrawnText> drawnTexts() {
        return Collections.unmodifiableList(texts);
    }

    public List<DrawnItem> drawnItems() {
        return Collections.unmodifiableList(items);
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    private Vector3f at(float x, float y) {
        return pose.last().pose().transformPosition(new Vector3f(x, y, 0));
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) return 0;
        record(text, x, y, color);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, Font.plain(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean dropShadow) {
        String plain = Font.plain(text);
        record(plain, x, y, color);
        return Math.round(x) + font.width(plain) + (dropShadow ? 1 : 0);
    }

    private void record(String text, float x, float y, int color) {
        Vector3f point = at(x, y);
        texts.add(new DrawnText(text, Math.round(point.x), Math.round(point.y), pose.last().pose().m00(), color));
    }

    /** Draws text wrapped to lineWidth, one line every 9 units. */
    public void drawWordWrap(Font font, FormattedText text, int x, int y, int lineWidth, int color) {
        for (FormattedCharSequence line : font.split(text, lineWidth)) {
            drawString(font, line, x, y, color, false);
            y += 9;
        }
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) return;
        Vector3f point = at(x, y);
        items.add(new DrawnItem(stack, Math.round(point.x), Math.round(point.y)));
    }

    /** The count and durability drawn over an item; the count is text. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        // Only a count other than 1 is recorded, and unlike Minecraft no durability bar or
        // cooldown overlay is drawn.
        if (stack.isEmpty() || stack.getCount() == 1) return;
        String count = String.valueOf(stack.getCount());
        drawString(font, count, x + 19 - 2 - font.width(count), y + 6 + 3, 0xFFFFFFFF, true);
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderTooltip(font, List.of(text.getVisualOrderText()), mouseX, mouseY);
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<?> image, int mouseX, int mouseY) {
        renderTooltip(font, lines.stream().map(Component::getVisualOrderText).toList(), mouseX, mouseY);
    }

    /** A hovered stack's tooltip; GuideME, when installed, follows the stack whose tooltip is shown. */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        if (ModList.get().isLoaded("guideme")) OpenGuideHotkey.update(stack);
        renderTooltip(font, Screen.getTooltipFromItem(Minecraft.getInstance(), stack), Optional.empty(), mouseX, mouseY);
    }

    /**
     * Unlike Minecraft, which draws a framed background and moves the tooltip to stay on screen,
     * this stub only records each line at a fixed offset from the pointer.
     */
    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        int y = mouseY - 12;
        for (FormattedCharSequence line : lines) {
            drawString(font, line, mouseX + 12, y, TOOLTIP_COLOR, true);
            y += 10;
        }
    }

    /**
     * Does nothing in this stub, unlike Minecraft, which tints what is drawn after it.
     */
    public void setColor(float red, float green, float blue, float alpha) {}

    /**
     * Draws and records nothing here, unlike Minecraft, which fills the rectangle with the colour,
     * so the frame from renderOutline is not recorded either.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {}

    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {}

    /** A one-unit frame just inside the rectangle. */
    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    /** Clips drawing to a rectangle; the recorder keeps everything drawn. */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {}

    public void disableScissor() {}

    /**
     * Every blit overload draws nothing in this stub, unlike Minecraft, which copies the texture
     * region to the screen.
     */
    public void blit(ResourceLocation atlas, int x, int y, int uOffset, int vOffset, int uWidth, int vHeight) {}

    public void blit(ResourceLocation atlas, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {}

    public void blit(ResourceLocation atlas, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {}

    public void blit(int x, int y, int blitOffset, int width, int height, TextureAtlasSprite sprite) {}

    public void flush() {
        bufferSource.endBatch();
    }
}
