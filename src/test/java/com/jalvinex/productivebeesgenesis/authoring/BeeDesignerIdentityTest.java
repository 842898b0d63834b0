/*
 * Checks that renaming a designer bee carries bees that already exist over to the new id. The
 * first test stores ruby bees in a cage item and inside an advanced hive, applies the rename, and
 * expects both to carry the garnet id, the hived one down to the comb it delivers on leaving. The
 * second writes a datapack whose only bee file points its id at a bee nothing defines, and expects
 * a bee of that id to show a red suspended status in its type name. bee builds the entity tag both
 * stored ruby bees share.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.jalvinex.productivebeesgenesis.TestHost;

import cy.jdkdigital.productivebees.common.block.entity.AdvancedBeehiveBlockEntity;
import cy.jdkdigital.productivebees.common.entity.bee.ConfigurableBee;
import cy.jdkdigital.productivebees.init.ModDataComponents;
import cy.jdkdigital.productivebees.init.ModEntities;
import cy.jdkdigital.productivebees.init.ModItems;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A bee renamed in the designer: bees of the old id already in the world take the new one. */
class BeeDesignerIdentityTest {
    private static final String RUBY = "productivebeesgenesis:ruby_bee";
    private static final String GARNET = "productivebeesgenesis:garnet_bee";

    @TempDir
    Path world;
    /**
     * Each test creates its own host; the second does so only after writing its datapack, so the
     * pack is there when the world loads.
     */
    private TestHost host;

    @AfterEach
    void stop() {
        if (host != null) host.close();
    }

    @Test
    void caughtAndHivedBeesOfARenamedBeeTakeItsNewId() {
        host = new TestHost(world);
        // The try block closes the session before stop closes the host.
        try (DesignerSession alex = new DesignerSession(host, "Alex")) {
            JsonObject ruby = BeeDesignerDocument.create(RUBY);
            BeeDesignerDocument.addRecipe(ruby, "productivebees:advanced_beehive");
            alex.apply(ruby);
            // A ruby bee in a cage and one coming home to a hive with nectar.
            ItemStack cage = new ItemStack(ModItems.BEE_CAGE.get());
            cage.set(DataComponents.ENTITY_DATA, CustomData.of(bee(RUBY)));
            host.run("setblock 0 64 0 productivebees:advanced_oak_beehive");
            var hive = (AdvancedBeehiveBlockEntity) host.level().getBlockEntity(new BlockPos(0, 64, 0));
            // The occupant starts with 0 ticks in the hive and a minimum stay of 20, so the 25
            // ticks run below are enough for it to leave.
            hive.storeBee(new BeehiveBlockEntity.Occupant(CustomData.of(bee(RUBY)), 0, 20));

            // The editor's rename, applied: the old id is left as a tombstone naming the new one.
            alex.apply(BeeDesignerIdentity.rename(alex.detail(RUBY), GARNET));

            // The cage was not touched after the rename, yet the type in its stored entity data
            // now reads the new id.
            assertEquals(GARNET, cage.get(DataComponents.ENTITY_DATA).copyTag().getString("type"));
            host.tick(25);
            // Takes the first entity in the level, which here is the bee the hive released.
            var released = (ConfigurableBee) host.level().getAllEntities().getFirst();
            assertEquals(GARNET, released.getEntityData().get(ConfigurableBee.TYPE));
            // It delivered the renamed bee's comb.
            ItemStack comb = hive.inventoryHandler.getStackInSlot(AdvancedBeehiveBlockEntity.OUTPUT_SLOTS[0]);
            // The comb's bee type component names the new id, so the nectar delivery also ran as
            // the renamed bee.
            assertEquals(ResourceLocation.parse(GARNET), comb.get(ModDataComponents.BEE_TYPE.get()));
        }
    }

    @Test
    void aBeeWhoseIdMovedToAMissingBeeIsMarkedSuspended() throws IOException {
        // A pack renamed test:old_bee to a bee it does not define.
        Path pack = Files.createDirectories(world.resolve("datapacks/moved/data/test/productivebees"));
        Files.writeString(world.resolve("datapacks/moved/pack.mcmeta"), "{\"pack\":{\"pack_format\":48,\"description\":\"moved\"}}");
        // The bee file holds only the migration pointer, and the pack defines no test:gone bee.
        Files.writeString(pack.resolve("old_bee.json"), "{\"pbg_migrated_to\":\"test:gone\"}");
        host = new TestHost(world);
        ConfigurableBee bee = ModEntities.CONFIGURABLE_BEE.get().create(host.level());
        bee.setBeeType("test:old_bee");
        host.level().addFreshEntity(bee);

        Component name = bee.getTypeName();
        // The status is the last sibling of the type name, raw rendered as its key with the old id
        // in brackets.
        assertEquals("designer.status.identity_suspended [test:old_bee]", TestHost.raw(name.getSiblings().getLast()));
        assertEquals(TextColor.fromLegacyFormat(ChatFormatting.RED), name.getSiblings().getLast().getStyle().getColor());
    }

    /**
     * HasNectar is set so that the bee leaving the hive delivers a comb.
     */
    private static CompoundTag bee(String type) {
        CompoundTag bee = new CompoundTag();
        bee.putString("id", "productivebees:configurable_bee");
        bee.putString("type", type);
        bee.putBoolean("HasNectar", true);
        return bee;
    }
}
