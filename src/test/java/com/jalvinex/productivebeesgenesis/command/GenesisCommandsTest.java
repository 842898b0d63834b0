/*
 * Runs the machine diagnostics command in a fresh test world and checks its three kinds of reply:
 * a tagged JSON report for a supported machine, an untagged report with an error for a plain
 * block, and a validation message for a malformed request id.
 */
package com.jalvinex.productivebeesgenesis.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvinex.productivebeesgenesis.TestHost;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenesisCommandsTest {
    @TempDir
    Path world;

    @Test
    void machineDiagnosticsReportTheMachineAsJson() {
        try (TestHost host = new TestHost(world)) {
            host.run("setblock 1 0 1 productivebeesgenesis:mek_centrifuge");
            host.run("setblock 2 0 2 minecraft:stone");
            // After three ticks the report's gameTick reads "3", held as a JSON string rather than
            // a number.
            host.tick(3);
            String reply = host.run("pbg machine 1 0 1 0123456789abcdefABCDEF0123456789").getFirst();
            // The request id passed to the command becomes part of the reply's tag, followed by
            // one space; only the text after it is parsed as JSON.
            String tag = "PBG_MACHINE_0123456789abcdefABCDEF0123456789 ";
            assertTrue(reply.startsWith(tag), reply);
            JsonObject json = JsonParser.parseString(reply.substring(tag.length())).getAsJsonObject();
            assertEquals("productivebeesgenesis:mek_centrifuge", json.get("block").getAsString());
            assertEquals("3", json.get("gameTick").getAsString());
            assertEquals("minecraft:overworld", json.get("dimension").getAsString());
            assertTrue(json.get("supported").getAsBoolean());
            assertEquals(false, json.getAsJsonObject("ae2").get("installed").getAsBoolean());

            // Without a request id the tag is plain PBG_MACHINE, and the whole reply is compared
            // verbatim, so the key order and the set of fields must stay as written here.
            assertEquals("PBG_MACHINE {\"dimension\":\"minecraft:overworld\",\"x\":2,\"y\":0,\"z\":2,\"gameTick\":\"3\","
                    + "\"block\":\"minecraft:stone\",\"supported\":false,\"error\":\"unsupported_machine\"}", host.run("pbg machine 2 0 2").getFirst());
            // "xyz" is not 32 hexadecimal characters, so the validation message is the reply's
            // only line.
            assertEquals(List.of("requestId must contain 32 hexadecimal characters"), host.run("pbg machine 1 0 1 xyz"));
        }
    }
}
