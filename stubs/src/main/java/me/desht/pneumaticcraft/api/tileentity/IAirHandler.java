// Stand-in for PneumaticCraft's me.desht.pneumaticcraft.api.tileentity.IAirHandler: compressed air in a volume, only the members this mod calls.
package me.desht.pneumaticcraft.api.tileentity;

public interface IAirHandler {
    /** Pressure in bar: air divided by volume. */
    float getPressure();

    int getAir();

    /** Adds (or with a negative amount removes) air. */
    void addAir(int amount);

    int getVolume();
}
