// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.BakedQuad: one baked face of a model (nothing is baked here).
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
}
