/*
 * Collects the catalog pages of one revision into a pending list, and swaps them into current only
 * when the last page arrives, so readers never see a partly received catalog. A malformed,
 * out-of-order, duplicate or over-budget page resets the buffer, empties current, and throws.
 */
package com.jalvinex.productivebeesgenesis.resource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** Atomic client-side replacement of a synchronized catalog revision. */
public final class ResourceCatalogBuffer {
    public static final int MAX_RECIPES = 2048;
    public static final long MAX_BYTES = 4L << 20;
    /**
     * -1 means no revision has been accepted yet. Pages with a lower revision than this are
     * dropped.
     */
    private long revision = -1;
    /**
     * Page total of the revision being assembled; 0 when nothing is pending.
     */
    private int expected;
    private long bytes;
    private final List<ResourceRecipeView> pending = new ArrayList<>();
    private final Set<ResourceLocation> ids = new HashSet<>();
    private List<ResourceRecipeView> current = List.of();

    public List<ResourceRecipeView> current() {
        return current;
    }

    public void clear() {
        revision = -1;
        reset();
    }

    private void reset() {
        expected = 0;
        bytes = 0;
        pending.clear();
        ids.clear();
        current = List.of();
    }

    /**
     * Applies the same recipe-count and byte limits as accept to a whole list at once.
     */
    public static void checkBudget(List<ResourceRecipeView> recipes) {
        if (recipes.size() > MAX_RECIPES || recipes.stream().mapToLong(ResourceRecipeView::budgetBytes).sum() > MAX_BYTES) {
            throw new IllegalArgumentException("Resource display catalog exceeds budget");
        }
    }

    public void accept(long revision, int index, int total, ResourceRecipeView recipe) {
        // Negative and stale revisions are ignored.
        if (revision < 0 || revision < this.revision) {
            return;
        }
        // Pages with total 0 or -1 carry no recipe and must have index 0. Pages with a positive
        // total need a recipe and an index below the total.
        if (total < -1 || total > MAX_RECIPES || index < 0
                || (total <= 0 ? index != 0 || recipe != null : index >= total || recipe == null)) {
            reset();
            throw new IllegalArgumentException("Invalid resource catalog page");
        }
        // Index 0 starts a revision. With a positive total the old catalog stays visible while new
        // pages arrive; totals 0 and -1 empty it at once.
        if (index == 0) {
            List<ResourceRecipeView> shown = total > 0 ? current : List.of();
            reset();
            current = shown;
            this.revision = revision;
            expected = total;
        }
        // Example: for revision 5 with total 3, after pages 0 and 1 are received pending holds 2
        // items. Only index 2 is accepted next; a repeated index 1, or a revision 6 page at index
        // 1, throws.
        if (this.revision != revision || expected != total || index != pending.size()) {
            reset();
            throw new IllegalArgumentException("Out-of-order resource catalog page");
        }
        if (total <= 0) return;
        bytes += recipe.budgetBytes();
        if (bytes > MAX_BYTES || !ids.add(recipe.id())) {
            reset();
            throw new IllegalArgumentException("Invalid resource catalog contents");
        }
        pending.add(recipe);
        if (pending.size() == total) {
            current = List.copyOf(pending);
            pending.clear();
            ids.clear();
            expected = 0;
        }
    }
}
