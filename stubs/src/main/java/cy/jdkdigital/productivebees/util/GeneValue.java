// Stand-in for the bee mod's cy.jdkdigital.productivebees.util.GeneValue: one value of a bee gene with its level, only the members this mod calls.
package cy.jdkdigital.productivebees.util;

public enum GeneValue {
    PRODUCTIVITY_NORMAL(GeneAttribute.PRODUCTIVITY, "productivity.normal", 0),
    PRODUCTIVITY_MEDIUM(GeneAttribute.PRODUCTIVITY, "productivity.medium", 1),
    PRODUCTIVITY_HIGH(GeneAttribute.PRODUCTIVITY, "productivity.high", 2),
    PRODUCTIVITY_VERY_HIGH(GeneAttribute.PRODUCTIVITY, "productivity.very_high", 3),
    WEATHER_TOLERANCE_NONE(GeneAttribute.WEATHER_TOLERANCE, "weather_tolerance.none", 0),
    WEATHER_TOLERANCE_RAIN(GeneAttribute.WEATHER_TOLERANCE, "weather_tolerance.rain", 1),
    WEATHER_TOLERANCE_ANY(GeneAttribute.WEATHER_TOLERANCE, "weather_tolerance.any", 2),
    BEHAVIOR_DIURNAL(GeneAttribute.BEHAVIOR, "behavior.diurnal", 0),
    BEHAVIOR_NOCTURNAL(GeneAttribute.BEHAVIOR, "behavior.nocturnal", 1),
    BEHAVIOR_METATURNAL(GeneAttribute.BEHAVIOR, "behavior.metaturnal", 2),
    TEMPER_PASSIVE(GeneAttribute.TEMPER, "temper.passive", 0),
    TEMPER_NORMAL(GeneAttribute.TEMPER, "temper.normal", 1),
    TEMPER_HOSTILE(GeneAttribute.TEMPER, "temper.hostile", 2),
    TEMPER_AGGRESSIVE(GeneAttribute.TEMPER, "temper.aggressive", 3),
    ENDURANCE_WEAK(GeneAttribute.ENDURANCE, "endurance.weak", 0),
    ENDURANCE_NORMAL(GeneAttribute.ENDURANCE, "endurance.normal", 1),
    ENDURANCE_MEDIUM(GeneAttribute.ENDURANCE, "endurance.medium", 2),
    ENDURANCE_STRONG(GeneAttribute.ENDURANCE, "endurance.strong", 3);

    private final GeneAttribute attribute;
    private final String name;
    private final int value;

    GeneValue(GeneAttribute attribute, String name, int value) {
        this.attribute = attribute;
        this.name = name;
        this.value = value;
    }

    public GeneAttribute getAttribute() {
        return attribute;
    }

    /** The serialized name, e.g. "productivity.high". */
    public String getSerializedName() {
        return name;
    }

    /** The level within its gene, e.g. 2 for "productivity.high". */
    public int getValue() {
        return value;
    }

    /** Throws IllegalArgumentException for an unknown name. */
    public static GeneValue byName(String name) {
        for (GeneValue gene : values()) {
            if (gene.name.equals(name)) return gene;
        }
        throw new IllegalArgumentException("Unknown gene value: " + name);
    }
}
