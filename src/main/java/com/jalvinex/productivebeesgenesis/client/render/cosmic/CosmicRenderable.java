package com.jalvinex.productivebeesgenesis.client.render.cosmic;

/**
 * A model drawn with the cosmic effect. It draws itself ({@link PerspectiveModel}), and its draws
 * are captured as {@link CosmicRenderCall}s and composited later.
 */
public interface CosmicRenderable extends PerspectiveModel {
}
