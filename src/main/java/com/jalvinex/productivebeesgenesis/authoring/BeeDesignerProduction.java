/*
 * Edits a bee designer project JSON so that each named production node owns a set of generated
 * recipe entries. replace builds up to three recipes under a key prefix taken from the bee id and
 * node id. It rejects any key owned by other content, then swaps the node's old recipes for the
 * new ones. Recipes a node stops generating, and all recipes of a removed node, are added to
 * disabled_recipes. Each node stores its route and the recipe ids it owns, which later calls read
 * to decide what to replace.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

/** Editing for an addon production node and the recipes it generates. */
public final class BeeDesignerProduction {
    private BeeDesignerProduction(){}

    public static void replace(JsonObject project,String nodeId,boolean resourceCentrifuging,JsonArray pbOutputs,JsonObject fluid,JsonArray resources,int duration){
        // Because && binds tighter than ||, the last test fails only when both lists are empty and
        // there is no fluid, so at least one output of some kind is required.
        if(!nodeId.matches("[a-z0-9_.-]{1,64}")||pbOutputs.size()>16||resources.size()>16||duration<1||pbOutputs.size()+resources.size()==0&&fluid==null)
            throw new IllegalArgumentException("Invalid production node");
        if(!resourceCentrifuging&&fluid!=null)throw new IllegalArgumentException("Direct PB hive recipes do not support fluid output");
        ResourceLocation beeId=ResourceLocation.parse(project.get("id").getAsString());
        // For bee "mymod:ruby" and node "main" this gives
        // "mymod:bee_designer/ruby/production/main", suffixed with /comb, /items or /resources
        // below.
        String prefix=beeId.getNamespace()+":bee_designer/"+beeId.getPath()+"/production/"+nodeId;
        JsonObject recipes=BeeDesignerDocument.object(project,"recipes");
        JsonObject nodes=BeeDesignerDocument.object(project,"production_nodes");
        JsonObject oldNode=nodes.has(nodeId)?nodes.getAsJsonObject(nodeId):null;
        JsonArray oldIds=oldNode==null?new JsonArray():oldNode.getAsJsonArray("recipe_ids");
        JsonObject generated=new JsonObject();
        boolean pbOutputRecipe=!pbOutputs.isEmpty()||fluid!=null;
        // The centrifuge route has the hive yield the bee's comb, and the items recipe then
        // centrifuges that comb for duration; the direct route puts outputs on the hive recipe and
        // never uses duration.
        if(resourceCentrifuging){
            JsonObject comb=BeeDesignerDocument.recipe("productivebees:advanced_beehive");
            comb.addProperty("ingredient",beeId.toString());JsonArray results=new JsonArray();results.add(BeeDesignerDocument.itemOutput(BeeDesignerDocument.comb(beeId.toString())));comb.add("results",results);
            generated.add(prefix+"/comb",comb);
        }
        if(pbOutputRecipe){
            JsonObject output=BeeDesignerDocument.recipe(resourceCentrifuging?"productivebees:centrifuge":"productivebees:advanced_beehive");
            if(resourceCentrifuging){ output.add("ingredient",BeeDesignerDocument.comb(beeId.toString()));output.addProperty("processingTime",duration); } else output.addProperty("ingredient",beeId.toString());
            output.add(resourceCentrifuging?"outputs":"results",pbOutputs.deepCopy());if(fluid!=null)output.add("fluid",fluid.deepCopy());
            generated.add(prefix+"/items",output);
        }
        if(!resources.isEmpty()){
            JsonObject resource=BeeDesignerDocument.recipe(resourceCentrifuging?"productivebeesgenesis:resource_centrifuging":"productivebeesgenesis:resource_production");
            resource.addProperty("bee",beeId.toString());resource.add("outputs",resources.deepCopy());
            // include_pb_outputs records whether the items recipe was generated alongside this
            // one.
            if(resourceCentrifuging){resource.addProperty("processing_time",duration);resource.addProperty("include_pb_outputs",pbOutputRecipe);}
            generated.add(prefix+"/resources",resource);
        }
        // This check throws before any recipe or node entry is changed; keys already listed in
        // this node's recipe_ids may be overwritten.
        for(String id:generated.keySet()){
            if(recipes.has(id)&&!oldIds.asList().stream().anyMatch(old->id.equals(old.getAsString())))
                throw new IllegalArgumentException("Recipe is already owned by other content: "+id);
        }
        JsonArray disabled=BeeDesignerDocument.array(project,"disabled_recipes");
        // Every old id is removed; ids generated again are re-added just below, and the rest are
        // disabled, with contains preventing duplicate entries.
        for(JsonElement old:oldIds){recipes.remove(old.getAsString());if(!generated.has(old.getAsString())&&!disabled.contains(old))disabled.add(old.deepCopy());}
        JsonArray newIds=new JsonArray();
        generated.entrySet().forEach(entry->{recipes.add(entry.getKey(),entry.getValue());newIds.add(entry.getKey());});
        JsonObject node=new JsonObject();node.addProperty("route",resourceCentrifuging?"centrifuge":"direct");node.add("recipe_ids",newIds);
        nodes.add(nodeId,node);
    }
    public static void remove(JsonObject project,String nodeId){
        JsonObject nodes=BeeDesignerDocument.object(project,"production_nodes");
        // Removing an unknown node throws instead of doing nothing.
        if(!nodes.has(nodeId))throw new IllegalArgumentException("Unknown production node: "+nodeId);
        JsonObject recipes=BeeDesignerDocument.object(project,"recipes");JsonArray disabled=BeeDesignerDocument.array(project,"disabled_recipes");
        for(JsonElement id:nodes.getAsJsonObject(nodeId).getAsJsonArray("recipe_ids")){recipes.remove(id.getAsString());if(!disabled.contains(id))disabled.add(id.deepCopy());}
        nodes.remove(nodeId);
    }
}
