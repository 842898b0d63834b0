// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType: a named vertex format plus the GL state its draws use, only the members this mod calls; the headless client only names them.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * Each type is only a description string joining its name, format, mode and chosen shards; unlike
 * the game, the buffer size, crumbling, sorting and outline flags are ignored.
 */
public class RenderType extends RenderStateShard {
    private static final RenderType GUI = create("gui", DefaultVertexFormat.POSITION_TEX_COLOR, VertexFormat.Mode.QUADS,
            786_432, false, false, CompositeState.builder().createCompositeState(false));

    private RenderType(String description) {
        super(description);
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name + ":" + format + ":" + mode + ":" + state.states);
    }

    /** Full-bright, additive entity layer with the texture (spider eyes, glow layers). */
    public static RenderType eyes(net.minecraft.resources.ResourceLocation texture) {
        // A new type on every call, where the game caches one per texture.
        return new RenderType("eyes:" + texture);
    }

    /** Untextured GUI quads. */
    public static RenderType gui() {
        return GUI;
    }

    public static final class CompositeState {
        private final List<RenderStateShard> states;

        private CompositeState(List<RenderStateShard> states) {
            this.states = List.copyOf(states);
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private final List<RenderStateShard> states = new ArrayList<>();

            private Builder() {}

            public Builder setShaderState(ShaderStateShard state) {
                states.add(state);
                return this;
            }

            public Builder setTextureState(TextureStateShard state) {
                states.add(state);
                return this;
            }

            public Builder setTransparencyState(TransparencyStateShard state) {
                states.add(state);
                return this;
            }

            public Builder setDepthTestState(DepthTestStateShard state) {
                states.add(state);
                return this;
            }

            public Builder setCullState(CullStateShard state) {
                states.add(state);
                return this;
            }

            public Builder setWriteMaskState(WriteMaskStateShard state) {
                states.add(state);
                return this;
            }

            /**
             * Lists only the shards that were set; the game fills the rest with defaults.
             */
            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(states);
            }
        }
    }
}
