// Stand-in for Mekanism's mekanism.common.tile.component.TileComponentUpgrade: the upgrades installed in a machine, only the members this mod calls.
package mekanism.common.tile.component;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import mekanism.api.Upgrade;
import mekanism.common.tile.base.TileEntityMekanism;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/**
 * Upgrades change here only through addUpgrades, removeUpgrade, setUpgrades and read, because this
 * stub has no upgrade slot and keeps the empty default tickServer; Mekanism's component also
 * installs upgrades placed in its upgrade slot over several ticks. It also keeps the empty default
 * collectImplicitComponents, so a broken machine's item carries no upgrades here, unlike Mekanism,
 * where it keeps them.
 */
public class TileComponentUpgrade implements ITileComponent {

    private final TileEntityMekanism tile;
    private final Set<Upgrade> supported;
    private final Map<Upgrade, Integer> upgrades = new EnumMap<>(Upgrade.class);

    public TileComponentUpgrade(TileEntityMekanism tile, Set<Upgrade> supported) {
        this.tile = tile;
        this.supported = supported.isEmpty() ? EnumSet.noneOf(Upgrade.class) : EnumSet.copyOf(supported);
        tile.addComponent(this);
    }

    public boolean supports(Upgrade upgrade) {
        return supported.contains(upgrade);
    }

    public Set<Upgrade> getSupportedTypes() {
        return Collections.unmodifiableSet(supported);
    }

    public int getUpgrades(Upgrade upgrade) {
        return upgrades.getOrDefault(upgrade, 0);
    }

    public boolean isUpgradeInstalled(Upgrade upgrade) {
        return getUpgrades(upgrade) > 0;
    }

    public Set<Upgrade> getInstalledTypes() {
        Set<Upgrade> installed = EnumSet.noneOf(Upgrade.class);
        upgrades.forEach((upgrade, count) -> {
            if (count > 0) {
                installed.add(upgrade);
            }
        });
        return installed;
    }

    /**
     * Installs up to {@code maxAvailable} of the upgrade, never above its maximum; returns how
     * many were installed.
     */
    public int addUpgrades(Upgrade upgrade, int maxAvailable) {
        if (!supports(upgrade) || maxAvailable <= 0) {
            return 0;
        }
        int current = getUpgrades(upgrade);
        int toAdd = Math.min(upgrade.getMax() - current, maxAvailable);
        if (toAdd > 0) {
            upgrades.put(upgrade, current + toAdd);
            changed(upgrade);
        }
        return Math.max(0, toAdd);
    }

    /** Removes one (or every) installed upgrade of the kind. */
    public void removeUpgrade(Upgrade upgrade, boolean removeAll) {
        int current = getUpgrades(upgrade);
        if (current > 0) {
            int next = removeAll ? 0 : current - 1;
            if (next == 0) {
                upgrades.remove(upgrade);
            } else {
                upgrades.put(upgrade, next);
            }
            changed(upgrade);
        }
    }

    /** Replaces the installed upgrades (unsupported kinds are dropped, counts capped at the maximum). */
    public void setUpgrades(Map<Upgrade, Integer> newUpgrades) {
        Set<Upgrade> touched = EnumSet.noneOf(Upgrade.class);
        touched.addAll(upgrades.keySet());
        upgrades.clear();
        newUpgrades.forEach((upgrade, count) -> {
            if (supports(upgrade) && count != null && count > 0) {
                upgrades.put(upgrade, Math.min(count, upgrade.getMax()));
                touched.add(upgrade);
            }
        });
        for (Upgrade upgrade : touched) {
            changed(upgrade);
        }
    }

    public Map<Upgrade, Integer> getUpgrades() {
        return Collections.unmodifiableMap(upgrades);
    }

    private void changed(Upgrade upgrade) {
        tile.recalculateUpgrades(upgrade);
        tile.markForSave();
    }

    @Override
    public void read(CompoundTag nbt, HolderLookup.Provider provider) {
        if (!nbt.contains("upgrades")) {
            return;
        }
        CompoundTag saved = nbt.getCompound("upgrades");
        Map<Upgrade, Integer> loaded = new EnumMap<>(Upgrade.class);
        for (Upgrade upgrade : Upgrade.values()) {
            if (saved.contains(upgrade.getRawName())) {
                loaded.put(upgrade, saved.getInt(upgrade.getRawName()));
            }
        }
        setUpgrades(loaded);
    }

    @Override
    public void write(CompoundTag nbt, HolderLookup.Provider provider) {
        CompoundTag saved = new CompoundTag();
        upgrades.forEach((upgrade, count) -> saved.putInt(upgrade.getRawName(), count));
        nbt.put("upgrades", saved);
    }
}
