/*
 * Asks a live designer session for its machine catalog and expects one entry for each Host, each
 * with a display name and an empty problem. It then builds one recipe per catalogued machine with
 * BeeDesignerMachineRecipes, using the entry's serializer and machine, adding water and, where the
 * host supports energy, an energy entry. The document is checked, where only the
 * missing-production diagnostic may remain, and then applied. Each recipe id is finally looked up
 * both in the server's recipe manager and in the bee's detail, to confirm that the host's
 * serializer loaded it and that it is attributed to the right host. stop closes the session before
 * the host it was opened on.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerMachineRecipes.Host;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The designer's machine recipes on the machines of Modern Industrialization, MBD2 and Modular Machinery Reborn (tag
 * "machine-hosts": its JVM installs the three mods at supported versions through host.mods), driven through a
 * creative player's designer session as the machine picker and recipe screen build them.
 */
@Tag("machine-hosts")
class BeeDesignerMachineHostsTest {
    private static final String RUBY = "productivebeesgenesis:ruby_bee";

    @TempDir
    Path world;
    private TestHost host;
    /**
     * Created in each test on top of host, so stop must close it first.
     */
    private DesignerSession alex;

    @AfterEach
    void stop() {
        if (alex != null) alex.close();
        if (host != null) host.close();
    }

    @Test
    void eachHostsMachineTakesABeesRecipeThatPassesCheckLoadsWithTheBeeAndBelongsToIt() {
        host = new TestHost(world);
        alex = new DesignerSession(host, "Alex");
        JsonObject query = new JsonObject();
        query.addProperty("kind", "machine");
        JsonObject catalog = alex.request("materials", query);
        // Keyed by the Host parsed from each entry's host field; Host.valueOf throws on a name the
        // enum lacks, which fails the test at this point.
        Map<Host, JsonObject> machines = new LinkedHashMap<>();
        for (JsonElement entry : catalog.getAsJsonArray("entries"))
            machines.put(Host.valueOf(entry.getAsJsonObject().get("host").getAsString()), entry.getAsJsonObject());
        // Every Host constant must be present, so a host missing from the catalog fails here with
        // the whole catalog printed.
        assertEquals(Set.of(Host.values()), machines.keySet(), catalog.toString());
        assertEquals("modern_industrialization:centrifuge", machines.get(Host.MI).get("machine").getAsString());
        assertEquals("mbd2:honey_press", machines.get(Host.MBD2).get("machine").getAsString());
        assertEquals("modular_machinery_reborn:bee_assembler", machines.get(Host.MMR).get("machine").getAsString());
        for (Host machineHost : Host.values()) {
            assertTrue(machines.get(machineHost).has("display_name"), machines.get(machineHost).toString());
            // The per-host status sits under hosts.<enum name>; an empty problem string is what a
            // usable host reports.
            assertEquals("", catalog.getAsJsonObject("hosts").getAsJsonObject(machineHost.name()).get("problem").getAsString());
        }

        // One recipe on each machine, as the picker creates it (honey bottle in, egg out), with water in (its quantity set
        // to a bucket) and, where the host has energy, 100 FE in, as the recipe screen adds them.
        JsonObject document = BeeDesignerDocument.create(RUBY);
        document.getAsJsonObject("names").addProperty("en_us", "Ruby Bee");
        JsonObject recipes = BeeDesignerDocument.object(document, "recipes");
        JsonObject water = new JsonObject();
        water.addProperty("kind", "fluid");
        JsonObject stack = new JsonObject();
        stack.addProperty("id", "minecraft:water");
        stack.addProperty("amount", 1000);
        water.add("stack", stack);
        JsonObject energy = new JsonObject();
        energy.addProperty("amount", 100);
        // Maps each generated recipe id to the host it was built for, in catalog order, for the
        // checks after apply.
        Map<String, Host> ids = new LinkedHashMap<>();
        for (Map.Entry<Host, JsonObject> machine : machines.entrySet()) {
            // The serializer and machine come from the catalog entry, so the recipe's type is
            // whatever that host registered.
            JsonObject recipe = BeeDesignerMachineRecipes.create(machine.getKey(), machine.getValue().get("serializer").getAsString(),
                machine.getValue().get("machine").getAsString(), RUBY);
            // The water material is built against the server's registries and appended as an input
            // before its amount is set.
            BeeDesignerMachineRecipes.append(recipe, "fluid", true, BeeDesignerMachineRecipes.material(water, host.server.registryAccess()));
            BeeDesignerMachineRecipes.Entry fluid = BeeDesignerMachineRecipes.entries(recipe).stream()
                .filter(entry -> entry.kind().equals("fluid")).findFirst().orElseThrow();
            // The amount goes under the entry's own amountKey rather than a fixed field name, so
            // it lands where this host's recipe format keeps it.
            fluid.value().addProperty(fluid.amountKey(), 1000);
            if (BeeDesignerMachineRecipes.supported(machine.getKey(), "energy")) BeeDesignerMachineRecipes.append(recipe, "energy", true, energy);
            // Numbering comes from the map's size before insertion, so the ids run machine/1,
            // machine/2 and machine/3 in catalog order.
            String id = "productivebeesgenesis:bee_designer/ruby_bee/machine/" + (ids.size() + 1);
            // The id is written into the recipe and used as its key in recipes, so both name the
            // same recipe.
            BeeDesignerMachineRecipes.recipeIdentity(recipe, id);
            recipes.add(id, recipe);
            ids.put(id, machine.getKey());
        }

        alex.send("check", document);
        JsonObject report = alex.reply("diagnostics");
        assertTrue(report.get("valid").getAsBoolean(), report.toString());
        // A bare new bee also reports no_acquisition (see the server test); here only
        // no_production remains, since the machine recipes output the egg, and they raise no issue
        // of their own.
        assertEquals(List.of("designer.diagnostic.no_production"), report.getAsJsonArray("issues").asList().stream()
            .map(issue -> issue.getAsJsonObject().get("message").getAsString()).toList());

        alex.apply(document);
        JsonObject detail = alex.detail(RUBY);
        for (Map.Entry<String, Host> id : ids.entrySet()) {
            // Loaded into the server's recipes through the host's serializer, and indexed as the ruby bee's.
            RecipeHolder<?> loaded = host.server.getRecipeManager().byKey(ResourceLocation.parse(id.getKey())).orElseThrow();
            // The loaded recipe's serializer, looked up in the registry, must equal the type
            // written in the document, so the host's serializer is the one that parsed it.
            assertEquals(recipes.getAsJsonObject(id.getKey()).get("type").getAsString(),
                BuiltInRegistries.RECIPE_SERIALIZER.getKey(loaded.value().getSerializer()).toString());
            assertTrue(detail.getAsJsonObject("recipes").has(id.getKey()), detail.toString());
            // machine_sources in the detail names the host of each machine recipe; a missing
            // problem field means the designer found nothing wrong with it.
            JsonObject source = detail.getAsJsonObject("machine_sources").getAsJsonObject(id.getKey());
            assertEquals(id.getValue().name(), source.get("host").getAsString());
            assertFalse(source.has("problem"), source.toString());
        }
    }
}
