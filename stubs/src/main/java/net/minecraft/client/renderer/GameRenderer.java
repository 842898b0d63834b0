// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: holds the game's core shaders, only the members this mod calls.
package net.minecraft.client.renderer;

import org.jetbrains.annotations.Nullable;

public class GameRenderer {
    @Nullable
    private static ShaderInstance positionTexColorShader;

    /** The core position-texture-colour shader; null until the client's shaders are loaded, as in the game. */
    @Nullable
    public static ShaderInstance getPositionTexColorShader() {
        return positionTexColorShader;
    }
}
