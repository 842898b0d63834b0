// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent: posted once on each mod bus by
// the loader; records capability providers for blocks, block entity types, entity types and items.
package net.neoforged.neoforge.capabilities;

import java.util.Objects;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    public RegisterCapabilitiesEvent() {}

    public <T, C> void registerBlock(BlockCapability<T, C> capability, IBlockCapabilityProvider<T, C> provider, Block... blocks) {
        Objects.requireNonNull(provider);
        if (blocks.length == 0) throw new IllegalArgumentException("Must register at least one block");
        for (Block block : blocks) capability.addBlockProvider(Objects.requireNonNull(block), provider);
    }

    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability, BlockEntityType<BE> blockEntityType,
                                                                   ICapabilityProvider<? super BE, C, T> provider) {
        capability.addBlockEntityProvider(Objects.requireNonNull(blockEntityType), Objects.requireNonNull(provider));
    }

    public <T, C, E extends Entity> void registerEntity(EntityCapability<T, C> capability, EntityType<E> entityType,
                                                        ICapabilityProvider<? super E, C, T> provider) {
        capability.addProvider(Objects.requireNonNull(entityType), Objects.requireNonNull(provider));
    }

    public <T, C> void registerItem(ItemCapability<T, C> capability, ICapabilityProvider<ItemStack, C, T> provider, ItemLike... items) {
        Objects.requireNonNull(provider);
        if (items.length == 0) throw new IllegalArgumentException("Must register at least one item");
        for (ItemLike item : items) capability.addProvider(Objects.requireNonNull(item.asItem()), provider);
    }

    public boolean isBlockRegistered(BlockCapability<?, ?> capability, Block block) {
        return capability.hasProviders(block);
    }

    public boolean isBlockEntityRegistered(BlockCapability<?, ?> capability, BlockEntityType<?> type) {
        return capability.hasProviders(type);
    }

    public boolean isEntityRegistered(EntityCapability<?, ?> capability, EntityType<?> entityType) {
        return capability.hasProviders(entityType);
    }

    public boolean isItemRegistered(ItemCapability<?, ?> capability, ItemLike item) {
        return capability.hasProviders(item.asItem());
    }
}
