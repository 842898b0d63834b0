// Stand-in for PneumaticCraft's me.desht.pneumaticcraft.api.tileentity.IAirHandlerMachine: a machine's air handler with its pressure limits, only the members this mod calls.
package me.desht.pneumaticcraft.api.tileentity;

public interface IAirHandlerMachine extends IAirHandler {
    /** Pressure above which the machine may explode. */
    float getDangerPressure();

    /** Pressure at which the machine explodes. */
    float getCriticalPressure();
}
