/*
 * Lets EMC storage work with the projectexpansion mod's BigInteger EMC interface, reached only
 * through reflection and a runtime proxy. Registration and receiver lookup prefer the BigInteger
 * capability when the mod is loaded, and fall back to the long-based ProjectE capability. insert
 * chooses the exact method or the long method for each receiver. capability wraps an output in a
 * proxy that implements the optional interface. Every path checks that the mod is loaded before
 * touching Holder, whose lazy initialization performs the reflection.
 */
package com.jalvinex.productivebeesgenesis.resource.emc;

import com.jalvinex.productivebeesgenesis.resource.ResourceContent;
import com.jalvinex.productivebeesgenesis.resource.ResourceExactAmounts;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigInteger;

import moze_intel.projecte.api.capabilities.PECapabilities;
import moze_intel.projecte.api.capabilities.block_entity.IEmcStorage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

final class ResourceEmcBigIntegerBridge {
    private static final String INTERFACE = "cool.furry.mc.neoforge.projectexpansion.util.IEmcStorageBigInteger";

    private ResourceEmcBigIntegerBridge() {
    }

    static void register(RegisterCapabilitiesEvent event) {
        if (ModList.get().isLoaded("projectexpansion")) {
            ResourceContent.registerHostCapability(event, Holder.API.capability, (access, side) -> (IEmcStorage) access.emcCapability());
        }
    }

    static IEmcStorage receiver(ServerLevel level, BlockPos position, Direction side) {
        if (ModList.get().isLoaded("projectexpansion")) {
            // The exact capability is asked first, so a receiver that supports it is reached
            // through the wider interface.
            var exact = level.getCapability(Holder.API.capability, position, side);
            if (exact != null) {
                return exact;
            }
        }
        return level.getCapability(PECapabilities.EMC_STORAGE_CAPABILITY, position, side);
    }

    static boolean accepts(IEmcStorage storage) {
        // The mod check comes first so Holder stays uninitialized when the mod is absent.
        return ModList.get().isLoaded("projectexpansion") && Holder.API.type.isInstance(storage);
    }

    static BigInteger insert(IEmcStorage receiver, BigInteger offer, IEmcStorage.EmcAction action) {
        if (!accepts(receiver)) {
            // longValueExact throws ArithmeticException for offers beyond long range, so callers
            // must cap offers for such receivers, as ResourceEmcOutput.tick does.
            return BigInteger.valueOf(receiver.insertEmc(offer.longValueExact(), action));
        }
        try {
            // The optional interface is bound at runtime through reflection.
            return (BigInteger) Holder.API.insert.invoke(receiver, offer, action);
        } catch (InvocationTargetException exception) {
            // The receiver's own unchecked exceptions and errors propagate unchanged, and only
            // checked causes are wrapped.
            var cause = exception.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("BigInteger EMC receiver failed", cause);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("BigInteger EMC invocation failed", exception);
        }
    }

    static IEmcStorage capability(ResourceEmcOutput output) {
        if (!ModList.get().isLoaded("projectexpansion")) {
            return output;
        }
        // The proxy implements only the optional interface, so the cast relies on that interface
        // extending IEmcStorage. Calls are routed by method name, which makes the output
        // extract-only: insert and needed amounts are zero, and it never reports full.
        return (IEmcStorage) Proxy.newProxyInstance(Holder.API.type.getClassLoader(), new Class<?>[] {Holder.API.type}, (proxy, method, args) -> switch (method.getName()) {
            case "getStoredEmcBigInteger" -> output.storedExact();
            case "extractEmcBigInteger" -> output.extractExact((BigInteger) args[0], (IEmcStorage.EmcAction) args[1]);
            case "getMaximumEmcBigInteger" -> ResourceExactAmounts.MAX_VALUE;
            case "insertEmcBigInteger", "getNeededEmcBigInteger" -> BigInteger.ZERO;
            case "hasMaxedEmcBigInteger" -> false;
            case "getStoredEmc" -> output.getStoredEmc();
            case "getMaximumEmc" -> output.getMaximumEmc();
            case "getNeededEmc", "insertEmc" -> 0L;
            case "hasMaxedEmc" -> false;
            case "extractEmc" -> output.extractEmc((Long) args[0], (IEmcStorage.EmcAction) args[1]);
            // Object methods also reach the handler, so identity semantics are set here.
            case "equals" -> proxy == args[0];
            case "hashCode" -> System.identityHashCode(proxy);
            case "toString" -> "Genesis EMC output";
            default -> {
                try {
                    // Other methods are forwarded to the output, and the underlying exception is
                    // rethrown.
                    yield method.invoke(output, args);
                } catch (InvocationTargetException exception) {
                    throw exception.getCause();
                }
            }
        });
    }

    private static final class Holder {
        /**
         * Api is built on first access to Holder.API, which the JVM does once and thread-safely.
         */
        static final Api API = new Api();
    }

    private static final class Api {
        final Class<?> type;
        final Method insert;
        final BlockCapability<IEmcStorage, Direction> capability;

        Api() {
            try {
                type = Class.forName(INTERFACE);
                insert = type.getMethod("insertEmcBigInteger", BigInteger.class, IEmcStorage.EmcAction.class);
                var capabilities = Class.forName("cool.furry.mc.neoforge.projectexpansion.registries.Capabilities");
                // The field is static, so it is read with get(null).
                capability = (BlockCapability<IEmcStorage, Direction>) capabilities.getField("BIG_EMC_STORAGE_CAPABILITY").get(null);
            } catch (ReflectiveOperationException exception) {
                // A failure here fails Holder's initialization, so callers get
                // ExceptionInInitializerError and later NoClassDefFoundError.
                throw new IllegalStateException("Project Expansion BigInteger EMC API unavailable", exception);
            }
        }
    }
}
