// Stand-in for Minecraft's net.minecraft.client.Options: the client settings, only the members this mod calls.
package net.minecraft.client;

public class Options {
    /** The selected language, as a lower-case code such as en_us. */
    public String languageCode = "en_us";
    /** Whether item tooltips show advanced details (F3+H). */
    public boolean advancedItemTooltips;
    private final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>(GraphicsStatus.FANCY);

    public OptionInstance<GraphicsStatus> graphicsMode() {
        return graphicsMode;
    }
}
