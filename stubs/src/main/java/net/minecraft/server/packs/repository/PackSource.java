// Stand-in for Minecraft's net.minecraft.server.packs.repository.PackSource: where a pack comes from, and whether it
// is selected automatically.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;

public interface PackSource {
    /**
     * DEFAULT adds the builtin source label here, where Minecraft leaves the pack name
     * undecorated.
     */
    PackSource DEFAULT = create("pack.source.builtin", false);
    PackSource BUILT_IN = create("pack.source.builtin", true);
    PackSource FEATURE = create("pack.source.feature", false);
    PackSource WORLD = create("pack.source.world", true);
    PackSource SERVER = create("pack.source.server", true);

    Component decorate(Component name);

    boolean shouldAddAutomatically();

    static PackSource create(String key, boolean addAutomatically) {
        return new PackSource() {
            @Override
            public Component decorate(Component name) {
                return Component.translatable("pack.nameAndSource", name, Component.translatable(key));
            }

            @Override
            public boolean shouldAddAutomatically() {
                return addAutomatically;
            }
        };
    }
}
