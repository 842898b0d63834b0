/*
 * Computes a column width for bee names across the loaded bee catalog, using draft names where
 * they exist, and caches it in static fields. The cached width is reused until the catalog object,
 * the language, the draft index version, the body font or the font generation changes, and clear
 * forces the next call to recompute it.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import cy.jdkdigital.productivebees.setup.BeeReloadListener;

import java.util.ArrayList;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

final class DesignerCatalogMetrics {
    private static Object catalog; private static Language language; private static long draftVersion=-1L;
    private static int fontGeneration=-1; private static Object measuredFont; private static int nameWidth;
    private DesignerCatalogMetrics() {}

    static int nameWidth() {
        Object current=BeeReloadListener.INSTANCE.getData(); Language currentLanguage=Language.getInstance();
        long currentDraftVersion=DesignerDraftIndex.version();
        var font=DesignerFonts.body(); int font_generation=DesignerFonts.generation();
        if(catalog==current&&language==currentLanguage&&draftVersion==currentDraftVersion
                &&measuredFont==font&&fontGeneration==font_generation)return nameWidth;
        ArrayList<Integer>widths=new ArrayList<>();
        for(var id:BeeReloadListener.INSTANCE.getData().keySet()){
            Component draft=DesignerDraftIndex.name(id.toString());
            widths.add(font.width(draft==null?BeeDesignerClient.beeName(id.toString()):draft));
        }
        widths.sort(Integer::compareTo);
        // 80th percentile of the name widths
        nameWidth=widths.isEmpty()?72:widths.get((widths.size()-1)*4/5); catalog=current; language=currentLanguage;
        draftVersion=currentDraftVersion;measuredFont=font;fontGeneration=font_generation;
        return nameWidth;
    }
    /**
     * Resets the comparison keys so the next nameWidth call recomputes; the old width is simply
     * overwritten then.
     */
    static void clear(){catalog=null;language=null;draftVersion=-1L;measuredFont=null;fontGeneration=-1;}
}
