// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.entity.bee.GeckoBee: a configurable bee drawn with a
// GeckoLib model (GeckoBeeModel); nothing beyond its configurable bee.
package cy.jdkdigital.productivebees.common.entity.bee;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Bee;
import net.minecraft.world.level.Level;

public class GeckoBee extends ConfigurableBee {
    public GeckoBee(EntityType<? extends Bee> type, Level level) {
        super(type, level);
    }
}
