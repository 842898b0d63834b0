// Stand-in for Minecraft's net.minecraft.network.codec.StreamMemberEncoder: a value's own write(buffer) method.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
