/*
 * Carries bee-designer traffic as two custom payloads, a request to the server and a response to
 * the client, each with a session id, a sequence number, an action name of at most 24 characters
 * and a JSON text. Registration under version 3 routes requests to BeeDesignerServer.handle and
 * responses to clientReceiver. Both codecs enforce MAX_BYTES when encoding and decoding, and parse
 * adds a nesting limit before Gson builds the tree.
 */
package com.jalvinex.productivebeesgenesis.authoring;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "productivebeesgenesis")
public final class BeeDesignerProtocol {
    public static final int MAX_BYTES = 28_000; static final int MAX_DEPTH = 32;
    /**
     * Public and mutable so a receiver can be installed; the default ignores every response.
     */
    public static BiConsumer<Response, Connection> clientReceiver = (response, connection) -> {};
    private BeeDesignerProtocol() {}
    /**
     * checkSize enforces the UTF-8 byte count, which exceeds the character count for multi-byte
     * text: 10,000 three-byte characters make 30,000 bytes and are rejected.
     */
    private static String readJson(RegistryFriendlyByteBuf buffer) {
        String json = buffer.readUtf(MAX_BYTES); checkSize(json); return json;
    }
    public static void checkSize(String json) {
        // Counts encoded bytes, not characters, and throws IllegalArgumentException past
        // MAX_BYTES.
        if (json.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) throw new IllegalArgumentException("Bee document exceeds " + MAX_BYTES + " UTF-8 bytes");
    }
    public static JsonObject parse(String json) {
        // Size is checked first so the depth scan never walks text over the limit; non-object JSON
        // then makes getAsJsonObject throw.
        checkSize(json);
        checkDepth(json);
        return JsonParser.parseString(json).getAsJsonObject();
    }

    static void checkDepth(String json) {
        checkDepth(json, MAX_DEPTH);
    }

    // Counts nesting with Gson's own lenient reader, so strings, comments and unquoted values are
    // read as the parse reads them. Malformed text is left for the parse to report.
    static void checkDepth(String json, int maxDepth) {
        JsonReader reader = new JsonReader(new StringReader(json));
        reader.setStrictness(Strictness.LENIENT);
        // Each opening token raises depth and each closing one lowers it, so [[1]] peaks at 2 and
        // 33 nested arrays fail against the default of 32.
        int depth = 0;
        try {
            for (JsonToken token = reader.peek(); token != JsonToken.END_DOCUMENT; token = reader.peek()) {
                switch (token) {
                    case BEGIN_ARRAY, BEGIN_OBJECT -> {
                        if (++depth > maxDepth) throw new IllegalArgumentException("Designer JSON nesting exceeds " + maxDepth + " levels");
                        if (token == JsonToken.BEGIN_ARRAY) reader.beginArray(); else reader.beginObject();
                    }
                    case END_ARRAY -> { depth--; reader.endArray(); }
                    case END_OBJECT -> { depth--; reader.endObject(); }
                    case NAME -> reader.nextName();
                    // Containers are handled above, so skipValue here consumes a single scalar.
                    default -> reader.skipValue();
                }
            }
        } catch (IOException malformed) {
            // The parse reads the same text and reports the fault itself.
        }
    }

    @SubscribeEvent public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("3");
        registrar.playToServer(Request.TYPE, Request.CODEC, (payload, context) -> BeeDesignerServer.handle(context.player(), payload));
        registrar.playToClient(Response.TYPE, Response.CODEC, (payload, context) -> clientReceiver.accept(payload, context.connection()));
    }
    public record Request(UUID session, long sequence, String action, String json) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("productivebeesgenesis", "bee_designer_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = new StreamCodec<>() {
 // Fields are read in the exact order encode writes them: session, sequence, action, JSON.
 @Override public Request decode(RegistryFriendlyByteBuf buffer) { return new Request(buffer.readUUID(), buffer.readLong(), buffer.readUtf(24), readJson(buffer)); }
 // Checking size before writing makes an oversized document fail on the sending side.
 @Override public void encode(RegistryFriendlyByteBuf buffer, Request value) { checkSize(value.json); buffer.writeUUID(value.session); buffer.writeLong(value.sequence); buffer.writeUtf(value.action, 24); buffer.writeUtf(value.json, MAX_BYTES); } };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
    public record Response(UUID session, long sequence, String action, String json) implements CustomPacketPayload {
        public static final Type<Response> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("productivebeesgenesis", "bee_designer_response"));
        /**
         * Uses the same field order and limits as the request codec.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Response> CODEC = new StreamCodec<>() {@Override public Response decode(RegistryFriendlyByteBuf buffer) { return new Response(buffer.readUUID(), buffer.readLong(), buffer.readUtf(24), readJson(buffer)); }@Override public void encode(RegistryFriendlyByteBuf buffer, Response value) { checkSize(value.json); buffer.writeUUID(value.session); buffer.writeLong(value.sequence); buffer.writeUtf(value.action, 24); buffer.writeUtf(value.json, MAX_BYTES); } };
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
