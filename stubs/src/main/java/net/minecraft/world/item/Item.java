// Stand-in for Minecraft's net.minecraft.world.item.Item: a kind of item, compared by identity.
package net.minecraft.world.item;

import org.jetbrains.annotations.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    public static final int DEFAULT_MAX_STACK_SIZE = 64;
    private final int maxStackSize;

    public Item() {
        this(new Properties());
    }

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    /** The item a block places, or air when the block has none. */
    public static Item byBlock(Block block) {
        return BlockItem.BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** A stack of one of this item. */
    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public int getMaxStackSize(ItemStack stack) {
        return maxStackSize;
    }

    /** "item.namespace.path" from the registry name ("item.unregistered" before registration). */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    /** The player uses the item in a hand (not on a block); plain items do nothing. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.pass(player.getItemInHand(hand));
    }

    /** The player uses the item on a block; plain items do nothing. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? super.toString() : id.toString();
    }

    /** Item settings; only the stack size matters here. */
    /** What a tooltip is made in: the level's registries, when there is a level. */
    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        @Nullable
        HolderLookup.Provider registries();

        static TooltipContext of(@Nullable Level level) {
            return level == null ? EMPTY : level::registryAccess;
        }
    }

    public static class Properties {
        int maxStackSize = DEFAULT_MAX_STACK_SIZE;

        public Properties stacksTo(int size) {
            if (size < 1 || size > 99) throw new IllegalArgumentException("Stack size must be 1..99: " + size);
            this.maxStackSize = size;
            return this;
        }

        public Properties durability(int damage) {
            this.maxStackSize = 1;
            return this;
        }
    }
}
