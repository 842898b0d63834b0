// Stand-in for Jade's snownee.jade.api.WailaPlugin: marks a mod's Jade plugin class, which Jade finds and makes.
package snownee.jade.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WailaPlugin {
    /** The mod that must be loaded for the plugin to load; empty for none. */
    String value() default "";
}
