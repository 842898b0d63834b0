// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: a typed key of item data, compared by
// identity; persistent types have a codec (saved), synchronized ones a stream codec (sent).
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public interface DataComponentType<T> {
    /** The codec that saves the value; null for a transient type. */
    default @Nullable Codec<T> codec() {
        return null;
    }

    default Codec<T> codecOrThrow() {
        Codec<T> codec = codec();
        if (codec == null) throw new IllegalStateException(this + " is not a persistent component");
        return codec;
    }

    /** The codec that sends the value; null when the type is not synchronized. */
    default @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
        return null;
    }

    default boolean isTransient() {
        return codec() == null;
    }

    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    final class Builder<T> {
        private @Nullable Codec<T> codec;
        private @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        /**
         * Does nothing in this stub; Minecraft wraps the persistent codec in a shared encoding
         * cache.
         */
        public Builder<T> cacheEncoding() {
            return this;
        }

        public DataComponentType<T> build() {
            Codec<T> codec = this.codec;
            // With neither codec set, the stream codec stays null here; Minecraft's build throws
            // in that case, so a real type always has a stream codec.
            StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec = this.streamCodec != null ? this.streamCodec
                    : codec != null ? ByteBufCodecs.fromCodecWithRegistries(codec) : null;
            return new DataComponentType<>() {
                @Override
                public @Nullable Codec<T> codec() {
                    return codec;
                }

                @Override
                public @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
                    return streamCodec;
                }

                @Override
                public String toString() {
                    ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
                    return id == null ? "unregistered component" : id.toString();
                }
            };
        }
    }
}
