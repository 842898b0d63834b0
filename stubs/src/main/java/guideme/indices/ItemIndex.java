// Stand-in for GuideME's guideme.indices.ItemIndex: which guide page explains an item, built from the guide pages'
// front matter; only the lookup this mod's mixin wraps.
package guideme.indices;

import guideme.PageAnchor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class ItemIndex {
    /** The folder of the guide pages: assets/<namespace>/guides/<page path> is the page <namespace>:<page path>. */
    private static final String FOLDER = "guides";

    private final Map<ResourceLocation, PageAnchor> pages = new HashMap<>();

    /**
     * Indexes the Markdown guide pages of the resources by the item ids their YAML front matter lists under item_ids
     * (a block list, one "- namespace:path" a line); of two pages naming one item, the first found keeps it.
     */
    public ItemIndex(ResourceManager resources) {
        resources.listResources(FOLDER, id -> id.getPath().endsWith(".md")).forEach((id, page) -> {
            PageAnchor anchor = new PageAnchor(ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                    id.getPath().substring(FOLDER.length() + 1)));
            for (String item : itemIds(page)) pages.putIfAbsent(ResourceLocation.parse(item), anchor);
        });
    }

    /** The page anchor of the page that explains the item with this id, or null. */
    public Object get(Object itemId) {
        return pages.get(itemId);
    }

    /** The item_ids entries of a page's front matter (the lines between its first line "---" and the next "---"). */
    private static List<String> itemIds(Resource page) {
        List<String> ids = new ArrayList<>();
        try (BufferedReader reader = page.openAsReader()) {
            String line = reader.readLine();
            if (line == null || !line.strip().equals("---")) return ids;
            boolean inItemIds = false;
            while ((line = reader.readLine()) != null && !line.strip().equals("---")) {
                String entry = line.strip();
                if (inItemIds && entry.startsWith("-")) ids.add(entry.substring(1).strip());
                else if (!entry.isEmpty()) inItemIds = entry.equals("item_ids:");
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return ids;
    }
}
