// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackRepository: the packs its sources offer
// (refreshed by reload()) and the ordered selection of enabled ones (bottom first).
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.server.packs.PackResources;
import org.jetbrains.annotations.Nullable;

public class PackRepository {
    private final Set<RepositorySource> sources = new LinkedHashSet<>();
    private Map<String, Pack> available = Map.of();
    private List<Pack> selected = List.of();

    public PackRepository(RepositorySource... sources) {
        this.sources.addAll(List.of(sources));
    }

    public void addPackFinder(RepositorySource source) {
        sources.add(source);
    }

    /** Asks every source again; selected packs that are gone drop out of the selection. */
    public synchronized void reload() {
        List<String> previous = getSelectedIds().stream().toList();
        // Available packs keep the order their sources gave them here, while Minecraft sorts them
        // by id.
        Map<String, Pack> found = new LinkedHashMap<>();
        for (RepositorySource source : sources) source.loadPacks(pack -> found.put(pack.getId(), pack));
        available = found;
        selected = rebuildSelected(previous);
    }

    public synchronized void setSelected(Collection<String> ids) {
        selected = rebuildSelected(ids);
    }

    public synchronized boolean addPack(String id) {
        Pack pack = available.get(id);
        if (pack == null || selected.contains(pack)) return false;
        List<Pack> next = new ArrayList<>(selected);
        next.add(pack);
        selected = List.copyOf(next);
        return true;
    }

    public synchronized boolean removePack(String id) {
        Pack pack = available.get(id);
        if (pack == null || !selected.contains(pack) || pack.isRequired()) return false;
        List<Pack> next = new ArrayList<>(selected);
        next.remove(pack);
        selected = List.copyOf(next);
        return true;
    }

    /** The named available packs in order, plus required packs that were left out. */
    private List<Pack> rebuildSelected(Collection<String> ids) {
        List<Pack> packs = new ArrayList<>();
        for (String id : ids) {
            Pack pack = available.get(id);
            if (pack != null && !packs.contains(pack)) packs.add(pack);
        }
        for (Pack pack : available.values()) {
            if (pack.isRequired() && !packs.contains(pack)) {
                if (pack.getDefaultPosition() == Pack.Position.TOP) packs.add(pack);
                else packs.addFirst(pack);
            }
        }
        return List.copyOf(packs);
    }

    public synchronized Collection<String> getAvailableIds() {
        return List.copyOf(available.keySet());
    }

    public synchronized Collection<Pack> getAvailablePacks() {
        return List.copyOf(available.values());
    }

    public synchronized Collection<String> getSelectedIds() {
        return selected.stream().map(Pack::getId).toList();
    }

    public synchronized Collection<Pack> getSelectedPacks() {
        return selected;
    }

    public synchronized boolean isAvailable(String id) {
        return available.containsKey(id);
    }

    public synchronized @Nullable Pack getPack(String id) {
        return available.get(id);
    }

    /** Opens every selected pack, bottom first. */
    public synchronized List<PackResources> openAllSelected() {
        return selected.stream().map(Pack::open).toList();
    }
}
