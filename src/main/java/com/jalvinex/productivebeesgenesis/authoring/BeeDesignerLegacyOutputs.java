/*
 * Records a hash of each recipe whose outputs use legacy values, in a hidden field on the bee
 * instance, so later code can tell whether such a recipe is still byte-for-byte untouched. capture
 * writes the hashes once, unchanged compares a recipe against its stored hash, and rebase carries
 * those entries across recipe renames when a document is saved.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonObject;

import java.util.Map;

final class BeeDesignerLegacyOutputs {
	private static final String FIELD="_editor_preserved_output_recipes";

	private BeeDesignerLegacyOutputs() {}

	static void capture(JsonObject instance){
		// Capturing happens only once, so later edits never overwrite the first hashes.
		if(instance.has(FIELD))return;
		var preserved=new JsonObject();
		for(var entry:instance.getAsJsonObject("recipes").entrySet()){
			var recipe=entry.getValue().getAsJsonObject();
			if(hasLegacyOutput(recipe))preserved.addProperty(entry.getKey(),BeeDesignerMachineScripts.hash(recipe.toString()));
		}
		// The field is added only when at least one legacy recipe exists.
		if(!preserved.isEmpty())instance.add(FIELD,preserved);
	}

	static boolean unchanged(JsonObject instance,String recipeID,JsonObject recipe){
		// Each type check guards the next, so a missing or malformed field gives false instead of
		// an exception.
		return instance.has(FIELD)&&instance.get(FIELD).isJsonObject()&&instance.getAsJsonObject(FIELD).has(recipeID)
			&&instance.get(FIELD).getAsJsonObject().get(recipeID).isJsonPrimitive()
			&&instance.get(FIELD).getAsJsonObject().getAsJsonPrimitive(recipeID).isString()
			&&instance.get(FIELD).getAsJsonObject().get(recipeID).getAsString().equals(BeeDesignerMachineScripts.hash(recipe.toString()));
	}

	static void rebase(JsonObject editing,JsonObject saved,Map<String,String> renames){
		var preserved=new JsonObject();
		for(var rename:renames.entrySet()){
			var before=editing.getAsJsonObject("recipes").getAsJsonObject(rename.getKey());
			// Only recipes still matching their stored hash carry over; a recipe edited before the
			// rename loses its entry.
			if(before==null||!unchanged(editing,rename.getKey(),before))continue;
			var after=saved.getAsJsonObject("recipes").getAsJsonObject(rename.getValue());
			if(after!=null&&hasLegacyOutput(after))preserved.addProperty(rename.getValue(),
				BeeDesignerMachineScripts.hash(after.toString()));
		}
		// The old field is replaced wholesale, so recipes not listed in renames drop out of the
		// preserved set.
		saved.remove(FIELD);
		if(!preserved.isEmpty())saved.add(FIELD,preserved);
	}

	// Legacy outputs are inverted min/max ranges or chances above 1.
	private static boolean hasLegacyOutput(JsonObject recipe){
		var type=BeeDesignerDocument.text(recipe,"type","");
		var field=type.equals("productivebees:advanced_beehive")?"results":type.equals("productivebees:centrifuge")?"outputs":null;
		if(field==null||!recipe.has(field)||!recipe.get(field).isJsonArray())return false;
		for(var element:recipe.getAsJsonArray(field)){
			if(!element.isJsonObject())continue;
			var output=element.getAsJsonObject();
			var min=output.get("min");var max=output.get("max");
			// Both bounds must be at least 1 and inverted. For example, min 5 and max 2 count as
			// legacy, but min 0.5 and max 0.2 do not.
			if(min!=null&&max!=null&&min.isJsonPrimitive()&&max.isJsonPrimitive()&&min.getAsJsonPrimitive().isNumber()&&
				max.getAsJsonPrimitive().isNumber()&&min.getAsDouble()>=1&&max.getAsDouble()>=1&&max.getAsDouble()<min.getAsDouble())return true;
			var chance=output.get("chance");
			if(chance!=null&&chance.isJsonPrimitive()&&chance.getAsJsonPrimitive().isNumber()){
				var value=chance.getAsDouble();
				// For example, 1.5 counts as legacy and 1.0 does not. 1e300 is a finite double but
				// becomes infinite as a float, so it is rejected.
				if(Double.isFinite(value)&&value>1&&Float.isFinite((float)value))return true;
			}
		}
		return false;
	}
}
