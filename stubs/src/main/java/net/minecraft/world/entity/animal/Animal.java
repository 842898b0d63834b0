// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal: a breedable mob.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/**
 * Minecraft's Animal extends AgeableMob; here it extends Mob directly.
 */
public abstract class Animal extends Mob {
    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }
}
