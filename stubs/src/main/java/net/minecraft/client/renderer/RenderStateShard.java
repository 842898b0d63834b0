// Stand-in for Minecraft's net.minecraft.client.renderer.RenderStateShard: one piece of GL state a render type sets up; the headless client only records which pieces were chosen.
package net.minecraft.client.renderer;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * Each shard keeps only a name built from its settings, which toString returns; unlike the game,
 * no shard carries setup or clear actions, so none changes GL state.
 */
public abstract class RenderStateShard {
    public static final TransparencyStateShard TRANSLUCENT_TRANSPARENCY = new TransparencyStateShard("translucent_transparency");
    public static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("<=");
    public static final CullStateShard NO_CULL = new CullStateShard(false);
    public static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard(true, false);

    protected final String name;

    protected RenderStateShard(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class ShaderStateShard extends RenderStateShard {
        private final Supplier<ShaderInstance> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            super("shader");
            this.shader = shader;
        }
    }

    public static class TextureStateShard extends RenderStateShard {
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture[" + texture + ", blur=" + blur + ", mipmap=" + mipmap + "]");
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        TransparencyStateShard(String name) {
            super(name);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        DepthTestStateShard(String function) {
            super("depth_test[" + function + "]");
        }
    }

    public static class CullStateShard extends RenderStateShard {
        CullStateShard(boolean cull) {
            super("cull[" + cull + "]");
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        WriteMaskStateShard(boolean color, boolean depth) {
            super("write_mask[color=" + color + ", depth=" + depth + "]");
        }
    }
}
