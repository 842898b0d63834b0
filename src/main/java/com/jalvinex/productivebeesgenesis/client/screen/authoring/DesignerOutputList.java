/*
 * Handles reordering, removal and drag-and-drop of output objects inside a JSON array for a form
 * screen. Outputs are found by reference, not by `equals`, so two outputs with identical content
 * stay distinct. `outputHeading` adds a row that, when laid out, places a grip, up/down/remove
 * buttons and a drop target. Pressing the grip stores a `Transfer`, and `renderDrag` then outlines
 * each target that accepts it and draws a floating label. A drop calls `Transfer.drop`, which
 * moves the output within the same array.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class DesignerOutputList {
private final DesignerFormScreen screen;
/**
 * Set when a drag starts; while it is null, `renderDrag` draws nothing.
 */
Transfer outputTransfer;
private Component draggedOutput = Component.empty();

DesignerOutputList(DesignerFormScreen screen) {this.screen = screen;}

/**
 * Removes by identity and returns false, changing nothing, when the object is not in the array.
 */
static boolean remove(JsonArray outputs, JsonObject output) {
    int index = index(outputs, output);
    if (index < 0) return false;
    outputs.remove(index);
    return true;
}

static boolean move(JsonArray outputs, JsonObject output, int target) {
    int source = index(outputs, output);
    // Missing outputs, targets out of range and moves onto the same slot all return false and
    // leave the array unchanged.
    if (source < 0 || target < 0 || target >= outputs.size() || source == target) return false;
    JsonElement value = outputs.get(source);
    int direction = source < target ? 1 : -1;
    // Shift the elements between source and target one step towards the source
    for (int index = source; index != target; index += direction) outputs.set(index, outputs.get(index + direction));
    // Example: [A, B, C, D] with A moved to 2 shifts to [B, C, C, D], then writes A to give [B, C,
    // A, D].
    outputs.set(target, value);
    return true;
}

static int index(JsonArray outputs, JsonObject output) {
    // Compares with `==`, so a structurally equal copy of an output gives -1.
    for (int index = 0; index < outputs.size(); index++) if (outputs.get(index) == output) return index;
    return -1;
}

void outputHeading(Component title, JsonArray outputs, JsonObject output) {
    screen.formLayout.groupStarts.add(screen.rows.size());
    // Remove-button width is the label width + 16, clamped to 68..120; `trailing` adds 62 for the
    // two 26-pixel arrows and their gaps, so the remove button ends 5 pixels before the right
    // edge.
    int remove = Math.max(68, Math.min(120, DesignerFonts.body().width(DesignerFormScreen.tr("remove_output")) + 16));
    int trailing = remove + 62;
    // With remove = 80, trailing is 142, so rows narrower than 322 stack: the row grows to 52 and
    // the controls move to a second line at y + 27.
    boolean stacked = screen.contentWidth < trailing + 180;
    int height = stacked ? 52 : 30;
    screen.rows.add(new DesignerFormScreen.Row("", (x, y, w) -> {
    screen.formLayout.sections.add(new Rect2i(x, y, w, height - 2));
    // The 34-pixel reserve leaves room for the grip column; the title is never narrower than 10.
    int titleWidth = stacked ? w - 34 : w - trailing - 42;
    screen.formLayout.labels.add(new DesignerFormLayout.Label(title.copy().withColor(DesignerFormScreen.FOREGROUND & 0xffffff),
    x + 32, y + 7, Math.max(10, titleWidth), 1, true));
    screen.addRenderableWidget(new DesignerTheme.Grip(x + 5, y + 3, () -> beginOutputDrag(outputs, output, title)));
    int controlsY = stacked ? y + 27 : y + 3;
    int moveX = x + w - trailing - 3;
    // The index is read when the row is laid out, so the first output gets a disabled up arrow and
    // the last one, or a missing one, a disabled down arrow.
    int index = index(outputs, output);
    Button up = screen.button(moveX, controlsY, 26, Component.literal("\u2191"), () -> moveOutput(outputs, output, -1));
    up.active = index > 0;
    up.setTooltip(Tooltip.create(DesignerFormScreen.tr("output_move_up")));
    Button down = screen.button(moveX + 30, controlsY, 26, Component.literal("\u2193"), () -> moveOutput(outputs, output, 1));
    down.active = index >= 0 && index < outputs.size() - 1;
    down.setTooltip(Tooltip.create(DesignerFormScreen.tr("output_move_down")));
    Button removeButton = screen.button(moveX + 60, controlsY, remove, DesignerFormScreen.tr("remove_output"),
    () -> removeOutput(outputs, output));
    removeButton.setTooltip(Tooltip.create(Component.translatable("designer.remove_named_output", title.getString())));
    screen.formLayout.recipeHeaders.add(new DesignerFormLayout.RecipeHeader(y, removeButton));
    // The whole heading is a drop target, but only for transfers from this same array.
    screen.ghost(x, y, w, height, value -> value instanceof Transfer transfer && transfer.accepts(outputs),
    value -> dropOutput((Transfer) value, output));
    }, height, true));
}

private void beginOutputDrag(JsonArray outputs, JsonObject output, Component title) {
    outputTransfer = new Transfer(outputs, output);
    draggedOutput = title.copy();
    screen.status = "designer.output_drag_help";
}

private void dropOutput(Transfer transfer, JsonObject target) {
    // Moves within the transfer's own array to the target's index; the status changes only on
    // success, and no rebuild happens here.
    if (transfer.drop(transfer.outputs(), target)) screen.status = "designer.status.output_moved";
}

private void moveOutput(JsonArray outputs, JsonObject output, int direction) {
    // `direction` is -1 or 1; at either end the target is out of range and `move` does nothing, so
    // neither status nor rebuild happens.
    if (!move(outputs, output, index(outputs, output) + direction)) return;
    screen.status = "designer.status.output_moved";
    screen.rebuild();
}

private void removeOutput(JsonArray outputs, JsonObject output) {
    if (!remove(outputs, output)) return;
    screen.status = "designer.status.output_removed";
    screen.rebuild();
}

void virtualOutputItem(int x, int y, int width, ItemStack stack, String label, Consumer<ItemStack> picked,
    JsonArray outputs, JsonObject output) {
    DesignerStackButton button = screen.addRenderableWidget(new DesignerStackButton(x, y, width, stack, label,
    () -> Minecraft.getInstance().setScreen(new BeeDesignerItemPicker(screen, picked))).fitted());
    // The stack button's own actions remove the output or start a drag labelled with the button's
    // message.
    button.outputActions(() -> removeOutput(outputs, output), () -> beginOutputDrag(outputs, output, button.getMessage()));
    // An item stack dropped here replaces the picked item with a one-count copy; a transfer from
    // the same array reorders instead.
    screen.ghost(x, y, button.getWidth(), value -> value instanceof ItemStack
        || value instanceof Transfer transfer && transfer.accepts(outputs), value -> {
    if (value instanceof ItemStack source) picked.accept(source.copyWithCount(1));
    else dropOutput((Transfer) value, output);
    });
}

void renderDrag(GuiGraphics graphics, int mouseX, int mouseY) {
    if (outputTransfer == null) return;
    for (DesignerFormScreen.GhostTarget target : screen.ghosts.targets) {
    // Only targets that accept the current transfer are outlined, and areas with zero visible
    // width or height are skipped.
    if (!target.accepts().test(outputTransfer)) continue;
    Rect2i bounds = screen.ghosts.visibleTargetArea(target);
    if (bounds.getHeight() > 0 && bounds.getWidth() > 0) {
        graphics.renderOutline(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight(), DesignerFormScreen.ACCENT);
    }
    }
    graphics.pose().pushPose();
    // Raises the z level so the dragged label draws above the form's widgets.
    graphics.pose().translate(0, 0, 450);
    int width = Math.min(230, DesignerFonts.body().width(draggedOutput) + 16);
    // The card is at most 230 wide and its x is clamped to stay 4 pixels inside `layoutWidth`.
    int x = Math.min(mouseX + 10, screen.layoutWidth - width - 4);
    DesignerTheme.panel(graphics, "card", x, mouseY + 8, width, 24);
    graphics.drawString(DesignerFonts.body(), DesignerFonts.body().plainSubstrByWidth(draggedOutput.getString(), width - 12),
    x + 6, mouseY + 16, DesignerFormScreen.FOREGROUND, false);
    graphics.pose().popPose();
}

record Transfer(JsonArray outputs, JsonObject output) {
    /**
     * Requires the same array instance and that the dragged output is still present, since it may
     * have been removed after the drag began.
     */
    boolean accepts(JsonArray candidate) {return outputs == candidate && DesignerOutputList.index(outputs, output) >= 0;}
    boolean drop(JsonArray candidate, JsonObject target) {
    // If the target is not in the array its index is -1, which `move` rejects.
    return accepts(candidate) && DesignerOutputList.move(outputs, output, DesignerOutputList.index(candidate, target));
    }
}
}
