// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializers: the serializers of synced entity values.
package net.minecraft.network.syncher;

import net.minecraft.network.codec.ByteBufCodecs;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.forValueType(ByteBufCodecs.STRING_UTF8);

    private EntityDataSerializers() {}
}
