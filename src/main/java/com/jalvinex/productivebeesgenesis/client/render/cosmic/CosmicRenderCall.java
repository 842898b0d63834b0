package com.jalvinex.productivebeesgenesis.client.render.cosmic;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayDeque;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Pooled snapshot of a cosmic item draw call for deferred rendering.
 * <p>Captures pose matrices value-by-value (copy, not reference) because
 * the {@link com.mojang.blaze3d.vertex.PoseStack} is mutable.
 * <p>Instances are recycled through a static {@link ArrayDeque} pool
 * (up to {@value #MAX_POOL_SIZE} entries) — obtain via {@link #obtain}
 * and return via {@link #release}.
 */
public class CosmicRenderCall {
    private static final int MAX_POOL_SIZE = 64;
    private static final ArrayDeque<CosmicRenderCall> POOL = new ArrayDeque<>();

    /** The model instance that issued this render call. */
    public CosmicRenderable model;
    /** Item stack being rendered. */
    public ItemStack stack;
    /** Item display context (GUI, ground, in-hand, etc.). */
    public ItemDisplayContext context;
    /** World-space pose matrix snapshot. */
    public final Matrix4f pose = new Matrix4f();
    /** Normal matrix snapshot for light calculations. */
    public final Matrix3f normal = new Matrix3f();
    /** Block/sky light packed value. */
    public int light;
    /** Overlay UV packed value. */
    public int overlay;

    /** Projection matrix captured at enqueue time. */
    public final Matrix4f projection = new Matrix4f();
    /** Model-view matrix captured at enqueue time. */
    public final Matrix4f modelView = new Matrix4f();
    /** Compositor pass assigned to this call. */
    IrisCompat.Pass pass;
    /** Frame this call belongs to. */
    long frame;
    /** Resource reload generation at snapshot time. */
    long resourceGeneration;
    /** Vertex sorting mode at capture time. */
    VertexSorting vertexSorting;

    private CosmicRenderCall() {
    }

    /**
     * Obtain a pooled call populated with the given snapshot.
     * <p>Pose matrices are copied value-by-value. Vertex sorting is
     * captured at this point.
     *
     * @param model    cosmic model that issued the call
     * @param stack    item stack being rendered
     * @param context  display context
     * @param poseStack current pose stack (read, not retained)
     * @param light    packed light value
     * @param overlay  packed overlay UV value
     * @param projection current projection matrix
     * @param modelView current model-view matrix
     * @return a reusable call object
     */
    public static CosmicRenderCall obtain(CosmicRenderable model, ItemStack stack, ItemDisplayContext context, PoseStack poseStack,
                                          int light, int overlay, Matrix4f projection, Matrix4f modelView) {
        CosmicRenderCall call;
        // The pool is static and shared, so every access is locked; an empty pool yields null and
        // a fresh instance is allocated instead.
        synchronized (POOL) {
            call = POOL.poll();
        }
        if (call == null) {
            call = new CosmicRenderCall();
        }
        call.model = model;
        call.stack = stack;
        call.context = context;
        call.light = light;
        call.overlay = overlay;
        // Only the top pose entry is read. The set calls copy values into this call's own
        // matrices, so later pushes or pops on the stack leave the snapshot unchanged.
        PoseStack.Pose pose = poseStack.last();
        call.pose.set(pose.pose());
        call.normal.set(pose.normal());
        call.projection.set(projection);
        call.modelView.set(modelView);
        // Sorting is global render state that may change before the deferred draw, so it is
        // captured now.
        call.vertexSorting = RenderSystem.getVertexSorting();
        return call;
    }

    /**
     * Clear all references and return this call to the pool if it has room.
     */
    public static void release(CosmicRenderCall call) {
        // Reference fields are cleared so pooled entries do not keep models or stacks reachable.
        // Light, overlay and the matrices are left as is because obtain overwrites all of them.
        call.model = null;
        call.stack = null;
        call.context = null;
        call.pass = null;
        call.vertexSorting = null;
        call.frame = 0;
        call.resourceGeneration = 0;
        // A call must not be used after release, since a later obtain may hand out the same
        // instance.
        synchronized (POOL) {
            // Once 64 entries are pooled, further calls are not kept and are left to the garbage
            // collector.
            if (POOL.size() < MAX_POOL_SIZE) {
                POOL.offer(call);
            }
        }
    }
}
