/*
 * Lists the known bees in a grid, sorted and filtered by a search query; choosing one passes its
 * id to the callback and returns to the parent screen.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.jalvinex.productivebeesgenesis.authoring.BeeDesignerEggs;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class DesignerBeePicker extends DesignerFormScreen {
  private final Screen parent;
  private final Consumer<String> selected;
  private String search = "";
  private long searchAt;

  DesignerBeePicker(Screen parent, Consumer<String> selected) {
    super(tr("pick_bee"));
    this.parent = parent;
    editorParent = parent;
    this.selected = selected;
  }

  @Override
  protected void init() {
    begin();
    // Typing only schedules a rebuild 250 ms ahead; tick() performs it and resets to the first
    // page.
    searchField(frameTop + 32, search, next -> {
      search = next;
      searchAt = System.currentTimeMillis() + 250;
    });
    contentTop = frameTop + 56;
    var bees = BeeDesignerEggs.bees();
    var query = DesignerSearch.compile(search);
    // Matching uses the namespace before ":", and indexes the display name only when the query
    // needs names.
    var filtered = bees.stream().sorted().filter(bee -> query.matches(bee.split(":", 2)[0],
      query.needsName() ? DesignerSearch.indexed(bee + " " + BeeDesignerScreen.beeName(bee).getString()) : bee,
      java.util.List.of())).toList();
    // The grid uses one column per 142 pixels, with at least one; a width of 430 gives 3 columns.
    int columns = Math.max(1, contentWidth / 142);
    for (int index = 0; index < filtered.size(); index += columns) {
      final int first = index;
      rows.add(new Row("", (x, y, width) -> {
        int cellWidth = width / columns;
        for (int column = 0; column < columns && first + column < filtered.size(); column++) {
          var bee = filtered.get(first + column);
          beeButton(x + column * cellWidth, y, cellWidth - 4, bee, () -> {
            selected.accept(bee);
            minecraft.setScreen(parent);
          });
        }
      }));
    }
    finishRows();
    button(left, footerY(), 100, Component.translatable("gui.cancel"), this::onClose);
  }

  @Override
  public void tick() {
    if (searchAt != 0 && System.currentTimeMillis() >= searchAt) {
      searchAt = 0;
      page = 0;
      rebuild();
    }
  }

  @Override
  public void onClose() {
    minecraft.setScreen(parent);
  }
}
