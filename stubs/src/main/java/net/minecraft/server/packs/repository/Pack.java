// Stand-in for Minecraft's net.minecraft.server.packs.repository.Pack: a pack the repository knows (its location,
// pack.mcmeta metadata and how to open it).
package net.minecraft.server.packs.repository;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;
import com.mojang.serialization.JsonOps;
import org.jetbrains.annotations.Nullable;

public class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selectionConfig;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
        this.selectionConfig = selectionConfig;
    }

    /** The pack with the metadata of its pack.mcmeta; null when that file is missing or unreadable. */
    public static @Nullable Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type,
                                                   PackSelectionConfig selectionConfig) {
        // The type argument is ignored here, so no pack is checked against the game's pack format;
        // Minecraft uses it to work out whether the pack is compatible.
        Metadata metadata = readPackMetadata(location, resources);
        return metadata == null ? null : new Pack(location, resources, metadata, selectionConfig);
    }

    public static @Nullable Metadata readPackMetadata(PackLocationInfo location, ResourcesSupplier resources) {
        try (PackResources pack = resources.openPrimary(location)) {
            IoSupplier<InputStream> meta = pack.getRootResource(PackResources.PACK_META);
            if (meta == null) return null;
            JsonObject section;
            try (Reader reader = new InputStreamReader(meta.get(), StandardCharsets.UTF_8)) {
                section = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("pack");
            }
            if (section == null || !section.has("pack_format")) return null;
            JsonElement description = section.get("description");
            Component text = description == null ? Component.empty()
                    : ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, description).result().orElse(Component.literal(description.toString()));
            return new Metadata(text, section.get("pack_format").getAsInt());
        } catch (Exception e) {
            // Any failure, including a missing pack.mcmeta, gives null here without a log, where
            // Minecraft logs a warning.
            return null;
        }
    }

    public PackLocationInfo location() {
        return location;
    }

    public String getId() {
        return location.id();
    }

    public Component getTitle() {
        return location.title();
    }

    public Component getDescription() {
        return metadata.description();
    }

    public PackSource getPackSource() {
        return location.source();
    }

    public boolean isRequired() {
        return selectionConfig.required();
    }

    public boolean isFixedPosition() {
        return selectionConfig.fixedPosition();
    }

    public Position getDefaultPosition() {
        return selectionConfig.defaultPosition();
    }

    public PackSelectionConfig selectionConfig() {
        return selectionConfig;
    }

    public PackResources open() {
        return resources.openFull(location, metadata);
    }

    @Override
    public String toString() {
        return "Pack[" + getId() + "]";
    }

    public record Metadata(Component description, int format) {
    }

    public enum Position {
        TOP,
        BOTTOM
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);

        PackResources openFull(PackLocationInfo location, Metadata metadata);
    }
}
