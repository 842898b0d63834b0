/*
 * Reads and writes resource production outputs in two formats: a data codec keyed by a "kind"
 * string, and a compact network format keyed by a byte tag. On decode, CODEC looks the kind up in
 * TYPES and passes the remaining fields to that kind's MapCodec. Each MapCodec fixes or rebuilds
 * the ResourceKey and takes an amount plus an optional chance that defaults to 1. read() and
 * write() must agree on tags 0 to 8 and on the field order: tag, key data, amount, chance. EMC is
 * the one kind whose amount is an exact big integer, stored as a decimal string in both formats.
 */
package com.jalvinex.productivebeesgenesis.resource;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.math.BigInteger;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

final class ResourceOutputCodecs {
    /**
     * Rejects NaN, infinities and anything outside [0, 1]; e.g. 1.5 and -0.1 fail while 0 and 1
     * pass.
     */
    private static final Codec<Double> CHANCE = Codec.DOUBLE
            .validate(value -> Double.isFinite(value)
                    && value >= 0D
                    && value <= 1D
                    ? DataResult.success(value)
                    : DataResult.error(() -> "chance must be finite and in [0, 1]"));

    /**
     * Accepts only the literal "FE"; the value is checked on decode but not kept in the output.
     */
    private static final Codec<String> ENERGY_TYPE = Codec.STRING
            .validate(value -> "FE".equals(value)
                    ? DataResult.success(value)
                    : DataResult.error(() -> "Only FE energy is supported"));

    /**
     * Only these two tier names decode; any other string yields an error.
     */
    private static final Codec<String> LIGHTNING_TIER = Codec.STRING
            .validate(value -> "high_voltage".equals(value)
                    || "extreme_high_voltage".equals(value)
                    ? DataResult.success(value)
                    : DataResult.error(() -> "Unsupported lightning tier"));

    /**
     * Chemical outputs are built from the chemical id in "id" rather than from a fixed key, and
     * write it back from chemical().
     */
    private static final MapCodec<ResourceProductionRecipe.Output>
            CHEMICAL =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    ResourceLocation.CODEC.fieldOf("id")
                            .forGetter(ResourceProductionRecipe.Output::chemical),
                    ResourceProductionRecipe.AMOUNT_CODEC.fieldOf("amount")
                            .forGetter(ResourceProductionRecipe.Output::amount),
                    CHANCE.optionalFieldOf("chance", 1D)
                            .forGetter(ResourceProductionRecipe.Output::chance)
            ).apply(instance, (id, amount, chance) -> new ResourceProductionRecipe.Output(
                    id,
                    amount,
                    chance
            )));

    /**
     * Encoding always writes energy_type "FE", and decoding requires it, then always yields the FE
     * key; e.g. {"kind":"energy","energy_type":"FE","amount":100} decodes to FE, 100, chance 1.
     */
    private static final MapCodec<ResourceProductionRecipe.Output>
            ENERGY =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    ENERGY_TYPE.fieldOf("energy_type")
                            .forGetter(output -> "FE"),
                    ResourceProductionRecipe.AMOUNT_CODEC.fieldOf("amount")
                            .forGetter(ResourceProductionRecipe.Output::amount),
                    CHANCE.optionalFieldOf("chance", 1D)
                            .forGetter(ResourceProductionRecipe.Output::chance)
            ).apply(instance, (energyType, amount, chance) -> new ResourceProductionRecipe.Output(
                    ResourceTypes.FE,
                    amount,
                    chance
            )));

    /**
     * Source has only amount and chance; the key is fixed.
     */
    private static final MapCodec<ResourceProductionRecipe.Output> SOURCE =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    ResourceProductionRecipe.AMOUNT_CODEC.fieldOf("amount")
                            .forGetter(ResourceProductionRecipe.Output::amount),
                    CHANCE.optionalFieldOf("chance", 1D)
                            .forGetter(ResourceProductionRecipe.Output::chance)
            ).apply(instance, (amount, chance) -> new ResourceProductionRecipe.Output(
                    ResourceTypes.SOURCE,
                    amount,
                    chance
            )));

    /**
     * Same shape as SOURCE with the soul key.
     */
    private static final MapCodec<ResourceProductionRecipe.Output> SOUL =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    ResourceProductionRecipe.AMOUNT_CODEC.fieldOf("amount")
                            .forGetter(ResourceProductionRecipe.Output::amount),
                    CHANCE.optionalFieldOf("chance", 1D)
                            .forGetter(ResourceProductionRecipe.Output::chance)
            ).apply(instance, (amount, chance) -> new ResourceProductionRecipe.Output(
                    ResourceTypes.SOUL,
                    amount,
                    chance
            )));

    /**
     * Decoding rebuilds the AE key from type, id and data; encoding recovers type via aeKeyType()
     * and reads id and data back out of the key's payload under those names.
     */
    private static final MapCodec<ResourceProductionRecipe.Output> AE_KEY =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    ResourceLocation.CODEC.fieldOf("type")
                            .forGetter(output -> ResourceTypes.aeKeyType(output.key())),
                    ResourceLocation.CODEC.fieldOf("id")
                            .forGetter(output -> ResourceLocation.parse(output.key()
                                    .payload().getString("id"))),
                    CompoundTag.CODEC.fieldOf("data")
                            .forGetter(output -> output.key().payload().getCompound("data")),
                    ResourceProductionRecipe.AMOUNT_CODEC.fieldOf("amount")
                            .forGetter(ResourceProductionRecipe.Output::amount),
                    CHANCE.optionalFieldOf("chance", 1D)
                            .forGetter(ResourceProductionRecipe.Output::chance)
            ).apply(instance, (type, id, data, amount, chance) -> new ResourceProductionRecipe.Output(
                    ResourceKey.aeKey(type, id, data),
                    amount,
                    chance
            )));

    /**
     * The tier string becomes a lightning key on decode and is recovered with lightningTier() on
     * encode.
     */
    private static final MapCodec<ResourceProductionRecipe.Output> LIGHTNING =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    LIGHTNING_TIER.fieldOf("tier")
                            .forGetter(output -> ResourceTypes.lightningTier(output.key())),
                    ResourceProductionRecipe.AMOUNT_CODEC.fieldOf("amount")
                            .forGetter(ResourceProductionRecipe.Output::amount),
                    CHANCE.optionalFieldOf("chance", 1D)
                            .forGetter(ResourceProductionRecipe.Output::chance)
            ).apply(instance, (tier, amount, chance) -> new ResourceProductionRecipe.Output(
                    ResourceKey.lightning(tier),
                    amount,
                    chance
            )));

    /**
     * EMC amounts are decimal strings so they can exceed a long; a parse failure becomes a
     * DataResult error carrying the parser's message instead of an exception, and encoding writes
     * exactAmount() back with BigInteger.toString, so 12345678901234567890 round-trips as that
     * string.
     */
    private static final MapCodec<ResourceProductionRecipe.Output> EMC =
            RecordCodecBuilder.mapCodec(instance -> instance.group(
                    Codec.STRING.comapFlatMap(value -> {
                        try {
                            return DataResult.success(ResourceExactAmounts.parse(value));
                        } catch (IllegalArgumentException exception) {
                            return DataResult.error(exception::getMessage);
                        }
                    }, BigInteger::toString).fieldOf("amount")
                            .forGetter(ResourceProductionRecipe.Output::exactAmount),
                    CHANCE.optionalFieldOf("chance", 1D)
                            .forGetter(ResourceProductionRecipe.Output::chance)
            ).apply(instance, (amount, chance) -> new ResourceProductionRecipe.Output(
                    ResourceTypes.EMC,
                    amount,
                    chance
            )));

    /**
     * Builds an amount-and-chance codec for a fixed key; air and experience use it.
     */
    private static MapCodec<ResourceProductionRecipe.Output> scalar(ResourceKey key) {
        return RecordCodecBuilder.mapCodec(instance -> instance.group(
                ResourceProductionRecipe.AMOUNT_CODEC.fieldOf("amount")
                        .forGetter(ResourceProductionRecipe.Output::amount),
                CHANCE.optionalFieldOf("chance", 1D)
                        .forGetter(ResourceProductionRecipe.Output::chance)
        ).apply(instance, (amount, chance) -> new ResourceProductionRecipe.Output(
                key,
                amount,
                chance
        )));
    }

    /**
     * Maps each kind name to its codec; Map.of makes the map immutable and rejects a duplicate
     * name when the class loads.
     */
    private static final Map<String, MapCodec<ResourceProductionRecipe.Output>> TYPES = Map.of(
            "chemical", CHEMICAL,
            "energy", ENERGY,
            "source", SOURCE,
            "soul", SOUL,
            "air", scalar(ResourceTypes.AIR),
            "emc", EMC,
            "ae_key", AE_KEY,
            "experience", scalar(ResourceTypes.EXPERIENCE),
            "lightning", LIGHTNING
    );

    /**
     * The encoded kind is the path of the output key's kind id, so it has to match a TYPES entry
     * to decode again; an unknown kind on decode gives an error naming it.
     */
    static final Codec<ResourceProductionRecipe.Output> CODEC =
            Codec.STRING.partialDispatch("kind", output -> DataResult.success(
                    output.key().kind().getPath()
            ), kind -> TYPES.containsKey(kind)
                    ? DataResult.success(TYPES.get(kind))
                    : DataResult.error(() -> "Unsupported resource output kind: " + kind));

    private ResourceOutputCodecs() {
    }

    /**
     * Reads the byte tag, then kind-specific key data (a chemical id for 0, an NBT compound for 6,
     * a tier byte for 8), then amount and chance; an unknown tag throws IllegalArgumentException.
     */
    static ResourceProductionRecipe.Output read(RegistryFriendlyByteBuf buffer) {
        var kind = buffer.readUnsignedByte();
        var key = switch (kind) {
            case 0 -> ResourceKey.chemical(buffer.readResourceLocation());
            case 1 -> ResourceTypes.FE;
            case 2 -> ResourceTypes.SOURCE;
            case 3 -> ResourceTypes.SOUL;
            case 4 -> ResourceTypes.AIR;
            case 5 -> ResourceTypes.EMC;
            case 6 -> readAeKey(buffer);
            case 7 -> ResourceTypes.EXPERIENCE;
            // Tier byte 0 is high voltage and 1 is extreme high voltage, matching write().
            case 8 -> switch (buffer.readUnsignedByte()) {
                case 0 -> ResourceTypes.HIGH_VOLTAGE;
                case 1 -> ResourceTypes.EXTREME_HIGH_VOLTAGE;
                default -> throw new IllegalArgumentException("Unsupported lightning tier");
            };
            default -> throw new IllegalArgumentException("Unsupported resource output kind");
        };
        // The EMC amount is a string of at most 4,096 characters, parsed exactly, and every other
        // amount is a long; Java evaluates constructor arguments left to right, so the amount is
        // read before the chance, as write() orders them.
        return ResourceTypes.EMC.equals(key)
                ? new ResourceProductionRecipe.Output(
                key,
                ResourceExactAmounts.parse(buffer.readUtf(4_096)),
                buffer.readDouble()
        )
                : new ResourceProductionRecipe.Output(
                key,
                buffer.readLong(),
                buffer.readDouble()
        );
    }

    private static ResourceKey readAeKey(RegistryFriendlyByteBuf buffer) {
        // The NbtAccounter caps the compound at 1,024 bytes; a missing or non-compound tag throws.
        if (buffer.readNbt(NbtAccounter.create(1_024L)) instanceof CompoundTag value) {
            return new ResourceKey(
                    ResourceLocation.parse("productivebeesgenesis:ae_key"), 1, value
            );
        }
        throw new IllegalArgumentException("Missing AE key identity");
    }

    static void write(RegistryFriendlyByteBuf buffer, ResourceProductionRecipe.Output output) {
        // Fixed keys are checked first, then lightning tiers, then AE keys; anything left is
        // written as a chemical with tag 0, so such a key must have a chemical id.
        if (ResourceTypes.FE.equals(output.key())) buffer.writeByte(1);
        else if (ResourceTypes.SOURCE.equals(output.key())) buffer.writeByte(2);
        else if (ResourceTypes.SOUL.equals(output.key())) buffer.writeByte(3);
        else if (ResourceTypes.AIR.equals(output.key())) buffer.writeByte(4);
        else if (ResourceTypes.EMC.equals(output.key())) buffer.writeByte(5);
        else if (ResourceTypes.EXPERIENCE.equals(output.key())) buffer.writeByte(7);
        else if (ResourceTypes.lightningTier(output.key()) != null) {
            buffer.writeByte(8);
            // Any lightning key other than high voltage is written as 1 and reads back as extreme
            // high voltage.
            buffer.writeByte(ResourceTypes.HIGH_VOLTAGE.equals(output.key()) ? 0 : 1);
        }
        else if (ResourceTypes.aeKeyType(output.key()) != null) {
            buffer.writeByte(6);
            buffer.writeNbt(output.key().payload());
        }
        else {
            buffer.writeByte(0);
            buffer.writeResourceLocation(output.chemical());
        }
        // For example, an FE output of 500 at chance 0.5 writes byte 1, long 500, double 0.5,
        // while an EMC output writes byte 5, its amount as a decimal string, then the chance.
        if (ResourceTypes.EMC.equals(output.key())) {
            buffer.writeUtf(output.exactAmount().toString(), 4_096);
        } else {
            buffer.writeLong(output.amount());
        }
        buffer.writeDouble(output.chance());
    }
}
