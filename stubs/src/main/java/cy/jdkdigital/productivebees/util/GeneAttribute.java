// Stand-in for the bee mod's cy.jdkdigital.productivebees.util.GeneAttribute: the kinds of bee genes, only the members this mod calls.
package cy.jdkdigital.productivebees.util;

import java.util.Locale;

public enum GeneAttribute {
    PRODUCTIVITY,
    WEATHER_TOLERANCE,
    BEHAVIOR,
    TEMPER,
    ENDURANCE;

    /** Serialized name, e.g. "productivity" or "weather_tolerance". */
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
