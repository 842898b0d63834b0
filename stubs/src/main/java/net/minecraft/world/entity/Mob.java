// Stand-in for Minecraft's net.minecraft.world.entity.Mob: a living entity that could have AI (none runs here).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public void setNoAi(boolean noAi) {
        this.noAi = noAi;
    }

    public boolean isNoAi() {
        return noAi;
    }
}
