// Stand-in for the bee mod's cy.jdkdigital.productivebees.setup.BeeReloadListener: the loaded bee definitions (bee type id -> data tag), only the members this mod calls.
package cy.jdkdigital.productivebees.setup;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import cy.jdkdigital.productivebees.util.BeeCreator;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.jetbrains.annotations.Nullable;

public class BeeReloadListener extends SimpleJsonResourceReloadListener {
    public static final BeeReloadListener INSTANCE = new BeeReloadListener();
    /** Folder under data/<namespace>/ that holds bee definition files. */
    public static final String DIRECTORY = "productivebees";

    private volatile Map<ResourceLocation, CompoundTag> data = Map.of();

    public BeeReloadListener() {
        super(new Gson(), DIRECTORY);
    }

    /** The current bee data; each reload installs a new map instance. */
    public Map<ResourceLocation, CompoundTag> getData() {
        return data;
    }

    public @Nullable CompoundTag getData(ResourceLocation id) {
        return data.get(id);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager resourceManager, ProfilerFiller profiler) {
        apply(files);
    }

    /**
     * Loads the definition files found under data/<namespace>/productivebees/, keyed by their path
     * below that folder (e.g. "ns:group/red"). A bee's id keeps only the file name ("ns:red"); a
     * folder part is recorded in the data as "group". A definition that fails to build is skipped.
     * The new data replaces the old map as a whole.
     */
    public void apply(Map<ResourceLocation, JsonElement> files) {
        Map<ResourceLocation, CompoundTag> next = new LinkedHashMap<>();
        files.forEach((file, json) -> {
            if (!json.isJsonObject()) return;
            String path = file.getPath();
            int slash = path.lastIndexOf('/');
            ResourceLocation id = file.withPath(path.substring(slash + 1));
            try {
                CompoundTag tag = BeeCreator.create(id, json.getAsJsonObject());
                if (slash >= 0 && !tag.contains("group")) tag.putString("group", path.substring(0, slash));
                next.put(id, tag);
            } catch (RuntimeException ignored) {
                // An invalid definition does not register a bee.
            }
        });
        data = Collections.unmodifiableMap(next);
    }

    /** Installs already built bee data (e.g. data synced from a server), replacing the old map. */
    public void setData(Map<ResourceLocation, CompoundTag> values) {
        data = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }
}
