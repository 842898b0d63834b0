/*
 * Handles soft deletion of bee design documents through a lifecycle field. retire marks a copy as
 * deleted with time and user, purge further marks a deleted copy purged, and restore strips the
 * field unless purged. activeRecipe decides which recipes survive once bees are retired, and
 * validateSharedChanges keeps recipes owned by several bees identical across their documents.
 * Confirmation is a timed three-step handshake; validateTransition demands one before a newly
 * purged document is accepted.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public final class BeeDesignerLifecycle {
	/**
	 * Holds "state" (only "deleted" is valid), "deleted_at", "deleted_by" and an optional boolean
	 * "purged".
	 */
	public static final String FIELD="_editor_lifecycle";
	/**
	 * activeRecipe returns these recipe types unchanged even when their owner is retired.
	 */
	private static final Set<String> SETTLEMENT_RECIPES=Set.of(
		"productivebees:advanced_beehive","productivebees:centrifuge",
		"productivebeesgenesis:resource_production","productivebeesgenesis:resource_centrifuging");

	private BeeDesignerLifecycle() {}

	public static boolean deleted(JsonObject instance){
		return instance.has(FIELD)&&instance.get(FIELD).isJsonObject()&&
			BeeDesignerDocument.text(instance.getAsJsonObject(FIELD),"state","").equals("deleted");
	}

	public static boolean deleted(ResourceLocation id){
		return id!=null&&BeeDesignerSources.deleted.contains(id);
	}

	public static boolean purged(JsonObject instance){
		// A document counts as purged only when it is already deleted.
		return deleted(instance)&&instance.getAsJsonObject(FIELD).has("purged")&&
			instance.getAsJsonObject(FIELD).get("purged").getAsBoolean();
	}

	public static boolean purged(ResourceLocation id){
		// Looks up the managed source text by id string and parses it on every call.
		var text=id==null?null:BeeDesignerSources.managed.get(id.toString());
		return text!=null&&purged(JsonParser.parseString(text).getAsJsonObject());
	}

	public static JsonObject purge(JsonObject instance){
		validate(instance);
		// Only a deleted, not yet purged document can be purged. The input is left untouched and a
		// marked copy is returned.
		if(!deleted(instance)||purged(instance))throw new IllegalArgumentException("designer.error.recycle_not_restorable");
		var purged=instance.deepCopy();purged.getAsJsonObject(FIELD).addProperty("purged",true);return purged;
	}

	public static JsonObject retire(JsonObject instance,long timestamp,UUID user){
		if(deleted(instance))throw new IllegalArgumentException("designer.error.already_deleted");
		var deleted=instance.deepCopy();
		var lifecycle=new JsonObject();lifecycle.addProperty("state","deleted");
		lifecycle.addProperty("deleted_at",timestamp);lifecycle.addProperty("deleted_by",user.toString());
		deleted.add(FIELD,lifecycle);
		return deleted;
	}

	public static JsonObject restore(JsonObject instance){
		// Restoring also accepts a document that was never deleted, returning a copy without the
		// field.
		if(purged(instance))throw new IllegalArgumentException("designer.error.recycle_not_restorable");
		var restored=instance.deepCopy();restored.remove(FIELD);
		return restored;
	}

	public static void validate(JsonObject instance){
		if(!instance.has(FIELD))return;
		if(!deleted(instance))throw new IllegalArgumentException("designer.error.lifecycle_data");
		var lifecycle=instance.getAsJsonObject(FIELD);
		try{
			if(lifecycle.has("purged")&&(!lifecycle.get("purged").isJsonPrimitive()||
				!lifecycle.getAsJsonPrimitive("purged").isBoolean()))throw new IllegalArgumentException("designer.error.lifecycle_data");
			// longValueExact throws on fractions or values beyond long, such as 1.5. Every
			// failure, including a missing key, is rethrown as the single lifecycle_data error
			// with its cause.
			if(lifecycle.get("deleted_at").getAsBigDecimal().longValueExact()<0)throw new IllegalArgumentException("designer.error.lifecycle_data");
			UUID.fromString(lifecycle.get("deleted_by").getAsString());
		}catch(RuntimeException e){throw new IllegalArgumentException("designer.error.lifecycle_data",e);}
	}

	public static Set<String> recipeOwners(JsonObject recipe){
		var type=BeeDesignerDocument.text(recipe,"type","");
		// Recipes other than world conversions, spawning and machine recipes have no owners. For
		// machine recipes, only item outputs that BeeDesignerEggs.bee resolves add an owner.
		if(BeeDesignerWorldConversions.supports(type))return BeeDesignerWorldConversions.owners(recipe);
		var owners=new HashSet<String>();
		if(type.equals("productivebees:bee_spawning"))for(var result:recipe.getAsJsonArray("results"))owners.add(result.getAsString());
		else if(BeeDesignerMachineRecipes.host(recipe)!=null)for(var entry:BeeDesignerMachineRecipes.entries(recipe)){
			if(!entry.input()&&entry.kind().equals("item")){
				var bee=BeeDesignerEggs.bee(BeeDesignerMachineRecipes.itemIdentity(entry));
				if(bee!=null)owners.add(bee.toString());
			}
		}
		return Set.copyOf(owners);
	}

	// A changed recipe owned by several bees must be carried identically by every owner's document.
	static void validateSharedChanges(JsonObject baseline,JsonObject saved,Map<String,JsonObject> peers){
		// With no baseline, every recipe in the saved document is treated as newly added.
		var before=baseline==null?new JsonObject():baseline.getAsJsonObject("recipes");
		var after=saved.getAsJsonObject("recipes");
		var ids=new HashSet<String>(before.keySet());ids.addAll(after.keySet());
		for(var id:ids){
			var oldValue=before.get(id);
			var newValue=after.get(id);
			if(Objects.equals(oldValue,newValue))continue;
			var oldOwners=oldValue==null?Set.<String>of():recipeOwners(oldValue.getAsJsonObject());
			var affectedOwners=new HashSet<>(oldOwners);
			if(newValue!=null)affectedOwners.addAll(recipeOwners(newValue.getAsJsonObject()));
			// A recipe with one owner or none before and after the change needs no cross-document
			// check.
			if(affectedOwners.size()<=1)continue;
			// The error key follows the old recipe's type if it existed, else the new one's.
			var owningType=BeeDesignerDocument.text(oldValue==null?newValue.getAsJsonObject():oldValue.getAsJsonObject(),"type","");
			var key=BeeDesignerWorldConversions.supports(owningType)?"designer.error.shared_conversion|":"designer.error.shared_recipe_conflict|";
			JsonElement sharedOldValue=null;
			for(var peer:peers.values()){
				var peerValue=peer.getAsJsonObject("recipes").get(id);
				// The else pairs with the inner if. The first peer holding the id sets the shared
				// value, and any later peer holding a different value throws.
				if(peerValue!=null)if(sharedOldValue!=null&&!sharedOldValue.equals(peerValue))throw new IllegalArgumentException(key+id);
				else sharedOldValue=peerValue;
			}
			var sharedOwners=sharedOldValue==null?Set.<String>of():recipeOwners(sharedOldValue.getAsJsonObject());
			affectedOwners.addAll(sharedOwners);
			for(var owner:affectedOwners){
				// Owners of the shared value must hold exactly that value, and other affected
				// owners must not hold the id at all; an owner missing from peers fails. For
				// example, if old is owned by {a,b}, both peers must carry the same old value.
				var peer=peers.get(owner);var expected=sharedOwners.contains(owner)?sharedOldValue:null;
				if(peer==null||!Objects.equals(expected,peer.getAsJsonObject("recipes").get(id)))throw new IllegalArgumentException(key+id);
			}
		}
	}

	public static JsonObject activeRecipe(JsonObject instance,JsonObject recipe){
		// Only this instance's own id counts as retired, and only when it is deleted.
		return activeRecipe(instance,recipe,deleted(instance)?Set.of(instance.get("id").getAsString()):Set.of());
	}

	static Set<String> retiredIds(Map<String,String> sources){
		var result=new HashSet<String>();
		for(var entry:sources.entrySet())if(deleted(JsonParser.parseString(entry.getValue()).getAsJsonObject()))result.add(entry.getKey());
		return Set.copyOf(result);
	}

	/**
	 * Order matters: conversions first, then settlement types unchanged, spawning filtered,
	 * machine recipes all-or-none, else null only when the instance is deleted. Spawning results
	 * ["a","b"] with retired {"a"} give a copy with ["b"]; with {"a","b"} the result is null.
	 */
	static JsonObject activeRecipe(JsonObject instance,JsonObject recipe,Set<String> retired){
		if(BeeDesignerWorldConversions.supports(BeeDesignerDocument.text(recipe,"type","")))return BeeDesignerWorldConversions.active(recipe,retired);
		if(SETTLEMENT_RECIPES.contains(BeeDesignerDocument.text(recipe,"type","")))return recipe;
		if(BeeDesignerDocument.text(recipe,"type","").equals("productivebees:bee_spawning")){
			var copy=recipe.deepCopy();var results=new JsonArray();
			for(var result:recipe.getAsJsonArray("results"))if(!retired.contains(result.getAsString()))results.add(result.deepCopy());
			if(results.isEmpty())return null;copy.add("results",results);return copy;
		}
		if(BeeDesignerMachineRecipes.host(recipe)!=null){
			var owners=recipeOwners(recipe);
			var affected=owners.stream().anyMatch(retired::contains);
			// A machine recipe owned by {a,b} throws when only a is retired, and becomes inactive
			// when both are.
			if(affected&&!retired.containsAll(owners))throw new IllegalArgumentException("designer.error.shared_machine_retirement");
			if(affected)return null;
		}
		return deleted(instance)?null:recipe;
	}

	public static int retiredRecipes(JsonObject instance){
		// A temporary retired copy makes activeRecipe see the document as deleted. The count reads
		// only state and ids, and it throws wherever activeRecipe does.
		var staged=deleted(instance)?instance:retire(instance,0,new UUID(0,0));
		return (int)staged.getAsJsonObject("recipes").asMap().values().stream()
			.filter(recipe->activeRecipe(staged,recipe.getAsJsonObject())==null).count();
	}

	static void validateTransition(JsonObject before,JsonObject after,Confirmation confirmation){
		// A purged document saved again under the same id must stay purged. A document becoming
		// purged needs a confirmation that permits exactly that result.
		var reviewedRestore=before!=null&&before.get("id").equals(after.get("id"))&&purged(before);
		if(reviewedRestore&&!purged(after))throw new IllegalArgumentException("designer.error.recycle_not_restorable");
		if(purged(after)&&!reviewedRestore&&(confirmation==null||!confirmation.permits(after)))
			throw new IllegalArgumentException("designer.error.delete_confirmation");
	}

	static final class Confirmation {
		/**
		 * Ten minutes: 600 seconds in nanoseconds.
		 */
		private static final long LIFETIME_NANOS=600_000_000_000L;

		private final UUID token=UUID.randomUUID();
		private final JsonObject original;
		private final long generation;
		private final boolean purging;
		private final long created=System.nanoTime();
		/**
		 * Counts confirmed steps, from 0 to 3.
		 */
		private int step;

		Confirmation(JsonObject original,long generation){this(original,generation,false);}

		Confirmation(JsonObject original,long generation,boolean purging){
			// A purging confirmation needs a deleted, unpurged document. The deep copy freezes the
			// snapshot that later checks compare against.
			if(purging&&(!deleted(original)||purged(original)))throw new IllegalArgumentException("designer.error.recycle_not_restorable");
			this.original=original.deepCopy();this.generation=generation;this.purging=purging;
		}

		JsonObject review(){var response=new JsonObject();response.addProperty("id",original.get("id").getAsString());
			response.addProperty("token",token.toString());response.addProperty("step",step);response.addProperty("purging",purging);
			// Reports how many recipes the deletion would deactivate, so the client can show it.
			response.addProperty("retired_recipes",BeeDesignerLifecycle.retiredRecipes(original));
			response.addProperty("total_recipes",original.getAsJsonObject("recipes").size());return response;}

		// Advances one of three steps; the last step also requires typing the bee id as the phrase.
		void confirm(JsonObject request){
			// Rejects an expired confirmation, wrong token or id, or mismatched purging flag. The
			// request must name the next step (1, 2, then 3), and the third call must also send
			// the bee id as "phrase".
			if(System.nanoTime()-created>LIFETIME_NANOS||
				!token.toString().equals(BeeDesignerDocument.text(request,"token",""))||
				!original.get("id").getAsString().equals(BeeDesignerDocument.text(request,"id",""))||
				purging!=(request.has("purging")&&request.get("purging").getAsBoolean())||
				request.get("step").getAsBigDecimal().intValueExact()!=step+1||step>=3||step==2&&
					!original.get("id").getAsString().equals(BeeDesignerDocument.text(request,"phrase","")))
				throw new IllegalArgumentException("designer.error.delete_confirmation");
			step++;
		}

		boolean ready(){return step==3;}
		boolean permits(JsonObject staged){
			// Fails if the sources generation moved since creation, or if the id or baseline
			// differ from the snapshot.
			if(!ready()||System.nanoTime()-created>LIFETIME_NANOS||generation!=BeeDesignerSources.generation||!original.get("id").equals(staged.get("id"))||
				!original.get("baseline").equals(staged.get("baseline")))return false;
			// A purge must match the purged snapshot exactly. A deletion must be deleted but not
			// purged, and equal to the snapshot once the lifecycle field is removed from both.
			if(purging)return BeeDesignerDocument.fingerprint(purge(original)).equals(BeeDesignerDocument.fingerprint(staged));
			return !purged(staged)&&deleted(staged)&&
				BeeDesignerDocument.fingerprint(restore(original)).equals(BeeDesignerDocument.fingerprint(restore(staged)));
		}
		/**
		 * Builds the document this confirmation was reviewed for.
		 */
		JsonObject stage(long timestamp,UUID user){return purging?purge(original):retire(original,timestamp,user);}
	}
}
