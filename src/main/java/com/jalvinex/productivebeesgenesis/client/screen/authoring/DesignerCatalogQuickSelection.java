/*
 * Builds the id list for one quick-selection action. It pages through the remote bee catalog 32
 * ids at a time, keeping each id's origin object, then filters those ids plus pending draft ids by
 * a search query and the action kind. The constructor sends the first page request. The owner
 * routes replies to receive or failed by request id, calls tick to enforce a 15-second timeout,
 * and should read selected once complete is true. Any mismatch between pages sets problem and
 * stops further requests.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

final class DesignerCatalogQuickSelection {
    private final String kind; private final DesignerSearch.Query filter;
    private final Map<String,JsonObject> origins=new LinkedHashMap<>();
    /**
     * request is the outstanding request id, or -1 when none is outstanding; total and generation
     * stay -1 until the first page arrives.
     */
    private long request=-1L,requestedAt,generation=-1L; private int nextPage,total=-1,pages;
    private String problem=""; private boolean complete;

    DesignerCatalogQuickSelection(String kind,String query){
        this.kind=kind; filter=DesignerSearch.compile(query);
        requestPage();
    }

    private void requestPage() {
        // The server search is left empty so pages come back unfiltered; filtering happens locally
        // in matches.
        JsonObject parameters=new JsonObject(); parameters.addProperty("search",""); parameters.addProperty("page",nextPage);
        try{
            request=BeeDesignerClient.request("catalog",parameters);
            // A negative id means nothing was sent; an exception's message, or a queue error key,
            // becomes the problem.
            requestedAt=System.currentTimeMillis(); if(request<0L)problem="designer.error.designer_session";
        }catch(RuntimeException exception){problem=exception.getMessage()==null?"designer.error.queue":exception.getMessage();}
    }
    boolean receive(long sent,JsonObject response){
        // Replies for another request return false so the caller can route them elsewhere, and
        // clearing request makes a repeated reply be ignored.
        if(request<0L||sent!=request)return false; request=-1L; int response_total=response.get("total").getAsInt(),
                response_pages=response.get("pages").getAsInt(); long response_generation=response.get("generation").getAsLong();
        JsonArray ids=response.getAsJsonArray("ids");
        // Each page must agree with its counts: for a total of 70, pages must be 3, holding 32, 32
        // and 6 ids. After the first page, a different total, page count or generation means the
        // catalog changed mid-read.
        if(response_total<0||response_total>DesignerCatalogSelection.LIMIT||response_pages!=Math.max(1,(response_total+31)/32)
                ||response.get("page").getAsInt()!=nextPage||ids.size()!=Math.min(32,Math.max(0,response_total-nextPage*32))
                ||(total>=0&&(total!=response_total||pages!=response_pages||generation!=response_generation))){problem="designer.remote_catalog_changed";return true;}
        total=response_total;pages=response_pages;generation=response_generation;for(var element:ids){String id=element.getAsString();
            // An id repeated across pages also counts as a catalog change.
            if(origins.containsKey(id)){problem="designer.remote_catalog_changed";return true;}origins.put(id,response.getAsJsonObject("origins").getAsJsonObject(id).deepCopy());}
        // Requests continue until the last page, and complete is set only if the unique ids number
        // exactly total.
        nextPage++; if(nextPage<pages)requestPage();else complete=origins.size()==total; return true;
    }
    boolean failed(long sent,String error){if(request<0L||request!=sent)return false;request=-1L;problem=error;return true;}
    /**
     * After 15 seconds the request is cancelled and reported as a timeout through failed.
     */
    void tick(){if(request>=0L&&System.currentTimeMillis()-requestedAt>=15000L){BeeDesignerClient.cancelRequest(request);failed(request,"designer.error.bee_catalog_timeout");}}
    List<String> selected(){
        Map<String,JsonObject> candidates=new LinkedHashMap<>(origins);
        // Draft-only ids get an empty origin, which matches treats as an unedited "editor" entry.
        for(String id:DesignerDraftIndex.pendingIds())candidates.putIfAbsent(id,new JsonObject());
        return candidates.entrySet().stream().filter(entry->matches(entry.getKey(),entry.getValue())).map(Map.Entry::getKey).toList();
    }
    private boolean matches(String id,JsonObject origin){
        boolean pending=DesignerDraftIndex.pending(id);Component given=DesignerDraftIndex.name(id);
        Component name=pending&&given!=null?given:BeeDesignerClient.beeName(id);
        // Only the namespace before the first colon is passed, and the display name is added to
        // the searched text only when the query needs it.
        if(!filter.matches(id.split(":",2)[0],filter.needsName()?DesignerSearch.indexed(id+" "+name.getString()):id,List.of()))return false;
        String body=origin.has("kind")?origin.get("kind").getAsString():"editor"; boolean changed=origin.has("edited")&&origin.get("edited").getAsBoolean();
        boolean value=switch(kind){case"select_all"->true;case"select_pack_bees"->body.equals("pack");case"select_editor_bees"->body.equals("editor")||changed||pending;
            // Draft-only ids match here through their default "editor" kind as well as through the
            // pending check.
            case"select_editor_new"->body.equals("editor")||(pending&&!origins.containsKey(id));
            // Covers edited entries from a non-editor source, or pending drafts of ids already in
            // the catalog.
            case"select_editor_modified"->changed&&!body.equals("editor")||(pending&&origins.containsKey(id));case"select_pending_bees"->pending;
            // An unknown kind throws while selected streams the candidates.
            default->throw new IllegalArgumentException("Unknown quick selection");};
        return value;
    }
    boolean complete(){return complete;}
    String problem(){return problem;}
    void cancel(){BeeDesignerClient.cancelRequest(request);request=-1L;}
}
