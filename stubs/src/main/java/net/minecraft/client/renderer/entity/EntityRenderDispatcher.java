// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher: finds the renderer of an entity and holds the camera orientation, only the members this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private static final EntityRenderer<Entity> NOTHING = new EntityRenderer<>();
    private Quaternionf cameraOrientation = new Quaternionf();

    public Quaternionf cameraOrientation() {
        return cameraOrientation;
    }

    public void overrideCameraOrientation(Quaternionf orientation) {
        cameraOrientation = orientation;
    }

    /** The renderer for the entity; the headless client registers none, so every entity gets one that draws nothing. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) NOTHING;
    }
}
