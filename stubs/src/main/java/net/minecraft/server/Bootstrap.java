// Stand-in for Minecraft's net.minecraft.server.Bootstrap: fills the built-in registries with the game's own entries
// (by initialising the classes that hold them) before mods load. Runs once.
package net.minecraft.server;

import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluids;

public final class Bootstrap {
    private static final Class<?>[] HOLDERS = {
            Blocks.class, Fluids.class, Items.class, EntityType.class, BlockEntityType.class, RecipeType.class,
            RecipeSerializer.class, SoundEvents.class, DataComponents.class
    };
    private static volatile boolean done;

    private Bootstrap() {}

    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        ClassLoader loader = Bootstrap.class.getClassLoader();
        // Only the listed classes are initialised; the game's bootStrap also freezes the built-in
        // registries and redirects standard output to its log.
        for (Class<?> holder : HOLDERS) {
            try {
                Class.forName(holder.getName(), true, loader);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Missing built-in registry holder " + holder, e);
            }
        }
    }

    public static boolean isBootstrapped() {
        return done;
    }
}
