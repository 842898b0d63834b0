/*
 * Runs commands on a test host and checks that their replies carry English text. The first test
 * compares the console text of a few replies with exact strings, including a translated argument
 * nested inside a reply, and compares the raw key-and-arguments form that runAs returns. The
 * second sends many command lines, failing ones among them, through a console source that keeps
 * every reply component. It then gathers the translation keys of those replies, adds the key of
 * every bee-slot state and every resource-output state, and asserts that the loaded language has
 * text for each.
 */
package com.jalvinex.productivebeesgenesis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvinex.productivebeesgenesis.apiary.BeeState;
import com.jalvinex.productivebeesgenesis.resource.ResourceCommandsTest;
import com.jalvinex.productivebeesgenesis.resource.ResourceHiveHost;
import com.jalvinex.productivebeesgenesis.resource.ResourceOutputStatus;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Command replies reach the console as English text from the game's and the mod's en_us files. */
class LanguageTest {
    /**
     * The coordinates of the centrifuge that both tests place and bind; its block entity yields
     * the account's source id.
     */
    private static final BlockPos MACHINE = new BlockPos(1, 0, 1);

    @TempDir
    Path world;

    @Test
    void consoleRepliesAreEnglishText() {
        try (TestHost host = new TestHost(world)) {
            assertEquals(List.of("Alex joined the game"), host.runText("join Alex 4"));
            assertEquals(List.of("Changed the block at 1, 0, 1"), host.runText("setblock 1 0 1 productivebeesgenesis:mek_centrifuge"));
            assertEquals(List.of("Resource accounts, page 1 of 1 (0 in total):", "Accounts stored: 0 of 512"),
                    host.runText("execute as Alex run pbgresources list"));
            host.runAs("Alex", "pbgresources bind 1 0 1");
            // The source id is read from the machine after the bind and names the account in every
            // later command.
            UUID source = ResourceHiveHost.existing(host.level().getBlockEntity(MACHINE)).reference().sourceId();
            // A location given as its own translation ("detached") is put into the line in English too.
            host.runAs("Alex", "pbgresources detach " + source + " 1");
            // The detach names generation 1, and the status line afterwards reports generation 2
            // with the English word for the detached state.
            assertEquals(List.of("Account " + source + ", generation 2: detached"),
                    host.runText("execute as Alex run pbgresources status " + source));
            // The reply keeps its key and args for whoever needs them.
            assertEquals(List.of("command.productivebeesgenesis.resource.account [" + source + ", 2, "
                    + "command.productivebeesgenesis.resource.detached]"), host.runAs("Alex", "pbgresources status " + source));
        }
    }

    @Test
    void everyKeyTheCommandJobsSendHasEnglishText() throws IOException {
        ResourceCommandsTest.energyRecipe(world);
        try (TestHost host = new TestHost(world)) {
            List<Component> replies = new ArrayList<>();
            // A console at permission level 4 whose output callback appends each reply component,
            // so keys are read from the components and not from rendered text.
            CommandSourceStack console = new CommandSourceStack(replies::add, 4, "Server", host.server);
            // Besides a valid setup, these lines place a plain stone block and an unknown block id
            // and run as a player who never joined, so error replies are collected too.
            for (String line : List.of("join Alex 4", "setblock 1 0 1 productivebeesgenesis:mek_centrifuge",
                    "setblock 0 64 0 productivebeesgenesis:mek_apiary", "setblock 2 0 2 minecraft:stone", "setblock 3 0 3 nope:nothing",
                    "pbgoutput 0 64 0 status", "pbgoutput 2 0 2 status", "pbg machine 1 0 1", "execute as Nobody run pbgresources")) {
                host.server.getCommands().performPrefixedCommand(console, line);
            }
            // Binding is tried at the stone block, at a spot where no machine was placed and at
            // the centrifuge, so replies for refused and accepted binds both appear.
            for (String line : List.of("pbgresources", "pbgresources bind 2 0 2", "pbgresources bind 1 0 40", "pbgresources bind 1 0 1"))
                host.server.getCommands().performPrefixedCommand(console, "execute as Alex run " + line);
            ResourceCommandsTest.centrifuge(host, 2);
            UUID source = ResourceHiveHost.existing(host.level().getBlockEntity(MACHINE)).reference().sourceId();
            // Unknown account ids, a repeated detach and the claim, transfer and save commands
            // widen the set of reply keys sent.
            for (String line : List.of("pbgresources list", "pbgresources status " + source, "pbgresources status " + UUID.randomUUID(),
                    "pbgresources request " + source + " 1 1", "pbgresources retire-empty " + source + " 1",
                    "pbgresources detach " + source + " 1", "pbgresources detach " + source + " 1",
                    "pbgresources claim " + source + " 2 1 0 1", "pbgresources resolve-transfer " + source + " 3 1 0",
                    "pbgresources retry-save", "pbgoutput 1 0 1 status", "pbgoutput 1 0 1 resolve " + UUID.randomUUID() + " 1")) {
                host.server.getCommands().performPrefixedCommand(console, "execute as Alex run " + line);
            }

            Set<String> keys = new TreeSet<>();
            replies.forEach(reply -> collectKeys(reply, keys));
            // Without this floor the check for missing text below could pass on a near-empty key
            // set if the commands produced no replies.
            assertTrue(keys.stream().filter(key -> key.contains(".productivebeesgenesis.")).count() >= 15,
                    "the jobs sent the mod's replies: " + keys);
            // Every state a bee slot or a resource output can report, as /pbgoutput and the machine screens name them.
            for (BeeState state : BeeState.values()) keys.add(state.translationKey());
            for (ResourceOutputStatus.State state : ResourceOutputStatus.State.values())
                keys.add("resource.productivebeesgenesis.status." + state.name().toLowerCase(Locale.ROOT));
            Set<String> missing = new TreeSet<>();
            for (String key : keys) if (!Language.getInstance().has(key)) missing.add(key);
            assertEquals(Set.of(), missing, "replies without English text");
        }
    }

    /** The translation keys of a reply, its args and its siblings. */
    private static void collectKeys(Component component, Set<String> keys) {
        // Recursion walks arguments that are components themselves; strings, numbers and other
        // arguments carry no key and are skipped.
        if (component.getContents() instanceof TranslatableContents translation) {
            keys.add(translation.getKey());
            for (Object arg : translation.getArgs()) if (arg instanceof Component nested) collectKeys(nested, keys);
        }
        for (Component sibling : component.getSiblings()) collectKeys(sibling, keys);
    }
}
