/*
 * Checks user-chosen datapack export names against characters and reserved device names that file
 * systems reject, and builds a default name from the exported bee identities, the variant and the
 * current time. The defaults read their identities either from a bee designer index file or from
 * productivebees JSON paths, and every suggestion is run through the same validation.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonParser;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Validates user-owned datapack names and derives a descriptive default. */
public final class BeeDesignerExportName {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private BeeDesignerExportName() {
    }

    public static String validate(String raw) {
        // Rejects blank names, names over 128 characters, a trailing dot or space, "." and "..",
        // reserved or control characters, and names whose part before the first dot is a device
        // name in any case, such as "com1.zip" or "Nul .txt" once its trailing space is stripped;
        // a name that passes is returned unchanged.
        if (raw.isBlank() || raw.length() > 128 || raw.endsWith(".") || raw.endsWith(" ")
                || raw.equals(".") || raw.equals("..")
                || raw.matches("(?s).*[<>:\"/\\\\|?*\\p{Cntrl}].*")
                || raw.split("\\.", 2)[0].stripTrailing()
                .matches("(?i:CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])")) {
            throw new IllegalArgumentException("designer.error.export_name");
        }
        return raw;
    }

    public static String suggest(Collection<String> identities, String variantId) {
        return suggest(identities, variantId, LocalDateTime.now());
    }

    static String suggest(Collection<String> identities, String variantId, LocalDateTime time) {
        // One identity becomes the subject with ':' and '/' turned into '-', several become
        // "<count>-bees", and the subject is cut to 48 characters.
        String subject = identities.size() == 1
                ? identities.iterator().next().replace(':', '-').replace('/', '-')
                : identities.size() + "-bees";
        if (subject.length() > 48) subject = subject.substring(0, 48);
        // A runtime_ variant adds "release-" and loses that prefix, so "mymod:ruby" with
        // "runtime_Full" gives "pbg-bees-release-mymod-ruby-full-" followed by the yyyyMMdd-HHmmss
        // time.
        return validate("pbg-bees-" + (variantId.startsWith("runtime_") ? "release-" : "") + subject + "-"
                + variantId.replace("runtime_", "").toLowerCase(Locale.ROOT) + "-" + TIME.format(time));
    }

    static String fromFiles(Map<String, String> files, String variantId) {
        String raw = files.get("data/productivebeesgenesis/bee_designer/index.json");
        Collection<String> identities = raw != null ? JsonParser.parseString(raw).getAsJsonObject().keySet()
                : files.entrySet().stream().filter(entry -> entry.getKey().startsWith("data/")
                && entry.getKey().matches("data/[^/]+/productivebees/.+") && entry.getKey().endsWith(".json"))
                .filter(entry -> !JsonParser.parseString(entry.getValue()).getAsJsonObject().has("pbg_migrated_to"))
                .map(entry -> {
                    String[] parts = entry.getKey().split("/", 4);
                    return parts[1] + ":" + parts[3].substring(0, parts[3].length() - 5);
                }).toList();
        // When no bee files are found, "bee-recipes" serves as the subject.
        if (raw == null && identities.isEmpty()) identities = List.of("bee-recipes");
        return suggest(identities, variantId);
    }
}
