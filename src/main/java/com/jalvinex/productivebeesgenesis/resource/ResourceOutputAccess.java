/*
 * Gives one hive block entity a set of output handlers (chemical, FE, strict energy, an ME node,
 * and scalar outputs for optional mods) that all draw on the same account reference. find() is the
 * entry point. It returns the host's cached instance, or replaces it when that instance is closed
 * or bound to an older reference, and registers the new one with ResourceRuntime. account(),
 * capacity(), meOutputEnabled() and outputAllowed() recheck live() on every call. A reference kept
 * after the hive is removed, unloaded or rebound therefore yields null, zero or false.
 * invalidate() closes this instance, its sided views and the handlers it has built, while tick()
 * drives the native, ME, EMC and air outputs once per game tick.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2IntegrationLoader;
import com.jalvinex.productivebeesgenesis.mek.ae2.Ae2ResourceOutput;
import com.jalvinex.productivebeesgenesis.mek.ae2.IAe2OutputHostBase;
import com.jalvinex.productivebeesgenesis.resource.air.ResourceAirOutput;
import com.jalvinex.productivebeesgenesis.resource.ars.ResourceSourceOutput;
import com.jalvinex.productivebeesgenesis.resource.emc.ResourceEmcOutput;
import com.jalvinex.productivebeesgenesis.resource.experience.ResourceExperienceOutput;
import com.jalvinex.productivebeesgenesis.resource.lightning.ResourceLightningOutput;
import com.jalvinex.productivebeesgenesis.resource.souls.ResourceSoulOutput;

import java.util.EnumMap;
import java.util.Map;

import mekanism.api.chemical.IChemicalHandler;
import mekanism.api.energy.IStrictEnergyHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.energy.IEnergyStorage;

public final class ResourceOutputAccess {
    private final BlockEntity host;
    /**
     * The account reference this instance was built for; once the host reports a different
     * reference, live() fails and the next find() builds a replacement.
     */
    private final ResourceAccount.Reference source;
    /**
     * Only ever set to true, by invalidate(); a closed instance stays dead and find() swaps it
     * out.
     */
    private boolean closed;
    private Object meOutput;
    /**
     * Starts at Long.MIN_VALUE so the first tick() always differs from the current game time and
     * runs.
     */
    private long lastTick = Long.MIN_VALUE;
    private ResourceChemicalOutput chemical;
    private ResourceEnergyOutput energy;
    private ResourceStrictEnergyOutput strictEnergy;
    /**
     * Each scalar access is built together with the mod-specific wrapper over it on first request;
     * wrappers are held as Object and cast where used.
     */
    private ResourceScalarOutput sourceAccess;
    private Object sourceOutput;
    private ResourceScalarOutput soulAccess;
    private Object soulOutput;
    private ResourceScalarOutput emcAccess;
    private Object emcOutput;
    private ResourceScalarOutput experienceAccess;
    private Object experienceOutput;
    private ResourceScalarOutput highVoltageAccess;
    private ResourceScalarOutput extremeVoltageAccess;
    private Object lightningOutput;
    private Object airOutput;
    private ResourceNativeOutput nativeOutput;
    /**
     * Per-direction views sharing host and source that differ only in outputSide; the root
     * instance keeps outputSide null.
     */
    private final Map<Direction, ResourceOutputAccess> sided = new EnumMap<>(Direction.class);
    private Direction outputSide;

    /**
     * Returns this for a null side, else one cached child per direction; the parent closes its
     * children in invalidate() and configurationChanged(), and sided() does not register them with
     * ResourceRuntime.
     */
    public ResourceOutputAccess sided(Direction side) {
        if (side == null) return this;
        return sided.computeIfAbsent(side, outputSide -> {
            var access = new ResourceOutputAccess(host, source);
            access.outputSide = outputSide;
            return access;
        });
    }

    /**
     * The root instance passes a null side to the host's check; false whenever live() fails or no
     * hive host exists.
     */
    public boolean outputAllowed(ResourceNativeType type) {
        var host = ResourceHiveHost.existing(this.host);
        return live() && host != null
                && host.nativeOutput(this.host, type, outputSide);
    }

    /**
     * Drops every sided view so the next sided() call builds fresh ones, then lets the native and
     * air outputs react; this instance itself stays open.
     */
    public void configurationChanged() {
        for (var access : sided.values()) access.invalidate();
        sided.clear();
        if (nativeOutput != null) nativeOutput.changed();
        if (airOutput != null) ((ResourceAirOutput)airOutput).changed();
    }

    /**
     * Built lazily and rebuilt after clearNativeOutputs() nulls it.
     */
    public IStrictEnergyHandler strictEnergy() {
        if (strictEnergy == null) strictEnergy = new ResourceStrictEnergyOutput(this);
        return strictEnergy;
    }

    private ResourceOutputAccess(BlockEntity host, ResourceAccount.Reference source) {
        this.host = host;
        this.source = source;
    }

    public static ResourceOutputAccess find(BlockEntity entity) {
        // Works only on the server thread, and only for an entity that is still the block entity
        // at its own position in a loaded chunk; otherwise returns null.
        if (!(entity != null && entity.getLevel() instanceof ServerLevel level)
                || !level.getServer().isSameThread()) return null;
        var host = ResourceHiveHost.existing(entity);
        if (host == null
                || host.reference() == null
                || entity.isRemoved()
                || !level.getChunkSource().hasChunk(
                        entity.getBlockPos().getX() >> 4,
                        entity.getBlockPos().getZ() >> 4)
                || level.getBlockEntity(entity.getBlockPos()) != entity) return null;
        // Runs on every successful lookup, before the cached instance is checked.
        host.migrateNativeEnergy(entity);
        // The cached instance is reused unless it was closed or the host's reference changed; the
        // old one is closed first so its handlers stop serving the stale account.
        if (host.outputAccess == null
                || host.outputAccess.closed
                || !host.outputAccess.source.equals(host.reference())) {
            if (host.outputAccess != null) host.outputAccess.invalidate();
            host.outputAccess = new ResourceOutputAccess(entity, host.reference());
            ResourceRuntime.trackOutput(level.getServer(), host.outputAccess);
            // Capabilities are invalidated so neighbours drop handlers taken from the old instance
            // and query again.
            entity.invalidateCapabilities();
        }
        return host.outputAccess;
    }

    /**
     * Repeats find()'s checks and also requires the host's current reference to equal source, so a
     * rebind kills every older instance even before find() replaces it.
     */
    private boolean live() {
        if (closed) return false;
        if (!(host.getLevel() instanceof ServerLevel level)
                || !level.getServer().isSameThread()
                || host.isRemoved()
                || !level.getChunkSource().hasChunk(
                        host.getBlockPos().getX() >> 4,
                        host.getBlockPos().getZ() >> 4)
                || level.getBlockEntity(host.getBlockPos())
                        != host) return false;
        var host = ResourceHiveHost.existing(this.host);
        return host != null && source.equals(host.reference());
    }

    /**
     * Null when not live, or when the host's account lookup throws IllegalStateException.
     */
    ResourceAccount account() {
        if (!live()) return null;
        try {
            return ResourceHiveHost.existing(host).account(host);
        } catch (IllegalStateException ignored) {
            return null;
        }
    }

    ResourceAccount.Reference reference() {
        return source;
    }
    /**
     * Exposes the host only while an account resolves.
     */
    public BlockEntity sourceHost() {
        return account() == null ? null : host;
    }
    public Level getLevel() {
        return host.getLevel();
    }
    public BlockPos getBlockPos() {
        return host.getBlockPos();
    }
    public BlockState getBlockState() {
        return host.getBlockState();
    }

    long capacity() {
        return live() ? ResourceHiveHost.existing(host).capacity()
                : 0L;
    }

    public boolean meOutputEnabled() {
        return live() && ResourceHiveHost.existing(host).meOutputEnabled();
    }

    public void setChanged() {
        host.setChanged();
    }

    public void invalidateCapabilities() {
        host.invalidateCapabilities();
    }

    /**
     * Returns a copy so callers cannot change the host's stored tag.
     */
    public CompoundTag meNodeData() {
        return ResourceHiveHost.existing(host).meNodeData.copy();
    }

    /**
     * Stores a copy only while the host still carries this instance's reference, so data from a
     * stale instance cannot overwrite the newer node; the closed flag is not checked.
     */
    public void rememberMeNode(CompoundTag data) {
        var host = ResourceHiveHost.existing(this.host);
        if (host != null && source.equals(host.reference())) {
            host.meNodeData = data.copy();
            this.host.setChanged();
        }
    }

    /**
     * Null for hosts that are IAe2OutputHostBase, when not live, or when AE2 is absent; otherwise
     * one node is built lazily and kept until invalidate().
     */
    public Object meNodeHost() {
        if (host instanceof IAe2OutputHostBase) return null;
        if (!live() || !Ae2IntegrationLoader.isAe2Loaded()) return null;
        if (meOutput == null) meOutput = new Ae2ResourceOutput(this);
        return meOutput;
    }

    /**
     * Prefers the live node's own save; without a node, falls back to a copy of the host's stored
     * node data.
     */
    CompoundTag savedMeNode() {
        var data = new CompoundTag();
        if (meOutput != null) ((Ae2ResourceOutput)meOutput).save(data);
        else data.merge(meNodeData());
        return data;
    }

    /**
     * Returns false after closing itself once the host is no longer live; a second call within the
     * same game tick returns true without running outputs again, e.g. two calls at game time 1200
     * run them once.
     */
    boolean tick() {
        if (!live()) {
            invalidate();
            return false;
        }
        var time = host.getLevel().getGameTime();
        if (time == lastTick) return true;
        lastTick = time;
        if (nativeOutput == null) nativeOutput = new ResourceNativeOutput(this);
        nativeOutput.tick();
        // meNodeHost() builds the node on demand, so meOutput is set whenever this cast runs.
        if (meNodeHost() != null) ((Ae2ResourceOutput)meOutput).tick();
        // emcCapability() also builds emcOutput, which is what gets ticked.
        if (ModList.get().isLoaded("projecte")
                && emcCapability() != null) {
            ((ResourceEmcOutput)emcOutput).tick();
        }
        if (ModList.get().isLoaded("pneumaticcraft")) {
            if (airOutput == null) airOutput = new ResourceAirOutput(this);
            ((ResourceAirOutput)airOutput).tick();
        }
        return true;
    }

    /**
     * Later calls return at once because closed is already set; teardown runs native output, sided
     * views, capability handlers, then the ME node.
     */
    void invalidate() {
        if (closed) return;
        closed = true;
        if (nativeOutput != null) nativeOutput.invalidate();
        for (var access : sided.values()) {
            access.invalidate();
        }
        sided.clear();
        clearNativeOutputs();
        if (meOutput != null) ((Ae2ResourceOutput)meOutput).close();
        meOutput = null;
    }

    IChemicalHandler chemical() {
        if (chemical == null) {
            chemical = new ResourceChemicalOutput(this);
        }
        return chemical;
    }

    IEnergyStorage energy() {
        if (energy == null) {
            energy = new ResourceEnergyOutput(this);
        }
        return energy;
    }

    /**
     * Each optional-mod getter returns null when its mod is not loaded, else builds the scalar
     * access and wrapper once and reuses them.
     */
    public Object sourceCapability() {
        if (!ModList.get().isLoaded("ars_nouveau")) return null;
        if (sourceOutput == null) {
            sourceAccess = new ResourceScalarOutput(this, ResourceTypes.SOURCE);
            sourceOutput = new ResourceSourceOutput(sourceAccess);
        }
        return sourceOutput;
    }

    public Object soulCapability() {
        if (!ModList.get().isLoaded("industrialforegoingsouls")) return null;
        if (soulOutput == null) {
            soulAccess = new ResourceScalarOutput(this, ResourceTypes.SOUL);
            soulOutput = new ResourceSoulOutput(soulAccess);
        }
        return soulOutput;
    }

    public Object emcCapability() {
        if (!ModList.get().isLoaded("projecte")) return null;
        if (emcOutput == null) {
            emcAccess = new ResourceScalarOutput(this, ResourceTypes.EMC);
            emcOutput = new ResourceEmcOutput(this, emcAccess);
        }
        // Unlike the other getters, returns the wrapper's capability() rather than the wrapper
        // itself.
        return ((ResourceEmcOutput)emcOutput).capability();
    }

    public Object experienceCapability() {
        if (!ModList.get().isLoaded("experiencelib")) return null;
        if (experienceOutput == null) {
            experienceAccess = new ResourceScalarOutput(this, ResourceTypes.EXPERIENCE);
            experienceOutput = new ResourceExperienceOutput(experienceAccess);
        }
        return experienceOutput;
    }

    /**
     * Lightning keeps two scalar accesses, one per voltage tier, behind one wrapper.
     */
    public Object lightningCapability() {
        if (!ModList.get().isLoaded("ae2lt")) return null;
        if (lightningOutput == null) {
            this.highVoltageAccess = new ResourceScalarOutput(this, ResourceTypes.HIGH_VOLTAGE);
            this.extremeVoltageAccess = new ResourceScalarOutput(this, ResourceTypes.EXTREME_HIGH_VOLTAGE);
            lightningOutput = new ResourceLightningOutput(this.highVoltageAccess, this.extremeVoltageAccess);
        }
        return lightningOutput;
    }

    /**
     * Invalidates the held scalar accesses and the air, chemical, energy, strict energy and EMC
     * handlers, then nulls every field so the next getter call builds new ones; nativeOutput is
     * left to invalidate().
     */
    private void clearNativeOutputs() {
        if (airOutput != null) ((ResourceAirOutput)airOutput).invalidate();
        airOutput = null;
        if (chemical != null) chemical.invalidate();
        if (energy != null) energy.invalidate();
        if (strictEnergy != null) strictEnergy.invalidate();
        strictEnergy = null;
        if (sourceAccess != null) sourceAccess.invalidate();
        if (soulAccess != null) soulAccess.invalidate();
        if (emcAccess != null) emcAccess.invalidate();
        if (experienceAccess != null) experienceAccess.invalidate();
        if (highVoltageAccess != null) highVoltageAccess.invalidate();
        if (extremeVoltageAccess != null) extremeVoltageAccess.invalidate();
        experienceAccess = null;
        experienceOutput = null;
        highVoltageAccess = null;
        extremeVoltageAccess = null;
        lightningOutput = null;
        if (emcOutput != null) {
            ((ResourceEmcOutput)emcOutput).invalidate();
        }
        emcAccess = null;
        emcOutput = null;
        soulAccess = null;
        soulOutput = null;
        sourceAccess = null;
        sourceOutput = null;
        chemical = null;
        energy = null;
    }
}
