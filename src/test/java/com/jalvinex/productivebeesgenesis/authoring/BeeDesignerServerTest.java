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
    }
}
