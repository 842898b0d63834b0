// Stand-in for Useless Mod's com.sorrowmist.useless.api.enums.AlloyFurnaceMode: how the advanced alloy furnace runs a recipe, only the members this mod calls.
package com.sorrowmist.useless.api.enums;

public enum AlloyFurnaceMode {
    NORMAL
}
