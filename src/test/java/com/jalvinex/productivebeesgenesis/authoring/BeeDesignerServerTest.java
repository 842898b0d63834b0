package com.jalvinex.productivebeesgenesis.authoring;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.init.ModItems;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BeeDesignerServerTest {
    @TempDir
    Path world;
    TestHost host;
    final List<BeeDesignerProtocol.Response> responses = new ArrayList<>();
    UUID session;
    long sequence;

    @AfterEach
    void close() {
        BeeDesignerProtocol.clientReceiver = (response, connection) -> {};
        if (host != null) host.close();
    }

    ServerPlayer designer(String name, int op) {
        host = host == null ? new TestHost(world) : host;
        ServerPlayer player = host.join(name, op);
        player.setGameMode(GameType.CREATIVE);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BEE_DESIGNER.get()));
        NetworkRegistry.connect(player, player, Runnable::run);
        BeeDesignerProtocol.clientReceiver = (response, connection) -> responses.add(response);
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        return player;
    }

    void send(String action, JsonObject json) throws InterruptedException {
        Thread.sleep(110);
        PacketDistributor.sendToServer(new BeeDesignerProtocol.Request(session, ++sequence, action, json.toString()));
    }

    BeeDesignerProtocol.Response await(String action) {
        for (int i = 0; i < 400; i++) {
            for (var r : responses) if (r.action().equals(action)) { responses.remove(r); return r; }
            host.tick(1);
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("no " + action + " in " + responses);
        return null;
    }

    @Test
    void explore2() throws Exception {
        ServerPlayer player = designer("Alex", 2);
        session = await("open").session();
        await("status");
        JsonObject doc = BeeDesignerDocument.create("productivebeesgenesis:ruby_bee");
        doc.getAsJsonObject("names").addProperty("en_us", "Ruby Bee");
        JsonObject recipe = new JsonObject();
        recipe.addProperty("type", "minecraft:crafting_shapeless");
        System.out.println("DOC " + doc);
        JsonObject apply = doc.deepCopy();
        apply.addProperty("_publication_token", UUID.randomUUID().toString());
        send("apply", apply);
        System.out.println("APPLY " + await("applied"));
        responses.clear();
        JsonObject q = new JsonObject();
        q.addProperty("id", "productivebeesgenesis:ruby_bee");
        send("detail", q);
        JsonObject detail = JsonParser.parseString(await("detail").json()).getAsJsonObject();
        System.out.println("DETAIL " + detail);
        detail.getAsJsonObject("definition").addProperty("primaryColor", "#010203");
        detail.addProperty("_publication_token", UUID.randomUUID().toString());
        send("apply", detail);
        System.out.println("APPLY2 " + await("applied"));
        System.out.println("LIVE " + cy.jdkdigital.productivebees.setup.BeeReloadListener.INSTANCE.getData(net.minecraft.resources.ResourceLocation.parse("productivebeesgenesis:ruby_bee")));
        System.out.println("FILES " + java.nio.file.Files.list(world.resolve("datapacks")).toList());
        host.close();
        host = null;
        responses.clear();
        player = designer("Alex", 2);
        session = await("open").session();
        System.out.println("RESTART " + await("status"));
        System.out.println("SEL " + host.server.getPackRepository().getSelectedIds());
        System.out.println("LIVE " + cy.jdkdigital.productivebees.setup.BeeReloadListener.INSTANCE.getData(net.minecraft.resources.ResourceLocation.parse("productivebeesgenesis:ruby_bee")));
    }

    @Test
    void explore() throws Exception {
        ServerPlayer player = designer("Alex", 2);
        var open = await("open");
        System.out.println("OPEN " + open);
        session = open.session();
        System.out.println("STATUS " + await("status"));
        JsonObject doc = BeeDesignerDocument.create("productivebeesgenesis:ruby_bee");
        send("check", doc);
        System.out.println("CHECK " + await("diagnostics"));
        System.out.println("ALL " + responses);
        JsonObject apply = doc.deepCopy();
        apply.addProperty("_publication_token", UUID.randomUUID().toString());
        send("apply", apply);
        System.out.println("APPLY " + await("applied"));
        System.out.println("ALL " + responses);
        responses.clear();
        System.out.println("LIVE " + cy.jdkdigital.productivebees.setup.BeeReloadListener.INSTANCE.getData(net.minecraft.resources.ResourceLocation.parse("productivebeesgenesis:ruby_bee")));
        System.out.println("SEL " + host.server.getPackRepository().getSelectedIds());
        send("history", new JsonObject());
        System.out.println("HISTORY " + await("history"));
        JsonObject del = new JsonObject();
        del.addProperty("id", "productivebeesgenesis:ruby_bee");
        send("delete_prepare", del);
        JsonObject review = JsonParser.parseString(await("delete_review").json()).getAsJsonObject();
        System.out.println("REVIEW " + review);
        for (int step = 1; step <= 3; step++) {
            JsonObject c = review.deepCopy();
            c.addProperty("step", step);
            c.addProperty("phrase", step == 3 ? "productivebeesgenesis:ruby_bee" : "");
            send("delete_confirm", c);
            if (step < 3) { review = JsonParser.parseString(await("delete_review").json()).getAsJsonObject(); System.out.println("REVIEW " + review); }
        }
        JsonObject staged = JsonParser.parseString(await("delete_staged").json()).getAsJsonObject();
        System.out.println("STAGED " + staged);
        staged.addProperty("_publication_token", UUID.randomUUID().toString());
        send("apply", staged);
        System.out.println("APPLY " + await("applied"));
        System.out.println("DELETED " + BeeDesignerLifecycle.deleted(net.minecraft.resources.ResourceLocation.parse("productivebeesgenesis:ruby_bee")));
        System.out.println("ALL " + responses);
        responses.clear();
        send("myriad", new JsonObject());
        JsonObject myriad = JsonParser.parseString(await("myriad").json()).getAsJsonObject();
        System.out.println("MYRIAD " + myriad);
        myriad.getAsJsonObject("values").addProperty("primaryColor", "#112233");
        myriad.remove("ranges");
        send("myriad_save", myriad);
        System.out.println("MYRIAD2 " + await("result"));
        System.out.println("ALL " + responses);
        System.out.println("CFG " + com.jalvinex.productivebeesgenesis.config.ModConfig.SERVER.primaryColor.get());
        System.out.println("STATUS " + responses);
        var results = new ArrayList<com.jalvinex.productivebeesgenesis.network.FilterConfigResultPayload>();
        com.jalvinex.productivebeesgenesis.network.FilterConfigResultPayload.receiver = results::add;
        UUID req = UUID.randomUUID();
        PacketDistributor.sendToServer(new com.jalvinex.productivebeesgenesis.network.FilterConfigSyncPayload("", List.of(), req, "", false));
        host.tick(2);
        System.out.println("FILTER " + results);
        JsonObject snap = JsonParser.parseString(results.get(0).snapshot()).getAsJsonObject();
        Thread.sleep(200);
        PacketDistributor.sendToServer(new com.jalvinex.productivebeesgenesis.network.FilterConfigSyncPayload("WHITELIST", List.of("productivebeesgenesis:ruby_bee"), req, snap.get("baseline").getAsString(), true));
        for (int i = 0; i < 50 && results.size() < 2; i++) { host.tick(1); Thread.sleep(10); }
        System.out.println("FILTER " + results);
        PacketDistributor.sendToServer(new com.jalvinex.productivebeesgenesis.network.FilterConfigSyncPayload("", List.of(), req, "", false, 0, -1));
        for (int i = 0; i < 50 && results.size() < 3; i++) { host.tick(1); Thread.sleep(10); }
        System.out.println("FILTER " + results);
    }
}
