/*
 * Shows one item stack as a clickable button, in a wide row layout or a square icon layout, with
 * fallback text when the stack is empty. Callers opt into output behaviour. With a removal
 * callback set, right-click, or Delete while focused, runs it. With a drag callback as well, a
 * left press is held until the pointer moves 3 pixels, which starts a drag, or until release over
 * the button, which runs the normal press action. decode turns item or ingredient JSON into a
 * single-count stack, and renderDetails draws the full item tooltip separately from renderWidget.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import org.lwjgl.glfw.GLFW;

final class DesignerStackButton extends Button {
	private final ItemStack stack;
	private final String fallback;
	private final Component name;
	private boolean square;
	private Runnable removeOutput;
	private Runnable beginOutputDrag;
	private boolean outputPressed;
	private double pressedX;
	private double pressedY;

	DesignerStackButton(int x, int y, int width, ItemStack stack, String fallback, Runnable action) {
		super(x, y, width, 20, Component.empty(), button -> action.run(), DEFAULT_NARRATION);
		// The display stack is a count-1 copy, so counts never show and later changes to the
		// caller's stack do not reach the button.
		this.stack = stack.copyWithCount(1);
		this.fallback = fallback;
		name = stack.isEmpty() ? Component.literal(fallback) : BeeDesignerClient.itemName(stack).copy();
		setMessage(name);
		Component tooltip = stack.isEmpty() ? name : name.copy().append("\n" + BuiltInRegistries.ITEM.getKey(stack.getItem()));
		// Only empty stacks get a text tooltip; a non-null tooltip also makes renderDetails return
		// early, so filled stacks show the item tooltip instead.
		if (stack.isEmpty()) setTooltip(Tooltip.create(tooltip));
	}

	DesignerStackButton square() {
		square = true;
		// Height is copied from the width at call time, so a later width change leaves the button
		// non-square.
		setHeight(getWidth());
		return this;
	}

	DesignerStackButton fitted() {
		// The label width plus 38 is clamped to 104..260: a 50-pixel name gives 104, a 300-pixel
		// name gives 260. The result never widens the button beyond its constructed width.
		int fitted = Math.max(104, Math.min(260, DesignerFonts.body().width(name) + 38));
		setWidth(Math.min(getWidth(), fitted));
		return this;
	}

	void outputActions(Runnable removeOutput, Runnable beginOutputDrag) {
		this.removeOutput = removeOutput;
		this.beginOutputDrag = beginOutputDrag;
	}

	DesignerStackButton clearable(Runnable removeOutput) {
		this.removeOutput = removeOutput;
		return this;
	}

	boolean outputPressed() {
		return outputPressed;
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Without a removal callback none of this applies, and clicks fall through to plain Button
		// behaviour.
		if (removeOutput != null && active && visible && isMouseOver(mouseX, mouseY)) {
			if (button == GLFW.GLFW_MOUSE_BUTTON_RIGHT) {
				removeOutput.run();
				return true;
			}
			if (button == GLFW.GLFW_MOUSE_BUTTON_LEFT && beginOutputDrag != null) {
				// The left press is held instead of firing onPress at once, so that a drag can be
				// told apart from a click.
				outputPressed = true;
				pressedX = mouseX;
				pressedY = mouseY;
				return true;
			}
		}
		return super.mouseClicked(mouseX, mouseY, button);
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		if (outputPressed && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
			// Once the pointer is 3 or more pixels from the press point, the pending press is
			// dropped and the drag starts, so the later release does not also fire the button.
			if (Math.hypot(mouseX - pressedX, mouseY - pressedY) >= 3) {
				outputPressed = false;
				beginOutputDrag.run();
			}
			return true;
		}
		return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		if (outputPressed && button == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
			outputPressed = false;
			// A release away from the button cancels the press without running the action.
			if (isMouseOver(mouseX, mouseY)) onPress();
			return true;
		}
		return super.mouseReleased(mouseX, mouseY, button);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
		if (removeOutput != null && isFocused() && keyCode == GLFW.GLFW_KEY_DELETE) {
			removeOutput.run();
			return true;
		}
		return super.keyPressed(keyCode, scanCode, modifiers);
	}

	static ItemStack decode(JsonElement element) {
		try {
			// No level means no registry access for the codecs, so an empty stack is returned.
			if (element == null || !element.isJsonObject() || Minecraft.getInstance().level == null) return ItemStack.EMPTY;
			// The copy lets the key renames below happen without touching the caller's JSON.
			JsonObject object = element.getAsJsonObject().deepCopy();
			// Tag or type objects are read as ingredients, and the first matching item is used. If
			// that parse fails or matches nothing, the object is still tried as a plain stack.
			if (object.has("tag") || object.has("type")) {
				var ingredient = Ingredient.CODEC.parse(Minecraft.getInstance().level.registryAccess().createSerializationContext(JsonOps.INSTANCE), object).result();
				if (ingredient.isPresent() && ingredient.get().getItems().length > 0) return ingredient.get().getItems()[0].copyWithCount(1);
			}
			// Accept "item"/"items" as the stack id key
			if (object.has("item") && object.get("item").isJsonPrimitive()) object.add("id", object.remove("item"));
			else if (object.has("items") && object.get("items").isJsonPrimitive()) object.add("id", object.remove("items"));
			// A failed stack parse yields an empty stack rather than an error.
			return ItemStack.CODEC.parse(Minecraft.getInstance().level.registryAccess().createSerializationContext(JsonOps.INSTANCE), object).result().orElse(ItemStack.EMPTY);
		} catch (RuntimeException ignored) {
			return ItemStack.EMPTY;
		}
	}

	void renderDetails(GuiGraphics graphics, int mouseX, int mouseY) {
		if (stack.isEmpty() || getTooltip() != null) return;
		ItemStack tooltipStack = stack.copy();
		// The custom name on a copy makes the tooltip heading match the button label without
		// altering the held stack.
		tooltipStack.set(DataComponents.CUSTOM_NAME, name);
		graphics.renderTooltip(DesignerFonts.body(), tooltipStack, mouseX, mouseY);
	}

	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		String state = isHoveredOrFocused() ? "button_hover" : "input";
		DesignerTheme.panel(graphics, state, getX(), getY(), getWidth(), getHeight());
		if (square) {
			if (!stack.isEmpty()) {
				// The icon size is width - 8 clamped to 16..24: width 20 gives 16 and width 40
				// gives 24.
				int size = Math.max(16, Math.min(24, width - 8));
				graphics.pose().pushPose();
				// The pose is moved to the centred corner, then scaled from the 16-pixel item
				// size, so renderItem can draw at the origin.
				graphics.pose().translate(getX() + (width - size) / 2.0F, getY() + (height - size) / 2.0F, 0);
				graphics.pose().scale(size / 16.0F, size / 16.0F, 1);
				graphics.renderItem(stack, 0, 0);
				graphics.pose().popPose();
			}
			else graphics.drawString(DesignerFonts.body(), "+", getX() + width / 2 - 2, getY() + height / 2 - 4, DesignerFormScreen.MUTED, false);
			return;
		}
		// In the row layout the item sits in an 18-pixel slot at the left, and the name starts at
		// x + 25, clipped to width - 30.
		DesignerTheme.panel(graphics, "slot", getX() + 1, getY() + 1, 18, 18);
		Font font = DesignerFonts.body();
		if (!stack.isEmpty()) graphics.renderItem(stack, getX() + 3, getY() + 2);
		graphics.drawString(font, font.plainSubstrByWidth(name.getString(), getWidth() - 30), getX() + 25, getY() + 6, DesignerFormScreen.FOREGROUND, false);
	}
}
