// Stand-in for JEI's mezz.jei.api.gui.builder.ITooltipBuilder: collects tooltip lines.
package mezz.jei.api.gui.builder;

import net.minecraft.network.chat.FormattedText;

public interface ITooltipBuilder {
    void add(FormattedText line);

    /** Drops the lines collected so far (the ingredient's own tooltip among them). */
    void clear();
}
