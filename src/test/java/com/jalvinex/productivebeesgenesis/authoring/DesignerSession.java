package com.jalvinex.productivebeesgenesis.authoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvinex.productivebeesgenesis.TestHost;
import com.jalvinex.productivebeesgenesis.init.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * One player's designer client on a test host, as in {@code BeeDesignerServerTest}: the player
 * uses the designer in creative mode, and its linked client sends requests and collects replies.
 */
final class DesignerSession implements AutoCloseable {
    private static final List<DesignerSession> OPEN = new ArrayList<>();
    final ServerPlayer player;
    private final TestHost host;
    private final List<BeeDesignerProtocol.Response> replies = new ArrayList<>();
    private final UUID session;
    private long sequence;

    /** The player joins as an operator and opens the designer; returns once the startup reconcile is ready. */
    DesignerSession(TestHost host, String name) {
        this(host, name, 2);
    }

    DesignerSession(TestHost host, String name, int opLevel) {
        this.host = host;
        player = host.join(name, opLevel);
        player.setGameMode(GameType.CREATIVE);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BEE_DESIGNER.get()));
        NetworkRegistry.connect(player, player, Runnable::run);
        OPEN.add(this);
        BeeDesignerProtocol.clientReceiver = (response, connection) -> OPEN.stream()
            .filter(open -> NetworkRegistry.link(open.player).connection() == connection)
            .forEach(open -> open.replies.add(response));
        player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
        BeeDesignerProtocol.Response open = replies.removeFirst();
        assertEquals("open", open.action());
        session = open.session();
        JsonObject status = json(open.json()).getAsJsonObject("publication");
        if (!status.get("ready").getAsBoolean()) status = reply("status");
        assertTrue(status.get("ready").getAsBoolean(), status.toString());
        replies.clear();
    }

    /** Sends a request more than 100 ms after the previous one, as the client paces them. */
    void send(String action, JsonObject json) {
        pause(110);
        NetworkRegistry.connect(player, player, Runnable::run);
        PacketDistributor.sendToServer(new BeeDesignerProtocol.Request(session, ++sequence, action, json.toString()));
    }

    /** Ticks the server until a reply with this action arrives and returns its JSON. */
    JsonObject reply(String action) {
        for (int i = 0; i < 2000; i++) {
            for (BeeDesignerProtocol.Response response : replies) {
                if (response.action().equals(action)) {
                    replies.remove(response);
                    return json(response.json());
                }
            }
            host.tick(1);
            pause(2);
        }
        return fail("no " + action + " reply among " + replies);
    }

    JsonObject request(String action, JsonObject json) {
        send(action, json);
        return reply(action);
    }

    /** The message of the failed result of a request. */
    String refusal(String action, JsonObject json) {
        send(action, json);
        JsonObject result = reply("result");
        assertFalse(result.get("success").getAsBoolean(), result.toString());
        return result.get("message").getAsString();
    }

    /** The document of a published bee as the editor loads it. */
    JsonObject detail(String id) {
        JsonObject query = new JsonObject();
        query.addProperty("id", id);
        return request("detail", query);
    }

    /** Applies a document as the apply button does (with its token, else a new one) and waits until it is published. */
    JsonObject apply(JsonObject document) {
        JsonObject request = document.deepCopy();
        if (!request.has("_publication_token")) request.addProperty("_publication_token", UUID.randomUUID().toString());
        send("apply", request);
        JsonObject applied = reply("applied");
        replies.clear();
        return applied;
    }

    /** Runs the recycle bin's three confirmations (the last one types the id) and returns the staged document. */
    JsonObject stageDeletion(String id, boolean purging) {
        JsonObject prepare = new JsonObject();
        prepare.addProperty("id", id);
        prepare.addProperty("purging", purging);
        send("delete_prepare", prepare);
        JsonObject review = reply("delete_review");
        for (int step = 1; step < 3; step++) {
            review.addProperty("step", step);
            send("delete_confirm", review);
            review = reply("delete_review");
        }
        review.addProperty("step", 3);
        review.addProperty("phrase", id);
        send("delete_confirm", review);
        return reply("delete_staged");
    }

    @Override
    public void close() {
        OPEN.remove(this);
        if (OPEN.isEmpty()) BeeDesignerProtocol.clientReceiver = (response, connection) -> {};
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
