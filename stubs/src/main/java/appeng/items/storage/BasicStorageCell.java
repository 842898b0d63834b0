// Stand-in for AE2's appeng.items.storage.BasicStorageCell: a storage cell item of fixed byte size for one key type; its contents live in a data component of the stack.
package appeng.items.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.cells.ISaveProvider;
import appeng.api.storage.cells.StorageCell;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public class BasicStorageCell extends Item {
    /** The stored keys and amounts of a cell stack, in insertion order. */
    private static final DataComponentType<Map<AEKey, Long>> CONTENTS = new DataComponentType<>() {
        @Override
        public String toString() {
            return "ae2:storage_cell_contents";
        }
    };

    private final AEKeyType keyType;
    private final long totalBytes;
    private final long bytesPerType;
    private final int maxTypes;

    public BasicStorageCell(AEKeyType keyType, long totalBytes, long bytesPerType, int maxTypes) {
        this.keyType = keyType;
        this.totalBytes = totalBytes;
        this.bytesPerType = bytesPerType;
        this.maxTypes = maxTypes;
    }

    public StorageCell openInventory(ItemStack stack, @Nullable ISaveProvider container) {
        return new Inventory(stack, container);
    }

    private final class Inventory implements StorageCell {
        private final ItemStack stack;
        @Nullable private final ISaveProvider container;
        private final KeyCounter contents = new KeyCounter();

        Inventory(ItemStack stack, @Nullable ISaveProvider container) {
            this.stack = stack;
            this.container = container;
            Map<AEKey, Long> saved = stack.get(CONTENTS);
            if (saved != null) saved.forEach(contents::add);
        }

        /** Bytes used by all stored keys except the given one. */
        private long usedBytesWithout(AEKey skipped) {
            long used = 0L;
            for (Object2LongMap.Entry<AEKey> entry : contents) {
                if (entry.getKey().equals(skipped)) continue;
                used += bytesPerType + ceilDiv(entry.getLongValue(), entry.getKey().getType().getAmountPerByte());
            }
            return used;
        }

        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            // Only the key type is checked here; AE2's cell also turns away storage cells that
            // still hold contents.
            if (amount <= 0L || !keyType.contains(what)) return 0L;
            long stored = contents.get(what);
            if (stored == 0L && contents.size() >= maxTypes) return 0L;
            long freeBytes = totalBytes - usedBytesWithout(what) - bytesPerType;
            if (freeBytes <= 0L) return 0L;
            long perByte = what.getType().getAmountPerByte();
            long capacity = freeBytes > Long.MAX_VALUE / perByte ? Long.MAX_VALUE : freeBytes * perByte;
            long inserted = Math.min(amount, Math.max(0L, capacity - stored));
            if (inserted > 0L && mode == Actionable.MODULATE) {
                contents.add(what, inserted);
                changed();
            }
            return inserted;
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            if (amount <= 0L || what == null) return 0L;
            long extracted = Math.min(amount, contents.get(what));
            if (extracted > 0L && mode == Actionable.MODULATE) {
                contents.remove(what, extracted);
                changed();
            }
            return extracted;
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            out.addAll(contents);
        }

        /**
         * Without a save provider, AE2's cell writes the change to its stack at once; this stub
         * keeps it in memory until persist is called.
         */
        private void changed() {
            if (container != null) container.saveChanges();
        }

        @Override
        public void persist() {
            Map<AEKey, Long> saved = new LinkedHashMap<>();
            for (Object2LongMap.Entry<AEKey> entry : contents) saved.put(entry.getKey(), entry.getLongValue());
            stack.set(CONTENTS, saved.isEmpty() ? null : Collections.unmodifiableMap(saved));
        }

        @Override
        public Component getDescription() {
            return stack.getHoverName();
        }
    }

    private static long ceilDiv(long amount, long perByte) {
        return (amount + perByte - 1) / perByte;
    }
}
