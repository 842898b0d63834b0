// Stand-in for Mekanism's mekanism.common.inventory.warning.WarningTracker: the warnings a machine screen tracks, only the members this mod calls.
package mekanism.common.inventory.warning;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;

public class WarningTracker implements IWarningTracker {

    private final Map<WarningType, List<BooleanSupplier>> warnings = new EnumMap<>(WarningType.class);

    @Override
    public BooleanSupplier trackWarning(WarningType type, BooleanSupplier warningSupplier) {
        warnings.computeIfAbsent(type, t -> new ArrayList<>()).add(warningSupplier);
        return warningSupplier;
    }

    @Override
    public void clearTrackedWarnings() {
        warnings.clear();
    }

    @Override
    public boolean hasWarning() {
        for (List<BooleanSupplier> checks : warnings.values()) {
            for (BooleanSupplier check : checks) {
                if (check.getAsBoolean()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether any warning is tracked (holding or not). */
    public boolean tracksAny() {
        return !warnings.isEmpty();
    }

    @Override
    public List<Component> getWarnings() {
        List<Component> texts = new ArrayList<>();
        warnings.forEach((type, checks) -> {
            for (BooleanSupplier check : checks) {
                if (check.getAsBoolean()) {
                    texts.add(type.getText());
                    break;
                }
            }
        });
        return texts;
    }

    public enum WarningType {
        NOT_ENOUGH_ENERGY,
        NOT_ENOUGH_ENERGY_REDUCED_RATE,
        NO_MATCHING_RECIPE,
        NO_SPACE_IN_OUTPUT,
        INPUT_DOESNT_PRODUCE_OUTPUT,
        INVALID_OUTPUT;

        public Component getText() {
            return Component.translatable("gui.mekanism.warning." + name().toLowerCase(Locale.ROOT));
        }
    }
}
