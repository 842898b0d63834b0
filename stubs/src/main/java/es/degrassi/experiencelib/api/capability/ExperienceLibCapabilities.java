// Stand-in for ExperienceLib's es.degrassi.experiencelib.api.capability.ExperienceLibCapabilities: its capabilities, only the members this mod calls.
package es.degrassi.experiencelib.api.capability;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.capabilities.BlockCapability;

public final class ExperienceLibCapabilities {
    private ExperienceLibCapabilities() {
    }

    public static final Experience EXPERIENCE = new Experience();

    /** The experience capability in its block form. */
    public static final class Experience {
        private final BlockCapability<IExperienceHandler, Direction> block =
                BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("experiencelib", "experience"), IExperienceHandler.class);

        private Experience() {
        }

        /** The block capability; typed by the caller (a lookup wants IExperienceHandler, a provider may hand out a plain Object). */
        @SuppressWarnings("unchecked")
        public <T> BlockCapability<T, Direction> block() {
            return (BlockCapability<T, Direction>) (BlockCapability<?, Direction>) block;
        }
    }
}
