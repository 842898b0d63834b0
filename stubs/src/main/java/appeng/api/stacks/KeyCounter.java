// Stand-in for AE2's appeng.api.stacks.KeyCounter: amounts per ME key (a key at amount 0 is dropped), only the members this mod calls.
package appeng.api.stacks;

import it.unimi.dsi.fastutil.objects.Object2LongLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import java.util.Iterator;

public final class KeyCounter implements Iterable<Object2LongMap.Entry<AEKey>> {
    private final Object2LongLinkedOpenHashMap<AEKey> amounts = new Object2LongLinkedOpenHashMap<>();

    public void add(AEKey key, long amount) {
        long next = amounts.getLong(key) + amount;
        // Unlike AE2's KeyCounter, which keeps zero entries until removeZeros is called, this stub
        // drops them at once, so size counts only nonzero keys.
        if (next == 0L) amounts.removeLong(key);
        else amounts.put(key, next);
    }

    public void remove(AEKey key, long amount) {
        add(key, -amount);
    }

    public long get(AEKey key) {
        return amounts.getLong(key);
    }

    public void addAll(KeyCounter other) {
        for (Object2LongMap.Entry<AEKey> entry : other) add(entry.getKey(), entry.getLongValue());
    }

    public int size() {
        return amounts.size();
    }

    @Override
    public Iterator<Object2LongMap.Entry<AEKey>> iterator() {
        return amounts.object2LongEntrySet().fastIterator();
    }
}
