/*
 * Links designer data back to KubeJS. resourceFile maps a resource in a KubeJS file-backed pack to
 * its on-disk path, and generated flags virtual packs. scripts lists the server script files, and
 * markedScripts matches recipes' KubeJS change markers against that list to point each recipe at
 * the script line that produced it.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonObject;

import dev.latvian.mods.kubejs.KubeJSPaths;
import dev.latvian.mods.kubejs.core.RecipeManagerKJS;
import dev.latvian.mods.kubejs.script.SourceLine;
import dev.latvian.mods.kubejs.script.data.KubeFileResourcePack;
import dev.latvian.mods.kubejs.script.data.VirtualResourcePack;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

final class BeeDesignerKubeJsOrigins {
	private BeeDesignerKubeJsOrigins() {}

	static Path resourceFile(PackResources pack,PackType type,ResourceLocation resource){
		// Gives null for any pack other than a KubeFileResourcePack. Otherwise it resolves
		// namespace then path under the KubeJS directory for the pack type; for example, namespace
		// "x" and path "recipes/a.json" become <dir>/x/recipes/a.json.
		return pack instanceof KubeFileResourcePack ? KubeJSPaths.get(type).resolve(resource.getNamespace()).resolve(resource.getPath()) : null;
	}

	static boolean generated(PackResources pack){return pack instanceof VirtualResourcePack;}

	// Links recipes carrying a KubeJS change marker to the server script that produced them.
	static List<BeeDesignerOrigins.Candidate> markedScripts(JsonObject pack,List<BeeDesignerOrigins.ScriptSource> scripts){
		List<BeeDesignerOrigins.Candidate> result=new ArrayList<>();
		for(var entry:pack.getAsJsonObject("recipes").entrySet()){
			var recipe=entry.getValue().getAsJsonObject();
			// Recipes without a marker are skipped, so only script-changed recipes get candidates.
			if(!recipe.has("_kubejs_changed_marker"))continue;
			var marker=SourceLine.fromJson(recipe.getAsJsonObject("_kubejs_changed_marker"));
			// Each script whose location equals the marker's source adds its own candidate, with
			// the marker's line number.
			for(var script:scripts)if(marker.source().equals(script.location()))
				result.add(new BeeDesignerOrigins.Candidate(new BeeDesignerOrigins.FileSource("kube_script",script.location(),"kubejs",script.file(),"",marker.line(),"origin_script_marker"),""));
		}
		return List.copyOf(result);
	}

	// Collects at most 256 server scripts; the flag reports whether the list was cut short.
	static BeeDesignerOrigins.ScriptFiles scripts(MinecraftServer server){
		var manager=((RecipeManagerKJS)server.getRecipeManager()).kjs$getResources().kjs$getServerScriptManager();
		List<BeeDesignerOrigins.ScriptSource> result=new ArrayList<>();
		for(var script:manager.packs.values())for(var file:script.scripts){
			result.add(new BeeDesignerOrigins.ScriptSource(file.info.path,file.info.location));
			// The cap is checked after each add, so the list holds exactly 256 entries with the
			// flag true. The flag is also true when there are exactly 256 scripts and none were
			// dropped.
			if(result.size()==256)return new BeeDesignerOrigins.ScriptFiles(List.copyOf(result),true);
		}
		return new BeeDesignerOrigins.ScriptFiles(List.copyOf(result),false);
	}
}
