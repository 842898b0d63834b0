/*
 * Builds an immutable lookup over resource recipes, tagged with a revision number the caller
 * supplies. build groups production recipes by bee and keys centrifuge recipes by bee. Both
 * collections are sorted by id string first, so list order and the centrifuge recipe kept for each
 * bee are the same for the same input. An id that appears twice anywhere across the two
 * collections is rejected. Queries return the stored immutable collections, with an empty list or
 * null for an unknown bee.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.jalvinex.productivebeesgenesis.util.PbDataComponents;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

/** Immutable views over resource production and centrifuge recipes. */
public final class ResourceRecipeIndex{
    /**
     * byBee holds one id-sorted, immutable list of production recipes per bee.
     */
    private final long revision;private final Map<ResourceLocation,List<RecipeHolder<ResourceProductionRecipe>>> byBee;
    private final Map<ResourceLocation,RecipeHolder<ResourceCentrifugeRecipe>> centrifuging;
    /**
     * Every centrifuge recipe in id order, including those that lost the per-bee slot in
     * centrifuging.
     */
    private final List<RecipeHolder<ResourceCentrifugeRecipe>> centrifugeRecipes;
    private ResourceRecipeIndex(long revision,Map<ResourceLocation,List<RecipeHolder<ResourceProductionRecipe>>> byBee,
            Map<ResourceLocation,RecipeHolder<ResourceCentrifugeRecipe>> centrifuging,
            List<RecipeHolder<ResourceCentrifugeRecipe>> centrifugeRecipes){this.revision=revision;
        this.byBee=Map.copyOf(byBee);this.centrifuging=Map.copyOf(centrifuging);
        this.centrifugeRecipes=List.copyOf(centrifugeRecipes);}

    /**
     * Same as the three-argument build with no centrifuge recipes.
     */
    public static ResourceRecipeIndex build(long revision,
            Collection<RecipeHolder<ResourceProductionRecipe>> recipes){
        return build(revision,recipes,List.of());
    }

    public static ResourceRecipeIndex build(long revision,
            Collection<RecipeHolder<ResourceProductionRecipe>> recipes,
            Collection<RecipeHolder<ResourceCentrifugeRecipe>> centrifugeRecipes){
        // Negative revisions are rejected; zero is allowed.
        if(revision<0)throw new IllegalArgumentException("Invalid recipe revision");
        Map<ResourceLocation,List<RecipeHolder<ResourceProductionRecipe>>> map=new HashMap<>();
        // This set is shared by both loops, so a centrifuge id equal to a production id also
        // counts as a duplicate.
        Set<ResourceLocation> identities=new HashSet<>();
        // Sorting by id string fixes the order of each bee's list; for example "a:x" comes before
        // "b:y" whatever order the input collection has.
        for(RecipeHolder<ResourceProductionRecipe> holder:recipes.stream()
                .sorted(Comparator.comparing(recipe->recipe.id().toString())).toList()){
            if(!identities.add(holder.id()))throw new IllegalArgumentException("Duplicate resource recipe id");
            map.computeIfAbsent(holder.value().bee(),ignored->new ArrayList<>()).add(holder);
        }
        // Freezes each per-bee list before the constructor copies the map.
        map.replaceAll((bee,list)->List.copyOf(list));
        Map<ResourceLocation,RecipeHolder<ResourceCentrifugeRecipe>> centrifuging=new HashMap<>();
        List<RecipeHolder<ResourceCentrifugeRecipe>> centrifuge=centrifugeRecipes.stream()
                .sorted(Comparator.comparing(recipe->recipe.id().toString())).toList();
        for(RecipeHolder<ResourceCentrifugeRecipe> holder:centrifuge){
            if(!identities.add(holder.id()))throw new IllegalArgumentException("Duplicate resource recipe id");
            // putIfAbsent keeps the first recipe in sorted order; with ids "m:a" and "m:b" for one
            // bee, "m:a" is kept here while both stay in centrifugeRecipes.
            centrifuging.putIfAbsent(holder.value().bee(),holder);
        }
        return new ResourceRecipeIndex(revision,map,centrifuging,centrifuge);
    }

    public List<RecipeHolder<ResourceCentrifugeRecipe>> centrifugeRecipes(){return centrifugeRecipes;}
    public RecipeHolder<ResourceCentrifugeRecipe> centrifugeForBee(ResourceLocation bee){
        return centrifuging.get(bee);
    }
    /**
     * Returns null when there are no centrifuge recipes, when the stack yields zero units, or when
     * the stack has no bee type component.
     */
    public RecipeHolder<ResourceCentrifugeRecipe> centrifuge(ItemStack stack){
        if(centrifuging.isEmpty()||ResourceCentrifugeRecipe.unitsForItem(stack)==0)return null;
        ResourceLocation bee=stack.get(PbDataComponents.beeType());
        return bee==null?null:centrifuging.get(bee);
    }
    public long revision(){return revision;}public Set<ResourceLocation> beeTypes(){return byBee.keySet();}
    /**
     * Unknown bees get an empty list, never null.
     */
    public List<RecipeHolder<ResourceProductionRecipe>> forBee(ResourceLocation bee){
        return byBee.getOrDefault(bee,List.of());}
}
