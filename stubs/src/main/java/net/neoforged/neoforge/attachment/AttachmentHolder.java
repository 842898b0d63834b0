// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentHolder: the map of attachments that block
// entities and entities carry, and its NBT form (one entry per registered type id, under "neoforge:attachments").
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AttachmentHolder implements IAttachmentHolder {
    public static final String ATTACHMENTS_NBT_KEY = "neoforge:attachments";
    private static final Logger LOGGER = LoggerFactory.getLogger(AttachmentHolder.class);

    @Nullable private Map<AttachmentType<?>, Object> attachments;

    /** The holder handed to default value constructors. */
    protected IAttachmentHolder getExposedHolder() {
        return this;
    }

    private Map<AttachmentType<?>, Object> attachments() {
        if (attachments == null) attachments = new IdentityHashMap<>(4);
        return attachments;
    }

    @Override
    public final boolean hasAttachments() {
        return attachments != null && !attachments.isEmpty();
    }

    @Override
    public final boolean hasData(AttachmentType<?> type) {
        return attachments != null && attachments.containsKey(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        // Unlike NeoForge, whose holder rejects an attachment type that is not registered in
        // NeoForgeRegistries.ATTACHMENT_TYPES, this stub accepts any type. An unregistered type
        // fails only in serializeAttachments, and only when its serializer writes a tag.
        T value = (T) attachments().get(type);
        if (value == null) {
            value = Objects.requireNonNull(type.defaultValueSupplier.apply(getExposedHolder()), "Default attachment value");
            attachments().put(type, value);
        }
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> @Nullable T setData(AttachmentType<T> type, T data) {
        Objects.requireNonNull(data);
        return (T) attachments().put(type, data);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> @Nullable T removeData(AttachmentType<T> type) {
        return attachments == null ? null : (T) attachments.remove(type);
    }

    /** The saved attachments keyed by type id, or null when none is saved. */
    @Nullable
    public final CompoundTag serializeAttachments(HolderLookup.Provider provider) {
        if (attachments == null) return null;
        CompoundTag tag = null;
        for (Map.Entry<AttachmentType<?>, Object> entry : attachments.entrySet()) {
            Tag written = write(entry.getKey(), entry.getValue(), provider);
            if (written == null) continue;
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(entry.getKey());
            if (id == null) throw new IllegalStateException("Unregistered serializable attachment type");
            if (tag == null) tag = new CompoundTag();
            tag.put(id.toString(), written);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> @Nullable Tag write(AttachmentType<T> type, Object value, HolderLookup.Provider provider) {
        return type.serializer == null ? null : type.serializer.write((T) value, provider);
    }

    /** Reads each entry whose id names a registered serializable type; others are logged and skipped. */
    public final void deserializeAttachments(HolderLookup.Provider provider, CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            AttachmentType<?> type = id == null ? null : NeoForgeRegistries.ATTACHMENT_TYPES.get(id);
            if (type == null) {
                LOGGER.error("Encountered unknown attachment type {}; skipping it", key);
                continue;
            }
            if (type.serializer == null) {
                LOGGER.error("Attachment type {} has no serializer; skipping it", key);
                continue;
            }
            try {
                attachments().put(type, read(type, tag.get(key), provider));
            } catch (RuntimeException e) {
                LOGGER.error("Failed to deserialize attachment {}", key, e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T, S extends Tag> T read(AttachmentType<T> type, Tag tag, HolderLookup.Provider provider) {
        return ((IAttachmentSerializer<S, T>) type.serializer).read(getExposedHolder(), (S) tag, provider);
    }
}
