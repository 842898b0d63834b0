// Stand-in for Minecraft's net.minecraft.nbt.NbtException: malformed or unreadable NBT data.
package net.minecraft.nbt;

public class NbtException extends RuntimeException {
    public NbtException(String message) {
        super(message);
    }
}
