// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounterException: NBT read over its size or depth quota.
package net.minecraft.nbt;

public class NbtAccounterException extends NbtException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
