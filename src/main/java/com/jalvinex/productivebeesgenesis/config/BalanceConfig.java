package com.jalvinex.productivebeesgenesis.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Balance settings from the balance server spec. Readers use the published values, which
 * ServerConfigRuntime replaces on the server thread once all server specs are loaded.
 */
public final class BalanceConfig {
    private static final ModConfigSpec.BooleanValue APIARY_PRODUCE_ALL_FLOWERS;
    static final ModConfigSpec SPEC;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("apiary");
        APIARY_PRODUCE_ALL_FLOWERS = builder
                .comment("With several flowers, produce the output of every flower instead of one sampled flower")
                .define("produceAllFlowers", false);
        builder.pop();
        SPEC = builder.build();
    }

    private static volatile Update published = defaults();

    private BalanceConfig() {}

    /**
     * Prepared balance values. changed is true when preparation had to correct the config, so
     * the specs need saving.
     */
    public record Update(boolean apiaryProduceAllFlowers, boolean changed) {}

    public static boolean apiaryProduceAllFlowers() {
        return published.apiaryProduceAllFlowers();
    }

    public static void reset() {
        published = defaults();
    }

    /**
     * Reads the balance spec. Only a server corrects its own local values (an invalid value
     * becomes the default); a remote copy is taken as sent. An unchanged result returns previous.
     */
    public static Update prepare(Update previous, boolean remote, boolean server) {
        boolean changed = false;
        if (server && !remote && !APIARY_PRODUCE_ALL_FLOWERS.getSpec().test(APIARY_PRODUCE_ALL_FLOWERS.get())) {
            APIARY_PRODUCE_ALL_FLOWERS.set(APIARY_PRODUCE_ALL_FLOWERS.getDefault());
            changed = true;
        }
        Update update = new Update(APIARY_PRODUCE_ALL_FLOWERS.get(), changed);
        return update.equals(previous) ? previous : update;
    }

    public static void publish(Update update) {
        published = update;
    }

    private static Update defaults() {
        return new Update(APIARY_PRODUCE_ALL_FLOWERS.getDefault(), false);
    }
}
