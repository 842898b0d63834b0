/*
 * Shows and edits, on the client, which sides of a machine eject one resource type, and keeps that
 * view in step with the server. tick() subscribes while the page is current, polls with a Query
 * every 500 ms and drops editing when replies stop for 1.5 s. accept() takes only replies that
 * match this session, menu, position and an open sequence range. The side and action buttons go
 * through change(), which sends a Change only while subscribed and editable. deactivate() sends
 * Close and clears state, and refresh() rebuilds button activity and tooltips after each state
 * change.
 */
package com.jalvinex.productivebeesgenesis.client.resource;

import com.jalvinex.productivebeesgenesis.resource.ResourceMenuSync;
import com.jalvinex.productivebeesgenesis.resource.ResourceNativeType;
import com.jalvinex.productivebeesgenesis.resource.ResourceSideConfig;
import com.jalvinex.productivebeesgenesis.resource.ResourceSideConfigSync;

import java.util.EnumMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import mekanism.api.RelativeSide;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.GuiElement;
import mekanism.client.gui.element.GuiInnerScreen;
import mekanism.client.gui.element.button.BasicColorButton;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.button.MekanismImageButton;
import mekanism.common.inventory.container.tile.MekanismTileContainer;
import mekanism.common.tile.component.config.DataType;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class GuiResourceSideConfigPage extends GuiElement {

    private final MekanismTileContainer<?> menu;
    private final AbstractContainerScreen<?> screen;
    private final Supplier<ResourceNativeType> type;
    private final BooleanSupplier foreground;
    private final EnumMap<RelativeSide, GuiElement> sides = new EnumMap<>(RelativeSide.class);
    private final MekanismButton auto;
    private final MekanismButton disable;

    /**
     * Replaced with a fresh random value on each new subscription, so replies to an earlier
     * subscription fail the session check in accept().
     */
    private UUID session = UUID.randomUUID();
    private ResourceSideConfig config;
    private boolean editable;
    private boolean subscribed;
    private boolean closed;
    /**
     * Incremented by request() for every outgoing packet; accepted holds the highest sequence
     * already applied, and -1 lets the first reply through.
     */
    private long sequence;
    private long accepted = -1L;
    /**
     * Time in milliseconds when the next Query is due; 0 makes tick() send one at once.
     */
    private long nextQuery;
    /**
     * Time of the last accepted reply; 0 means none since the last deactivate(), which turns off
     * the staleness check in tick().
     */
    private long receivedAt;

    public GuiResourceSideConfigPage(IGuiWrapper gui, int x, int y,
                                     MekanismTileContainer<?> menu, AbstractContainerScreen<?> screen,
                                     Supplier<ResourceNativeType> type, BooleanSupplier foreground) {
        super(gui, x, y, 156, 131);
        this.menu = menu;
        this.screen = screen;
        this.type = type;
        this.foreground = foreground;

        // The inner screen shows the eject status text, or the loading text while no config is
        // held.
        addChild(new GuiInnerScreen(gui, relativeX + 38, relativeY + 25, 80, 12, () -> List.of(ejectStatus())));

        // The offsets lay the six sides out as an unfolded cube: TOP above FRONT, LEFT and RIGHT
        // beside it, BOTTOM below it and BACK beside BOTTOM.
        addSide(gui, RelativeSide.TOP, 67, 46);
        addSide(gui, RelativeSide.LEFT, 44, 69);
        addSide(gui, RelativeSide.FRONT, 67, 69);
        addSide(gui, RelativeSide.RIGHT, 90, 69);
        addSide(gui, RelativeSide.BOTTOM, 67, 92);
        addSide(gui, RelativeSide.BACK, 44, 92);

        auto = addChild(new MekanismImageButton(gui, relativeX + 136, relativeY + 6, 14,
                getButtonLocation("auto_eject"),
                (button, mx, my) -> {
                    // Flips eject for the current type and keeps the current mask; with no config
                    // it asks for eject on, but change() returns early in that case.
                    change(mask(), config == null || !config.eject(type.get()));
                    return true;
                }));
        disable = addChild(new MekanismImageButton(gui, relativeX + 136, relativeY + 95, 14,
                getButtonLocation("clear_sides"),
                (button, mx, my) -> {
                    // Clears every side bit (mask 0) and keeps the current eject setting.
                    change(0, config != null && config.eject(type.get()));
                    return true;
                }));
        disable.setTooltip(Tooltip.create(tr("disable_all")));
        refresh();
    }

    public void show(boolean visible) {
        this.visible = visible;
        if (!visible) {
            deactivate();
        }
        refresh();
    }

    /**
     * The page counts as live only while not closed, visible, with a type, in the foreground, and
     * while the screen being displayed is this page's screen with this page's menu.
     */
    private boolean current() {
        return !closed && visible && type.get() != null && foreground.getAsBoolean()
                && Minecraft.getInstance().screen == screen && screen.getMenu() == menu;
    }

    private static Component tr(String key) {
        return Component.translatable("resource.productivebeesgenesis.sides." + key);
    }

    private Component ejectStatus() {
        return config == null || type.get() == null ? tr("eject.loading")
                : tr("eject." + (config.eject(type.get()) ? "on" : "off"));
    }

    /**
     * One bit per RelativeSide, indexed by its ordinal; 0 when no config or no type is known.
     */
    private int mask() {
        return config == null || type.get() == null ? 0 : config.mask(type.get());
    }

    private void addSide(IGuiWrapper gui, RelativeSide side, int x, int y) {
        BasicColorButton button = addChild(new BasicColorButton(gui, relativeX + x, relativeY + y, 22,
                () -> (mask() & 1 << side.ordinal()) != 0 ? DataType.OUTPUT.getColor() : null,
                (entry, mx, my) -> {
                    if (config == null || type.get() == null) {
                        return true;
                    }
                    // XOR toggles only this side's bit: with mask 0b101 and bit 2 the result is
                    // 0b001, and applying it again restores 0b101.
                    change(mask() ^ 1 << side.ordinal(), config.eject(type.get()));
                    return true;
                }, null) {
            @Override
            public void renderForeground(GuiGraphics graphics, int mouseX, int mouseY) {
                // Draws the block that sits next to the machine on this side; the world direction
                // comes from the machine's facing, and positions in chunks that aren't loaded are
                // skipped.
                var tile = GuiResourceSideConfigPage.this.menu.getTileEntity();
                var level = Minecraft.getInstance().level;
                var direction = side.getDirection(ResourceSideConfig.facing(tile));
                var pos = tile.getBlockPos().relative(direction);
                if (level != null && level.hasChunkAt(pos)) {
                    var stack = new ItemStack(level.getBlockState(pos).getBlock());
                    if (!stack.isEmpty()) {
                        graphics.renderItem(stack, relativeX + 3, relativeY + 3);
                    }
                }
            }
        });
        sides.put(side, button);
    }

    /**
     * Every Query, Change and Close takes a new sequence number from here and carries the revision
     * of the held config, or 0 when there is none.
     */
    private ResourceMenuSync.Request request() {
        return new ResourceMenuSync.Request(menu.containerId, menu.getTileEntity().getBlockPos(), session,
                ++sequence, 0, config == null ? 0L : config.revision(), 0L);
    }

    private void change(int mask, boolean eject) {
        if (config == null || !editable || !subscribed || !current()) {
            return;
        }
        PacketDistributor.sendToServer(
                new ResourceSideConfigSync.Change(request(), type.get().ordinal(), mask, eject));
        // Delays the next poll by 500 ms so the next Query doesn't go out at the same moment as
        // the Change.
        nextQuery = Util.getMillis() + 500L;
    }

    void accept(ResourceSideConfigSync.Reply reply) {
        var request = reply.request();
        // Rejects replies from other sessions, menus or positions, replies already superseded
        // (sequence at or below accepted) and sequences this page never sent. A late reply to 3
        // that arrives after 4 was applied is therefore dropped.
        if (!subscribed || !current() || !request.session().equals(session)
                || request.menu() != menu.containerId || !request.pos().equals(menu.getTileEntity().getBlockPos())
                || request.sequence() <= accepted || request.sequence() > sequence) {
            return;
        }
        try {
            // A null config keeps what is held, and an empty one clears it.
            if (reply.config() != null) {
                config = reply.config().isEmpty() ? null : ResourceSideConfig.load(reply.config());
            }
            editable = reply.editable() && config != null;
            accepted = request.sequence();
            receivedAt = Util.getMillis();
            refresh();
        } catch (IllegalArgumentException e) {
            config = null;
            editable = false;
            nextQuery = 0L;
            refresh();
        }
    }

    private void refresh() {
        // Buttons are usable only with a live subscription, an editable reply and a loaded config.
        boolean present = subscribed && current() && editable && config != null;
        auto.active = present;
        disable.active = present;
        auto.setTooltip(Tooltip.create(ejectStatus().copy().append("\n").append(tr("eject_hint"))));
        for (var entry : sides.entrySet()) {
            entry.getValue().active = present;
            Component state = (mask() & 1 << entry.getKey().ordinal()) != 0 ? tr("output") : tr("none");
            entry.getValue().setTooltip(Tooltip.create(Component.translatable(entry.getKey().getTranslationKey())
                    .append("\n").append(state).append("\n").append(tr("side_hint"))));
        }
    }

    @Override
    protected boolean clicked(double mouseX, double mouseY) {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (!current()) {
            deactivate();
            return;
        }
        // Starting a subscription registers the page with the panel, picks a new session and asks
        // for a Query on this tick.
        if (!subscribed) {
            ResourceMachinePanel.openedSides(this);
            session = UUID.randomUUID();
            subscribed = true;
            nextQuery = 0L;
        }
        long now = Util.getMillis();
        if (now >= nextQuery) {
            PacketDistributor.sendToServer(new ResourceSideConfigSync.Query(request()));
            nextQuery = now + 500L;
        }
        // When no reply has been accepted for over 1.5 s, editing is switched off until a new
        // reply arrives.
        if (receivedAt != 0L && now - receivedAt > 1_500L && editable) {
            editable = false;
            refresh();
        }
    }

    void deactivate() {
        // Returns early when not subscribed, so calls from show(), tick() and onWindowClose() send
        // Close only once.
        if (!subscribed) {
            return;
        }
        subscribed = false;
        PacketDistributor.sendToServer(new ResourceSideConfigSync.Close(request()));
        ResourceMachinePanel.closedSides(this);
        config = null;
        editable = false;
        receivedAt = 0L;
        refresh();
    }

    @Override
    public void onWindowClose() {
        // closed is set before deactivate() so current() stays false and tick() can't subscribe
        // again.
        closed = true;
        deactivate();
        super.onWindowClose();
    }

    @Override
    public void renderForeground(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderForeground(graphics, mouseX, mouseY);
        ResourceNativeType current = type.get();
        if (current == null) {
            return;
        }
        Component title = tr("type." + current.id());
        // Shrinks the title to fit 96 px; a 120 px title is drawn at scale 0.8, and Math.max(1, …)
        // guards against a zero width.
        float scale = Math.min(1f, 96f / Math.max(1, font().width(title)));
        graphics.pose().pushPose();
        graphics.pose().translate(relativeX + 34, relativeY + 8, 0f);
        graphics.pose().scale(scale, scale, 1f);
        graphics.drawString(font(), title, 0, 0, 0xFF303C3D, false);
        graphics.pose().popPose();
        if (config == null || !editable) {
            Component loading = tr("loading");
            float loadingScale = Math.min(1f, 132f / Math.max(1, font().width(loading)));
            graphics.pose().pushPose();
            graphics.pose().translate(relativeX + 12, relativeY + 118, 0f);
            graphics.pose().scale(loadingScale, loadingScale, 1f);
            graphics.drawString(font(), loading, 0, 0, 0xFF555F65, false);
            graphics.pose().popPose();
        }
    }
}
