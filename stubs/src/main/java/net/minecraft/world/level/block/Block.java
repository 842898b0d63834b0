// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a kind of block, compared by identity.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour implements ItemLike {
    private BlockState defaultState;
    private StateDefinition<Block, BlockState> stateDefinition;

    public Block() {
        this(BlockBehaviour.Properties.of());
    }

    /** The default state starts with the first possible value of each declared property. */
    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        BlockState state = new BlockState(this);
        for (Property<?> property : builder.create().getProperties()) state = withFirstValue(state, property);
        registerDefaultState(state);
    }

    private static <T extends Comparable<T>> BlockState withFirstValue(BlockState state, Property<T> property) {
        return state.setValue(property, property.getPossibleValues().getFirst());
    }

    /** Declares the block's state properties. */
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    /** Sets the state {@link #defaultBlockState()} returns; its properties make up the state definition. */
    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        for (Property<?> property : state.getValues().keySet()) builder.add(property);
        this.stateDefinition = builder.create();
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** The block item placing this block, or air. */
    @Override
    public Item asItem() {
        Items.AIR.getClass(); // the vanilla block items exist once Items is initialised
        return Item.byBlock(this);
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? super.toString() : id.toString();
    }
}
