// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockBehaviour: the base of blocks and their settings.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /** Block settings; nothing here is simulated. */
    public static class Properties {
        public static Properties of() {
            return new Properties();
        }

        public static Properties ofFullCopy(BlockBehaviour block) {
            return new Properties();
        }

        public Properties strength(float strength) {
            return this;
        }

        public Properties noOcclusion() {
            return this;
        }
    }
}
