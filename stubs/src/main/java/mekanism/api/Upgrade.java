// Stand-in for Mekanism's mekanism.api.Upgrade: the machine upgrade kinds with their install limits, only the members this mod calls.
package mekanism.api;

import java.util.Locale;

public enum Upgrade {
    SPEED(8),
    ENERGY(8),
    FILTER(1),
    CHEMICAL(8),
    MUFFLING(4),
    ANCHOR(1),
    STONE_GENERATOR(1);

    private final int maxStack;

    Upgrade(int maxStack) {
        this.maxStack = maxStack;
    }

    /** Most upgrades of this kind one machine can hold. */
    public int getMax() {
        return maxStack;
    }

    public String getRawName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String getTranslationKey() {
        return "upgrade.mekanism." + getRawName();
    }

    public static Upgrade byName(String name) {
        for (Upgrade upgrade : values()) {
            if (upgrade.getRawName().equals(name)) {
                return upgrade;
            }
        }
        return null;
    }
}
