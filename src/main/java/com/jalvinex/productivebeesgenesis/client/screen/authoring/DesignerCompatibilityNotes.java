package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerCompatibility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

/**
 * Note rows saying whether a bundle runs on Productive Bees alone or needs Productive Bees
 * Genesis, with one row per reason naming the bees it concerns.
 */
final class DesignerCompatibilityNotes {
    /** Bees named inline per reason; the rest are counted. */
    private static final int SHOWN_BEES = 3;

    private DesignerCompatibilityNotes() {}

    static void add(DesignerFormScreen owner, BeeDesignerCompatibility.Report report) {
        if (!report.requiresGenesis()) {
            owner.note("compatibility", DesignerFormScreen.tr("compat.portable"));
            return;
        }
        owner.note("compatibility", DesignerFormScreen.tr("compat.requires_genesis"));
        // Reasons keep the report's order; each remembers its bees and the first detail found.
        Map<String, Set<String>> bees = new LinkedHashMap<>();
        Map<String, String> details = new LinkedHashMap<>();
        for (BeeDesignerCompatibility.Requirement requirement : report.requirements()) {
            bees.computeIfAbsent(requirement.reason(), reason -> new LinkedHashSet<>()).add(requirement.bee());
            details.putIfAbsent(requirement.reason(), requirement.detail());
        }
        bees.forEach((reason, ids) -> {
            List<String> named = new ArrayList<>(ids).subList(0, Math.min(SHOWN_BEES, ids.size()));
            String list = String.join(", ", named);
            if (ids.size() > named.size()) {
                list += " " + Component.translatable("designer.export_list_more", ids.size() - named.size()).getString();
            }
            owner.note("", Component.translatable("designer.compat." + reason, list, details.get(reason)));
        });
    }
}
