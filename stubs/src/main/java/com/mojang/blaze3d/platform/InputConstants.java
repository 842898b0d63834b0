// Stand-in for Mojang's com.mojang.blaze3d.platform.InputConstants: key codes and the state of held keys, only the members this mod calls.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InputConstants {
    public static final int KEY_A = 65;
    public static final int KEY_ESCAPE = 256;
    /** Keys the host's keyboard currently holds down (see KeyboardHandler.keyPress). */
    private static final Set<Integer> HELD = ConcurrentHashMap.newKeySet();

    private InputConstants() {}

    public static boolean isKeyDown(long window, int key) {
        return HELD.contains(key);
    }

    /** The host's keyboard reports a key going down (true) or up (false). */
    public static void setKeyDown(int key, boolean down) {
        if (down) HELD.add(key);
        else HELD.remove(key);
    }
}
