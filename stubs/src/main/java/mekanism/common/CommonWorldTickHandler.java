// Stand-in for Mekanism's mekanism.common.CommonWorldTickHandler: holds the flag that asks for tag and recipe caches to be flushed.
package mekanism.common;

public class CommonWorldTickHandler {
    /** Set when configs change; Mekanism clears its tag and recipe caches on the next world tick. */
    public static boolean flushTagAndRecipeCaches;
}
