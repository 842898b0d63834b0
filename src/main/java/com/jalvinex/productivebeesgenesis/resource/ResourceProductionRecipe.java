/*
 * Defines a data-only recipe that maps a bee id to an immutable list of 1 to 16 resource outputs,
 * and registers it under one id as both its recipe type and its serializer. Recipe files are read
 * through CODEC, and network sync goes through STREAM_CODEC, which hands each output to
 * ResourceOutputCodecs. Both paths check the same output count as the compact constructor, so a
 * recipe built any way always has 1 to 16 outputs. The Recipe overrides never match an input and
 * never yield an item, so vanilla crafting cannot use it.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

@EventBusSubscriber(modid = "productivebeesgenesis")
public record ResourceProductionRecipe(ResourceLocation bee,
        List<Output> outputs) implements Recipe<RecipeInput> {
    /**
     * One id serves as the registry name for both the recipe type and the serializer.
     */
    public static final ResourceLocation ID = ResourceLocation.parse(
            "productivebeesgenesis:resource_production");
    public static final int MAX_OUTPUTS = 16;
    /**
     * toString returns the same id string that register uses for this type.
     */
    public static final RecipeType<ResourceProductionRecipe> TYPE =
            new RecipeType<>(){@Override public String toString(){return ID.toString();}};
    /**
     * Accepts 1 to 19 digits with no sign and no leading zero, so "42" becomes 42 while "0", "-5"
     * and "007" fail the pattern; encoding writes the long back with toString.
     */
    public static final Codec<Long> AMOUNT_CODEC = Codec.STRING.comapFlatMap(string -> {
                if(!string.matches("[1-9][0-9]{0,18}"))
                    return DataResult.error(() -> "amount must be a positive decimal string");
                // A 19-digit string such as "9999999999999999999" passes the pattern but overflows
                // long, so the parse failure is reported as a range error instead of being thrown.
                try{
                    return DataResult.success(Long.parseLong(string));
                }catch(NumberFormatException e){
                    return DataResult.error(() -> "amount exceeds Long.MAX_VALUE");
                }
            },
            Object::toString);
    /**
     * lazyInitialized reads Output.CODEC on first use rather than while this class's static fields
     * are initialized; the validate step rejects an empty list or one longer than MAX_OUTPUTS.
     */
    public static final MapCodec<ResourceProductionRecipe> CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    ResourceLocation.CODEC.fieldOf("bee").forGetter(ResourceProductionRecipe::bee),
                    Codec.lazyInitialized(() -> Output.CODEC).listOf()
                            .validate(outputs -> outputs.isEmpty() || outputs.size() > MAX_OUTPUTS
                                    ? DataResult.error(() -> "outputs must contain 1..16 entries")
                                    : DataResult.success(outputs))
                            .fieldOf("outputs").forGetter(ResourceProductionRecipe::outputs))
                    .apply(i, ResourceProductionRecipe::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, ResourceProductionRecipe>
            STREAM_CODEC = new StreamCodec<>(){
        // Reads the fields in the order encode writes them: bee, count, then each output.
        @Override public ResourceProductionRecipe decode(RegistryFriendlyByteBuf buffer){
            ResourceLocation bee=buffer.readResourceLocation();
            int size=buffer.readVarInt();
            // The count is checked before it sizes the ArrayList, so a bad count fails here with
            // an exception rather than allocating.
            if(size<1||size>MAX_OUTPUTS)throw new IllegalArgumentException("Invalid resource output count");
            List<Output> outputs=new ArrayList<>(size);
            for(int i=0;i<size;i++)outputs.add(ResourceOutputCodecs.read(buffer));
            return new ResourceProductionRecipe(bee,outputs);
        }
        // Must stay in step with decode; a change to the order or count encoding here breaks
        // decode.
        @Override public void encode(RegistryFriendlyByteBuf buffer,ResourceProductionRecipe recipe){
            buffer.writeResourceLocation(recipe.bee);
            buffer.writeVarInt(recipe.outputs.size());
            for(Output output:recipe.outputs)ResourceOutputCodecs.write(buffer,output);
        }
    };
    public static final RecipeSerializer<ResourceProductionRecipe> SERIALIZER =
            new RecipeSerializer<>(){
        @Override public MapCodec<ResourceProductionRecipe> codec(){return CODEC;}
        @Override public StreamCodec<RegistryFriendlyByteBuf,ResourceProductionRecipe>
                streamCodec(){return STREAM_CODEC;}
    };

    /**
     * Runs on the registry event and puts TYPE and SERIALIZER into their two registries under the
     * same ID.
     */
    @SubscribeEvent
    public static void register(RegisterEvent event){
        event.register(Registries.RECIPE_TYPE,ID,()->TYPE);
        event.register(Registries.RECIPE_SERIALIZER,ID,()->SERIALIZER);
    }

    public ResourceProductionRecipe{
        Objects.requireNonNull(bee);
        // Copying detaches the record from the caller's list, and List.copyOf throws on a null
        // element.
        outputs=List.copyOf(outputs);
        if(outputs.isEmpty()||outputs.size()>MAX_OUTPUTS)
            throw new IllegalArgumentException("Invalid outputs");
    }

    /**
     * The amount is kept as a BigInteger; amount() gives it as a long only when it fits.
     */
    public record Output(ResourceKey key,BigInteger exactAmount,double chance){
        public static final Codec<Output> CODEC = ResourceOutputCodecs.CODEC;
        /**
         * Wraps a long amount in a BigInteger so both constructors share the checks below.
         */
        public Output(ResourceKey key,long amount,double chance){
            this(key,BigInteger.valueOf(amount),chance);
        }

        /**
         * Builds a chemical key from the id before the long-amount constructor runs.
         */
        public Output(ResourceLocation chemical,long amount,double chance){
            this(ResourceKey.chemical(chemical),amount,chance);
        }

        public Output{
            Objects.requireNonNull(key);
            // The isFinite test is needed because NaN fails both range comparisons and would
            // otherwise pass; chance must lie in 0.0 to 1.0 inclusive.
            if(!ResourceTypes.declared(key)||exactAmount==null||exactAmount.signum()<=0
                    ||!Double.isFinite(chance)||chance<0.0||chance>1.0)
                throw new IllegalArgumentException("Invalid resource output");
            // Further amount rules for the key's resource type run only after the general checks
            // pass.
            ResourceExactAmounts.validate(key,exactAmount);
        }

        /**
         * longValueExact throws ArithmeticException when the amount is 2^63 or larger.
         */
        public long amount(){
            return exactAmount.longValueExact();
        }

        /**
         * A null id from chemicalId means the key is not a chemical, so this throws instead of
         * returning null.
         */
        public ResourceLocation chemical(){
            ResourceLocation id=ResourceTypes.chemicalId(key);
            if(id==null)throw new IllegalStateException("Output is not a chemical");
            return id;
        }
    }

    /**
     * Always false, so no crafting input selects this recipe.
     */
    @Override public boolean matches(RecipeInput input,Level level){return false;}
    @Override public ItemStack assemble(RecipeInput input,HolderLookup.Provider provider){
        return ItemStack.EMPTY;
    }
    @Override public boolean canCraftInDimensions(int width,int height){return false;}
    @Override public ItemStack getResultItem(HolderLookup.Provider provider){
        return ItemStack.EMPTY;
    }
    @Override public RecipeSerializer<?> getSerializer(){return SERIALIZER;}
    @Override public RecipeType<?> getType(){return TYPE;}
    /**
     * Special and never incomplete, so the recipe is not treated as a normal displayable crafting
     * recipe.
     */
    @Override public boolean isSpecial(){return true;}
    @Override public boolean isIncomplete(){return false;}
}
