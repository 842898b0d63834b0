// Stand-in for FML's net.neoforged.fml.common.EventBusSubscriber: the loader registers the static
// @SubscribeEvent methods of such classes. Without an explicit bus, each method goes to the bus its
// event belongs to (IModBusEvent events to the mod bus, the rest to NeoForge.EVENT_BUS).
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    String modid() default "";

    Bus bus() default Bus.GAME;

    enum Bus {
        GAME,
        MOD
    }
}
