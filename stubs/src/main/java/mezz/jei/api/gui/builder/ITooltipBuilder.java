// Stand-in for JEI's mezz.jei.api.gui.builder.ITooltipBuilder: collects tooltip lines.
package mezz.jei.api.gui.builder;

import net.minecraft.network.chat.FormattedText;

public interface ITooltipBuilder {
    void add(FormattedText line);
}
