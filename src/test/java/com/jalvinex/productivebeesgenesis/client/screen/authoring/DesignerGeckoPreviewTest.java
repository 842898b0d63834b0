package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.gson.JsonParser;
import com.jalvinex.productivebeesgenesis.apiary.MekApiaryTest;
import com.jalvinex.productivebeesgenesis.client.ClientHost;

import cy.jdkdigital.productivebees.common.entity.bee.GeckoBee;
import cy.jdkdigital.productivebees.compat.geckolib.client.render.model.GeckoBeeModel;
import cy.jdkdigital.productivebees.init.ModEntities;
import cy.jdkdigital.productivebees.util.BeeCreator;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** The bee mod's GeckoLib model as its renderer asks it, for a bee of the world and a designer preview of the same type. */
@Tag("client")
class DesignerGeckoPreviewTest {
    private static final ResourceLocation RUBY = ResourceLocation.parse("test:ruby");

    @Test
    void aPreviewBeeGetsItsDocumentsModelAndRealTypesKeepTheirCachedOnesUntilAResourceReload() {
        try (ClientHost host = new ClientHost(world -> MekApiaryTest.pack(world,
                Map.of("test/productivebees/ruby.json", "{\"flowerType\":\"blocks\",\"model\":\"test:geo/ruby.geo.json\"}")))) {
            GeckoBeeModel model = new GeckoBeeModel();
            GeckoBee bee = bee(host);
            ResourceLocation cached = model.getModelResource(bee);
            assertEquals(ResourceLocation.parse("test:geo/ruby.geo.json"), cached);

            // As the designer's preview does: the bee renders from the data built from its document's definition.
            GeckoBee preview = bee(host);
            ((DesignerPreviewData) preview).productivebeesgenesis$setPreviewData(BeeCreator.create(RUBY, JsonParser.parseString(
                    "{\"model\":\"test:geo/draft.geo.json\",\"animation\":\"test:animations/draft.animation.json\"}").getAsJsonObject()));
            assertEquals(ResourceLocation.parse("test:geo/draft.geo.json"), model.getModelResource(preview));
            assertEquals(ResourceLocation.parse("test:animations/draft.animation.json"), model.getAnimationResource(preview));
            // The preview left the type's cached model alone; a resource reload drops it, and it is resolved anew.
            assertSame(cached, model.getModelResource(bee));
            host.minecraft.reloadResourcePacks().join();
            ResourceLocation reloaded = model.getModelResource(bee);
            assertEquals(cached, reloaded);
            assertNotSame(cached, reloaded);
        }
    }

    private static GeckoBee bee(ClientHost host) {
        GeckoBee bee = new GeckoBee(ModEntities.CONFIGURABLE_BEE.get(), host.minecraft.level);
        bee.setBeeType(RUBY);
        return bee;
    }
}
