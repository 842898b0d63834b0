// Stand-in for Mekanism's mekanism.api.security.SecurityMode: who besides the owner may use a block, only the members this mod calls.
package mekanism.api.security;

public enum SecurityMode {
    PUBLIC,
    PRIVATE,
    TRUSTED;

    public static SecurityMode byIndexStatic(int index) {
        SecurityMode[] values = values();
        return index >= 0 && index < values.length ? values[index] : PUBLIC;
    }
}
