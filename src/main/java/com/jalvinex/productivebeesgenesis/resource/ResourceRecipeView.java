/*
 * Flattens a recipe index into an id-sorted list of views for sending over the network. Each view
 * carries the recipe id, the bee, the outputs, and a processing time that is zero for production
 * recipes. write and read use one field order, with the flag written last. The constructor's
 * length and count limits match what read accepts. budgetBytes gives a size estimate for each
 * view.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.resource.ResourceProductionRecipe.Output;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;

/** Serializable view of a resource recipe. */
public record ResourceRecipeView(ResourceLocation id,ResourceLocation bee,List<Output> outputs,
        int processingTime,boolean includePbOutputs){
    /**
     * Views built this way have includePbOutputs false.
     */
    public ResourceRecipeView(ResourceLocation id,ResourceLocation bee,List<Output> outputs,int processingTime){
        this(id,bee,outputs,processingTime,false);
    }

    /**
     * A zero processing time is what marks a view as a production recipe.
     */
    public boolean centrifuging(){return processingTime!=0;}

    public ResourceRecipeView{
        Objects.requireNonNull(id);Objects.requireNonNull(bee);
        outputs=List.copyOf(outputs);
        // The 256-character limit matches the writeUtf and readUtf maximum, so any view that
        // passes here can be written.
        if(id.toString().length()>256
                ||bee.toString().length()>256
                ||processingTime<0
                ||outputs.isEmpty()||outputs.size()>16)
            throw new IllegalArgumentException("Invalid resource recipe view");
    }

    public long budgetBytes(){
        // Counts 256 base bytes plus 2 per id character; for "a:b" and "a:c" that is 256 + 2 × 6 =
        // 268, and each output then adds 128, its saved key size, and 2 per amount digit (8 for
        // 1000).
        long bytes=256L+2L*(id.toString().length()+bee.toString().length());
        for(Output output:outputs)bytes+=128L+output.key().save().sizeInBytes()
                +2L*output.exactAmount().toString().length();
        return bytes;
    }

    /**
     * Fields are read in the order write sends them, and the flag comes last, after the outputs.
     */
    public static ResourceRecipeView read(RegistryFriendlyByteBuf buffer){
        ResourceLocation id=ResourceLocation.parse(buffer.readUtf(256));
        ResourceLocation bee=ResourceLocation.parse(buffer.readUtf(256));
        // A negative processing time is not checked here; the constructor rejects it.
        int processingTime=buffer.readVarInt();int size=buffer.readVarInt();
        if(size<1||size>16)
            throw new IllegalArgumentException("Invalid output count");
        List<Output> outputs=new ArrayList<>(size);
        for(int i=0;i<size;i++)outputs.add(ResourceOutputCodecs.read(buffer));
        return new ResourceRecipeView(id,bee,outputs,processingTime,buffer.readBoolean());
    }

    public void write(RegistryFriendlyByteBuf buffer){
        buffer.writeUtf(id.toString(),256);
        buffer.writeUtf(bee.toString(),256);
        buffer.writeVarInt(processingTime);buffer.writeVarInt(outputs.size());
        for(Output output:outputs)ResourceOutputCodecs.write(buffer,output);
        buffer.writeBoolean(includePbOutputs);
    }

    public static List<ResourceRecipeView> collect(ResourceRecipeIndex index){
        List<ResourceRecipeView> result=new ArrayList<>();
        // Production recipes become views with processing time 0 and the flag false.
        for(ResourceLocation bee:index.beeTypes()){for(RecipeHolder<ResourceProductionRecipe> recipe:index.forBee(bee))
            result.add(new ResourceRecipeView(recipe.id(),bee,recipe.value().outputs(),0));}
        // Only the first centrifuge recipe per bee in id order becomes a view, the same one
        // centrifugeForBee returns.
        Set<ResourceLocation> centrifugedBees=new HashSet<>();
        for(RecipeHolder<ResourceCentrifugeRecipe> holder:index.centrifugeRecipes()){
            ResourceCentrifugeRecipe recipe=holder.value();
            if(centrifugedBees.add(recipe.bee()))result.add(new ResourceRecipeView(holder.id(),recipe.bee(),
                    recipe.outputs(),recipe.processingTime(),recipe.includePbOutputs()));
        }
        // Sorting by id string gives the same list order on each call for the same index.
        result.sort(Comparator.comparing(view->view.id().toString()));
        // The whole list goes through the catalog budget check before an immutable copy is
        // returned.
        ResourceCatalogBuffer.checkBudget(result);return List.copyOf(result);
    }
}
