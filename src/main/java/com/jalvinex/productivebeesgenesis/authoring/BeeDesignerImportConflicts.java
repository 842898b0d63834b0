/*
 * Finds other bee identities whose translation key equals that of a given identity, among world
 * bees and batch documents; any collision blocks keeping the identity.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/** Display-name collisions of a bee identity with world bees and the other documents of a collection. */
public record BeeDesignerImportConflicts(
        boolean worldIdentity, boolean localDraft, List<String> nameCollisions) {
    /**
     * Both collections are merged and deduplicated, the identity itself is excluded, and matches
     * are sorted. The two flags only record whether the identity appears in each collection.
     */
    public static BeeDesignerImportConflicts inspect(
            String identity, Collection<String> worldItems, Collection<String> localDrafts) {
        String name = BeeDesignerDocument.translationKey(identity);
        List<String> collisions = Stream.concat(
                        worldItems.stream(), localDrafts.stream())
                .distinct()
                .filter(other -> !other.equals(identity)
                        && BeeDesignerDocument.translationKey(other).equals(name))
                .sorted()
                .toList();
        return new BeeDesignerImportConflicts(
                worldItems.contains(identity), localDrafts.contains(identity), collisions);
    }

    public boolean canKeepIdentity() {
        return nameCollisions.isEmpty();
    }
}
