package com.jalvinex.productivebeesgenesis.authoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.jalvinex.productivebeesgenesis.TestHost;

import cy.jdkdigital.productivebees.common.block.entity.AdvancedBeehiveBlockEntity;
import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivelib.registry.LibItems;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Deleting, restoring and purging a published bee through the designer's recycle bin. */
class BeeDesignerLifecycleTest {
    private static final String RUBY = "productivebeesgenesis:ruby_bee";

    @TempDir
    Path world;
    private TestHost host;

    @AfterEach
    void stop() {
        if (host != null) host.close();
    }

    /** A new bee with a hive production recipe (a settlement recipe, kept on deletion) and an egg recipe. */
    private static JsonObject rubyBee() {
        JsonObject ruby = BeeDesignerDocument.create(RUBY);
        BeeDesignerDocument.addRecipe(ruby, "productivebees:advanced_beehive");
        BeeDesignerDocument.addRecipe(ruby, "minecraft:crafting_shaped");
        return ruby;
    }

    @Test
    void aSimulatedHiveStopsWorkingForADeletedBee() {
        host = new TestHost(world);
        try (DesignerSession alex = new DesignerSession(host, "Alex")) {
            alex.apply(rubyBee());
            host.run("setblock 0 64 0 productivebees:advanced_oak_beehive");
            var hive = (AdvancedBeehiveBlockEntity) host.level().getBlockEntity(new BlockPos(0, 64, 0));
            hive.getUpgradeHandler().setStackInSlot(0, new ItemStack(LibItems.UPGRADE_SIMULATOR.get()));
            CompoundTag bee = new CompoundTag();
            bee.putString("id", "productivebees:configurable_bee");
            bee.putString("type", RUBY);
            hive.storeBee(new BeehiveBlockEntity.Occupant(CustomData.of(bee), 0, 20));
            host.tick(21);
            int slot = AdvancedBeehiveBlockEntity.OUTPUT_SLOTS[0];
            assertEquals(ResourceLocation.parse(RUBY), hive.inventoryHandler.getStackInSlot(slot).get(ModDataComponents.BEE_TYPE.get()));

            // The bee works on while the server ticks through the deletion; from the applied reply on it no longer does.
            alex.apply(alex.stageDeletion(RUBY, false));
            hive.inventoryHandler.setStackInSlot(slot, ItemStack.EMPTY);
            host.tick(42);

            // The bee stays in the hive, but it no longer works there.
            assertEquals(1, hive.getOccupants().size());
            assertTrue(hive.inventoryHandler.getStackInSlot(slot).isEmpty());
        }
    }

    @Test
    void theRecycleBinRestoresADeletedBeeButNotAPurgedOneAndAReconcileVerifiesThem() {
        host = new TestHost(world);
        try (DesignerSession alex = new DesignerSession(host, "Alex")) {
            alex.apply(rubyBee());
            ResourceLocation egg = ResourceLocation.parse("productivebeesgenesis:bee_designer/ruby_bee/2");
            alex.apply(alex.stageDeletion(RUBY, false));
            assertTrue(host.server.getRecipeManager().byKey(egg).isEmpty());

            // Restoring drops the deletion from the bee's document, which is applied again.
            alex.apply(BeeDesignerLifecycle.restore(alex.detail(RUBY)));
            assertFalse(BeeDesignerLifecycle.deleted(ResourceLocation.parse(RUBY)));
            assertTrue(host.server.getRecipeManager().byKey(egg).isPresent());

            // Purging a deleted bee takes its own three confirmations; a purged bee cannot come back.
            alex.apply(alex.stageDeletion(RUBY, false));
            alex.apply(alex.stageDeletion(RUBY, true));
            assertTrue(BeeDesignerLifecycle.purged(ResourceLocation.parse(RUBY)));
            JsonObject prepare = new JsonObject();
            prepare.addProperty("id", RUBY);
            prepare.addProperty("purging", true);
            alex.send("delete_prepare", prepare);
            assertEquals("designer.error.recycle_not_restorable", alex.reply("result").get("message").getAsString());
            JsonObject handmade = alex.detail(RUBY);
            handmade.remove(BeeDesignerLifecycle.FIELD);
            handmade.addProperty("_publication_token", UUID.randomUUID().toString());
            alex.send("apply", handmade);
            JsonObject refused = alex.reply("publication_state");
            assertEquals("rejected", refused.get("phase").getAsString());
            assertEquals("designer.error.recycle_not_restorable", refused.get("message").getAsString());

            // A manual reconcile checks the live bees and recipes against the active revision.
            alex.send("reconcile", new JsonObject());
            JsonObject status = alex.reply("status");
            assertEquals("reconciling", status.get("phase").getAsString());
            while (status.get("phase").getAsString().equals("reconciling")) status = alex.reply("status");
            assertEquals("committed", status.get("phase").getAsString(), status.toString());
        }
    }
}
