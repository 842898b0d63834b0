// Stand-in for the bee mod's cy.jdkdigital.productivebees.common.item.Honeycomb: the configurable honeycomb (its bee type in a data component), only the members this mod calls.
package cy.jdkdigital.productivebees.common.item;

import net.minecraft.world.item.HoneycombItem;

public class Honeycomb extends HoneycombItem {
    public Honeycomb(Properties properties) {
        super(properties);
    }
}
