/*
 * Draws a live 3D preview of the bee being authored inside a designer panel. update rebuilds a
 * client-side Bee only when the level, resource generation, id or definition change. A
 * recipes-only bee comes from its registered entity type, and any other is a ConfigurableBee given
 * the tag that BeeCreator builds, with its model, animation and texture checked up front. render
 * draws the panel, the bee at the chosen yaw and pitch, and captions. rotate and controls change
 * those angles, and any failure is kept in problem and shown in place of the bee.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesis;
import com.jalvinex.productivebeesgenesis.ProductiveBeesGenesisClient;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerDocument;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerNativeBees;
import com.jalvinex.productivebeesgenesis.client.render.RenderStateSnapshot;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import cy.jdkdigital.productivebees.client.render.entity.layers.BeeBodyLayer;
import cy.jdkdigital.productivebees.common.entity.bee.ConfigurableBee;
import cy.jdkdigital.productivebees.init.ModEntities;
import cy.jdkdigital.productivebees.util.BeeCreator;

import java.util.Map;

import net.minecraft.client.GraphicsStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.Bee;
import net.neoforged.fml.ModList;

import org.joml.Quaternionf;

final class DesignerPreview {
    private Bee bee;
    private ClientLevel level;
    /**
     * A value of -1 matches no resource generation, so the first update always builds.
     */
    private long resources = -1;
    /**
     * Kept as a deep copy, so later changes to the caller's state cannot make the cache check
     * match by mistake.
     */
    private JsonObject definition;
    private String beeId = "";
    private String problem = "";
    /**
     * Yaw in degrees, kept within 0 to 360 by rotate; pitch is clamped to plus or minus 65.
     */
    private float rotation = 140F;
    private float pitch = 18F;
    /**
     * Read once when the preview is created; later preference changes do not reach it, though the
     * sensitivity slider can.
     */
    private double sensitivity = DesignerPreferences.number("preview_sensitivity");

    void update(JsonObject state) {
        Minecraft minecraft = Minecraft.getInstance();
        if (state == null || minecraft.level == null) {
            clear();
            return;
        }
        // While an overlay is showing, it returns without touching the cache, so the next call
        // tries again.
        if (minecraft.getOverlay() != null) return;
        JsonObject nextDefinition = state.getAsJsonObject("definition");
        String nextBeeId = state.get("id").getAsString();
        long generation = ProductiveBeesGenesisClient.resourceGeneration();
        // Nothing is rebuilt when all four cache keys match; this also stops a failing definition
        // from being retried every frame.
        if (level == minecraft.level
                && resources == generation
                && nextBeeId.equals(beeId)
                && nextDefinition.equals(definition)) {
            return;
        }
        // The cache keys are stored before building, so a failure stays cached and is shown until
        // something changes.
        level = minecraft.level;
        resources = generation;
        definition = nextDefinition.deepCopy();
        beeId = nextBeeId;
        try {
            // A recipes-only bee is created from its registered entity type; an id that does not
            // parse, or a factory that yields no Bee, ends in the catch below.
            if (BeeDesignerNativeBees.recipesOnly(state)) {
                var type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(nextBeeId));
                if (!(type.create(minecraft.level) instanceof Bee nativeBee)) {
                    throw new IllegalStateException("Native bee factory returned no bee: " + nextBeeId);
                }
                bee = nativeBee;
                bee.setNoAi(true);
                bee.setNoGravity(true);
                problem = "";
                return;
            }
            CompoundTag previewData = BeeCreator.create(
                    ResourceLocation.parse(state.get("id").getAsString()),
                    state.getAsJsonObject("definition").deepCopy()
            );
            // The existing ConfigurableBee is reused only in the same level; a native bee or an
            // entity from another level is replaced.
            if (!(bee instanceof ConfigurableBee) || bee.level() != minecraft.level) {
                bee = ModEntities.CONFIGURABLE_BEE.get().create(minecraft.level);
                if (bee == null) throw new IllegalStateException("PB configurable bee factory returned no entity");
                bee.setNoAi(true);
                bee.setNoGravity(true);
            }
            ConfigurableBee configurable = (ConfigurableBee) bee;
            ((DesignerPreviewData) configurable).productivebeesgenesis$setPreviewData(previewData);
            configurable.setBeeType(state.get("id").getAsString());
            configurable.refreshDimensions();
            // An empty renderer name falls back to "default". For example, it gives
            // geo/entity/default.geo.json and textures/entity/bee/base/default/bee.png.
            String model = configurable.getRenderer().isEmpty()
                    ? "default"
                    : configurable.getRenderer();
            // With GeckoLib loaded, the tag's own model and animation are checked, or the
            // Productive Bees defaults when the tag names none.
            if (ModList.get().isLoaded("geckolib")) {
                validateGeckoResources(
                        previewData.contains("model")
                                ? ResourceLocation.parse(previewData.getString("model"))
                                : ResourceLocation.fromNamespaceAndPath(
                                "productivebees",
                                "geo/entity/" + model + ".geo.json"
                        ),
                        previewData.contains("animation")
                                ? ResourceLocation.parse(previewData.getString("animation"))
                                : ResourceLocation.fromNamespaceAndPath(
                                "productivebees",
                                "animations/entity/bee.animation.json"
                        )
                );
            }
            // The texture string has no extension, so ".png" is added before the resource manager
            // lookup.
            String texture = configurable.hasBeeTexture()
                    ? configurable.getBeeTexture()
                    : "productivebees:textures/entity/bee/base/" + model + "/bee";
            ResourceLocation textureLocation = ResourceLocation.parse(texture + ".png");
            if (minecraft.getResourceManager().getResource(textureLocation).isEmpty()) {
                throw new IllegalArgumentException("designer.error.preview_resource|" + textureLocation);
            }
            // Without GeckoLib, a coloured bee needs base texture layers named primary and abdomen
            // for its model.
            if (!ModList.get().isLoaded("geckolib") && configurable.isColored()) {
                var layers = BeeBodyLayer.baseTextures.get(model);
                if (layers == null
                        || !layers.containsKey("primary")
                        || !layers.containsKey("abdomen")) {
                    throw new IllegalArgumentException("designer.error.preview_texture|" + model);
                }
            }
            // problem is cleared only after every check has passed.
            problem = "";
        } catch (RuntimeException exception) {
            failed(exception);
        }
    }

    void render(
            GuiGraphics graphics,
            JsonObject state,
            int x,
            int y,
            int width,
            int height,
            int mouseX,
            int mouseY
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        DesignerTheme.panel(graphics, "card", x, y, width, height);
        // Below 145 pixels of height, the title and captions are left out and the bee fills the
        // panel.
        boolean compact = height < 145;
        if (!compact) {
            graphics.drawString(
                    DesignerFonts.body(),
                    DesignerFormScreen.tr("preview"),
                    x + 10,
                    y + 10,
                    DesignerFormScreen.ACCENT,
                    false
            );
        }
        // With no bee, the panel stays empty; with a problem, the message is shown in place of the
        // bee.
        if (bee == null || !problem.isBlank()) {
            if (!problem.isBlank()) {
                graphics.drawWordWrap(
                        DesignerFonts.body(),
                        DesignerFormScreen.statusMessage(problem),
                        x + 8,
                        y + 8,
                        width - 16,
                        DesignerTheme.colors().error()
                );
            }
            return;
        }
        // For example, a height of 200 gives min(116, 125) = 116 at y + 25, and a compact height
        // of 100 gives 96 at y + 2.
        int previewHeight = compact ? height - 4 : Math.min(116, height - 75);
        int previewY = y + (compact ? 2 : 25);
        // Under 16 pixels the bee is not drawn, but the captions still are.
        if (previewHeight >= 16) {
            DesignerTheme.scissor(graphics, x + 5, previewY, x + width - 5, previewY + previewHeight);
            // The size modifier is floored at 0.01 so the scale never divides by zero.
            float previewSize = bee instanceof ConfigurableBee configurable
                    ? Math.max(0.01F, configurable.getSizeModifier())
                    : 1F;
            int size = compact
                    ? Math.min(width - 12, previewHeight - 4)
                    : Math.min(width - 24, previewHeight - 12);
            // Dividing by the modifier keeps bees the same on-screen size. With width 150 and
            // height 116, size is min(126, 104) = 104, so the scale is 74.88 at modifier 1 and
            // 37.44 at modifier 2.
            float scale = compact ? size / previewSize : size * 0.72F / previewSize;
            // The entity's angles are saved, overridden for this draw and restored in finally,
            // which also always disables the scissor.
            float bodyRotation = bee.yBodyRot;
            float viewYaw = bee.getYRot();
            float tilt = bee.getXRot();
            float headTurn = bee.yHeadRot;
            float previousHeadTurn = bee.yHeadRotO;
            try {
                bee.yBodyRot = rotation;
                bee.setYRot(rotation);
                bee.setXRot(-pitch);
                bee.yHeadRot = rotation;
                bee.yHeadRotO = rotation;
                Quaternionf tiltRotation = new Quaternionf().rotateX(pitch * Mth.PI / 180F);
                // A half turn about Z is applied first, then the tilt, which is also passed on as
                // the camera orientation.
                Quaternionf worldRotation = new Quaternionf().rotateZ(Mth.PI).mul(tiltRotation);
                renderEntity(
                        graphics,
                        x + width / 2F,
                        previewY + previewHeight / 2F,
                        scale,
                        worldRotation,
                        tiltRotation
                );
            } catch (RuntimeException exception) {
                // A render failure is stored, so later frames show the message instead of drawing
                // again.
                failed(exception);
            } finally {
                bee.yBodyRot = bodyRotation;
                bee.setYRot(viewYaw);
                bee.setXRot(tilt);
                bee.yHeadRot = headTurn;
                bee.yHeadRotO = previousHeadTurn;
                graphics.disableScissor();
            }
        }
        if (compact) return;
        // Captions start 30 pixels below the top plus the preview height.
        int captionY = y + 30 + previewHeight;
        // A problem raised while drawing this frame replaces the name lines with a red message.
        if (!problem.isBlank()) {
            graphics.drawString(
                    DesignerFonts.body(),
                    DesignerFonts.body().plainSubstrByWidth(problem, width - 16),
                    x + 8,
                    captionY,
                    0xFFFF8B83,
                    false
            );
            return;
        }
        JsonObject names = state.getAsJsonObject("names");
        String language = minecraft.options.languageCode;
        // The name comes from the client language in names, then en_us, then the registry name for
        // the id.
        String display = BeeDesignerDocument.text(
                names,
                language,
                BeeDesignerDocument.text(
                        names,
                        "en_us",
                        BeeDesignerClient.beeName(state.get("id").getAsString()).getString()
                )
        );
        graphics.drawString(
                DesignerFonts.body(),
                DesignerFonts.body().plainSubstrByWidth(display, width - 16),
                x + 8,
                captionY,
                DesignerFormScreen.FOREGROUND,
                false
        );
        graphics.drawString(
                DesignerFonts.body(),
                DesignerFonts.body().plainSubstrByWidth(state.get("id").getAsString(), width - 16),
                x + 8,
                captionY + 14,
                DesignerFormScreen.MUTED,
                false
        );
        // The drag hint is drawn only when 47 pixels remain below captionY; its tooltip area
        // matches that line.
        if (captionY + 47 < y + height) {
            Component hint = DesignerFormScreen.tr("preview_drag");
            graphics.drawString(
                    DesignerFonts.body(),
                    DesignerFonts.body().plainSubstrByWidth(hint.getString(), width - 16),
                    x + 8,
                    captionY + 32,
                    DesignerFormScreen.MUTED,
                    false
            );
            if (mouseX >= x + 8 && mouseX < x + width - 8 && mouseY >= captionY + 30 && mouseY < captionY + 44) {
                graphics.renderTooltip(DesignerFonts.body(), hint, mouseX, mouseY);
            }
        }
    }

    private void renderEntity(
            GuiGraphics graphics,
            float x,
            float y,
            float scale,
            Quaternionf pose,
            Quaternionf cameraOrientation
    ) {
        Minecraft minecraft = Minecraft.getInstance();
        EntityRenderDispatcher dispatcher = minecraft.getEntityRenderDispatcher();
        // The camera orientation and graphics mode are global, so both are saved here and restored
        // in finally.
        Quaternionf previousCamera = new Quaternionf(dispatcher.cameraOrientation());
        GraphicsStatus previousGraphics = minecraft.options.graphicsMode().get();
        // Pending GUI drawing is flushed before the entity batch.
        graphics.flush();
        // The render-state snapshot and the 786,432-byte buffer are both closed by
        // try-with-resources.
        try (var state = new RenderStateSnapshot();
             var buffers = new ByteBufferBuilder(786_432)) {
            var matrices = new PoseStack();
            // Starts from the GUI's current transform, so the bee follows any pose the screen has
            // applied.
            matrices.last().pose().set(graphics.pose().last().pose());
            matrices.last().normal().set(graphics.pose().last().normal());
            matrices.translate(x, y, 50F);
            // The negative Z scale flips depth, and the next translate lifts the bee by half its
            // height so it is centred on y.
            matrices.scale(scale, scale, -scale);
            matrices.translate(0F, bee.getBbHeight() / 2F, 0F);
            matrices.mulPose(pose);
            Lighting.setupForEntityInInventory();
            dispatcher.overrideCameraOrientation(
                    cameraOrientation.conjugate(new Quaternionf()).rotateY(Mth.PI)
            );
            // Fancy graphics is forced only for this draw and restored in finally.
            minecraft.options.graphicsMode().set(GraphicsStatus.FANCY);
            MultiBufferSource.BufferSource source = MultiBufferSource.immediate(buffers);
            dispatcher.getRenderer(bee).render(
                    bee, 0F, 1F, matrices, source, 0x00F000F0
            );
            source.endBatch();
        } finally {
            dispatcher.overrideCameraOrientation(previousCamera);
            minecraft.options.graphicsMode().set(previousGraphics);
            Lighting.setupFor3DItems();
        }
    }

    /**
     * Uses reflection so GeckoLib is needed only at run time; any reflective or linkage error
     * becomes an IllegalStateException caught by update.
     */
    private static void validateGeckoResources(
            ResourceLocation model,
            ResourceLocation animation
    ) {
        try {
            Class<?> cacheType = Class.forName(
                    "software.bernie.geckolib.cache.GeckoLibCache"
            );
            Map<?, ?> models = (Map<?, ?>) cacheType.getMethod("getBakedModels").invoke(null);
            Map<?, ?> animations = (Map<?, ?>) cacheType.getMethod("getBakedAnimations").invoke(null);
            if (!models.containsKey(model)) {
                throw new IllegalArgumentException("designer.error.preview_resource|" + model);
            }
            if (!animations.containsKey(animation)) {
                throw new IllegalArgumentException(
                        "designer.error.preview_resource|" + animation
                );
            }
        } catch (ReflectiveOperationException | LinkageError exception) {
            throw new IllegalStateException("Gecko preview resources unavailable", exception);
        }
    }

    private void failed(RuntimeException exception) {
        // A null message becomes "Invalid preview"; the log records the bee id and the resource
        // generation.
        problem = exception.getMessage() == null ? "Invalid preview" : exception.getMessage();
        ProductiveBeesGenesis.LOGGER.warn(
                "Bee preview {} failed in resource generation {}",
                beeId,
                resources,
                exception
        );
    }

    /**
     * For example, with rotation 10, a drag x of 20 and sensitivity 0.6, yaw is (10 - 12 + 360) %
     * 360 = 358. With pitch 18 and a drag y of 100, pitch becomes -42.
     */
    void rotate(double x, double y) {
        rotation = (rotation - (float) (x * sensitivity) + 360F) % 360F;
        pitch = Math.max(-65F, Math.min(65F, pitch - (float) (y * sensitivity)));
    }

    /**
     * Each slider maps 0 to 1 onto its range: yaw times 360, pitch as value × 130 - 65, and
     * sensitivity as 0.15 + value × 1.35, which matches the preference range. Compact mode places
     * them side by side: at width 200 each is 64 wide, 68 pixels apart, and the third takes what
     * remains. Otherwise they stack 22 pixels apart at full width.
     */
    void controls(DesignerFormScreen screen, int x, int y, int width, boolean compact) {
        int controlWidth = compact ? (width - 8) / 3 : width;
        int stepX = compact ? controlWidth + 4 : 0;
        int stepY = compact ? 0 : 22;
        screen.slider(
                x,
                y,
                controlWidth,
                rotation / 360D,
                value -> Component.translatable(
                        "designer.preview_yaw",
                        Math.round(value * 360D)
                ),
                value -> rotation = (float) (value * 360D)
        );
        screen.slider(
                x + stepX,
                y + stepY,
                controlWidth,
                (pitch + 65F) / 130D,
                value -> Component.translatable(
                        "designer.preview_pitch",
                        Math.round(value * 130D - 65D)
                ),
                value -> pitch = (float) (value * 130D - 65D)
        );
        screen.slider(
                x + stepX * 2,
                y + stepY * 2,
                compact ? width - (controlWidth + 4) * 2 : width,
                (sensitivity - 0.15D) / 1.35D,
                value -> Component.translatable(
                        "designer.preview_sensitivity",
                        Math.round((0.15D + value * 1.35D) * 100D)
                ),
                value -> sensitivity = 0.15D + value * 1.35D
        );
    }

    /**
     * Resets the cache keys so the next update rebuilds; rotation, pitch and sensitivity are kept.
     */
    void clear() {
        bee = null;
        level = null;
        resources = -1;
        definition = null;
        beeId = "";
        problem = "";
    }
}
