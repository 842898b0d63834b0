/*
 * Presents the chemical balances of a resource account as a Mekanism chemical handler that can be
 * read and drained but not filled. Every query first calls refresh, which gets the account through
 * the port and checks that chemical output and extraction are allowed. The tank list comes from
 * the account's available map and is sorted so that tank indices stay stable. Extraction removes
 * the amount from the account only when the action executes. invalidate detaches the handler so
 * that later queries find no account.
 */
package com.jalvinex.productivebeesgenesis.resource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mekanism.api.Action;
import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

final class ResourceChemicalOutput implements IChemicalHandler {

    private ResourceOutputAccess port;
    /**
     * The map instance seen at the last refresh, compared by identity so an unchanged instance
     * skips all rebuilding.
     */
    private Map<ResourceKey, Long> observed;
    private List<Entry> entries = List.of();

    ResourceChemicalOutput(ResourceOutputAccess port) {
        this.port = port;
    }

    /**
     * After this, refresh always returns null, so reads give EMPTY or 0 and extraction does
     * nothing; getChemicalTanks still reports 1.
     */
    void invalidate() {
        this.port = null;
        this.observed = null;
        this.entries = List.of();
    }

    /**
     * Returns the usable account, or null after clearing the cached tanks when there is no port,
     * no account, or output or extraction is not allowed.
     */
    private ResourceAccount refresh() {
        ResourceAccount account = port == null ? null : port.account();
        if (account == null || !port.outputAllowed(ResourceNativeType.CHEMICAL)
                || !account.canExtract(port.reference())) {
            observed = null;
            entries = List.of();
            return null;
        }
        Map<ResourceKey, Long> available = account.available();
        if (observed == available) return account;
        // Rebuild the tank list only when the set of keys changed.
        if (observed == null || !observed.keySet().equals(available.keySet())) {
            ArrayList<Entry> result = new ArrayList<>();
            for (ResourceKey key : available.keySet()) {
                Chemical chemical = resolve(key);
                if (chemical != null) result.add(new Entry(key, chemical));
            }
            // Sorting by the key's string keeps tank indices from depending on map iteration
            // order.
            result.sort(Comparator.comparing(entry -> entry.key().toString()));
            entries = List.copyOf(result);
        }
        observed = available;
        return account;
    }

    /**
     * Only version 1 keys of the chemical kind are accepted, and only when the payload holds
     * exactly the tag "id" naming a registered, non-empty chemical; otherwise null, and the key
     * gets no tank.
     */
    private static Chemical resolve(ResourceKey key) {
        if (key.version() != 1 || !key.kind().toString()
                .equals("productivebeesgenesis:chemical")) return null;
        CompoundTag payload = key.payload();
        if (!payload.getAllKeys().equals(Set.of("id"))) return null;
        ResourceLocation id = ResourceLocation.tryParse(payload.getString("id"));
        if (id == null || !MekanismAPI.CHEMICAL_REGISTRY.containsKey(id)) return null;
        Chemical chemical = MekanismAPI.CHEMICAL_REGISTRY.get(id);
        return chemical.isEmptyType() ? null : chemical;
    }

    @Override
    public int getChemicalTanks() {
        refresh();
        // At least one tank is always reported: with no entries this returns 1, and tank 0 then
        // reads as EMPTY.
        return Math.max(1, entries.size());
    }

    @Override
    public ChemicalStack getChemicalInTank(int tank) {
        ResourceAccount account = refresh();
        if (account == null || tank < 0 || tank >= entries.size()) return ChemicalStack.EMPTY;
        Entry entry = entries.get(tank);
        // The amount is read live from the account, and is 0 if the key has left the map since the
        // list was built.
        return new ChemicalStack(entry.chemical().getAsHolder(),
                account.available().getOrDefault(entry.key(), 0L));
    }

    @Override
    public void setChemicalInTank(int tank, ChemicalStack stack) {}

    @Override
    public boolean isValid(int tank, ChemicalStack stack) {
        return false;
    }

    @Override
    public ChemicalStack insertChemical(int tank, ChemicalStack stack, Action action) {
        return stack.copy();
    }

    @Override
    public long getChemicalTankCapacity(int tank) {
        refresh();
        // Every valid index shares the port's single capacity, including the placeholder tank 0
        // when the list is empty.
        return port != null && tank >= 0 && tank < Math.max(1, entries.size()) ? port.capacity() : 0;
    }

    @Override
    public ChemicalStack extractChemical(int tank, long amount, Action action) {
        ResourceAccount account = refresh();
        if (account == null || amount <= 0 || tank < 0 || tank >= entries.size()) {
            return ChemicalStack.EMPTY;
        }
        Entry entry = entries.get(tank);
        // A per-key permission check, on top of the account-wide check done in refresh.
        if (!account.canExtract(port.reference(), entry.key())) return ChemicalStack.EMPTY;
        // The request is capped by the balance: asking for 500 with 200 available yields 200.
        long available = Math.min(amount, account.available().getOrDefault(entry.key(), 0L));
        if (available <= 0) return ChemicalStack.EMPTY;
        ChemicalStack simulated = new ChemicalStack(entry.chemical().getAsHolder(), available);
        // A simulated action returns the same stack without touching the account.
        if (action.execute()) account.extract(port.reference(), entry.key(), available);
        return simulated;
    }

    private record Entry(ResourceKey key, Chemical chemical) {}
}
