/*
 * Shows a machine's resources in a draggable window, either as stored balances or as production
 * rates, and keeps them current by polling the server. Every 500 ms tick sends a numbered request,
 * and accept applies the matching reply's inventory and production deltas through the two
 * receivers. rebuild then merges, filters and sorts those rows into visible, which the grid reads
 * through suppliers. refresh updates the gauge, buttons and tooltips for the selected key. The
 * mutable reply, balances, productionRows and selected fields are shared by all of these, so any
 * change to them should be followed by rebuild or refresh.
 */
package com.jalvinex.productivebeesgenesis.client.resource;

import com.jalvinex.productivebeesgenesis.resource.ResourceInventoryDelta;
import com.jalvinex.productivebeesgenesis.resource.ResourceKey;
import com.jalvinex.productivebeesgenesis.resource.ResourceMenuSync;
import com.jalvinex.productivebeesgenesis.resource.ResourceOutputStatus;
import com.jalvinex.productivebeesgenesis.resource.ResourceProductionDelta;
import com.jalvinex.productivebeesgenesis.resource.ResourceProductionSnapshot;
import com.jalvinex.productivebeesgenesis.resource.ResourceStack;
import com.jalvinex.productivebeesgenesis.resource.ResourceTypes;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.BasicChemicalTank;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalTank;
import mekanism.client.gui.IGuiWrapper;
import mekanism.client.gui.element.button.GuiPinButton;
import mekanism.client.gui.element.button.MekanismButton;
import mekanism.client.gui.element.gauge.GaugeType;
import mekanism.client.gui.element.gauge.GuiChemicalGauge;
import mekanism.client.gui.element.text.BackgroundType;
import mekanism.client.gui.element.text.GuiTextField;
import mekanism.client.gui.element.window.GuiWindow;
import mekanism.common.inventory.container.SelectedWindowData;
import mekanism.common.inventory.container.tile.MekanismTileContainer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

public final class GuiResourceWindow extends GuiWindow {

    /**
     * These match the full texture size blitted in renderBackgroundOverlay.
     */
    public static final int WIDTH = 336, HEIGHT = 248;

    private final MekanismTileContainer<?> menu;
    private final AbstractContainerScreen<?> screen;
    /**
     * A fresh id per window; accept drops any reply carrying a different session, so replies meant
     * for an earlier window are ignored.
     */
    private final UUID session = UUID.randomUUID();
    /**
     * Not final because a failed delta in accept replaces both receivers with fresh ones.
     */
    private ResourceInventoryDelta.Receiver inventory =
        new ResourceInventoryDelta.Receiver();
    private ResourceProductionDelta.Receiver production =
        new ResourceProductionDelta.Receiver();
    private ResourceProductionSnapshot productionSnapshot =
        ResourceProductionSnapshot.EMPTY;
    private boolean closed, productionView = true;
    /**
     * balances comes only from the inventory receiver; visible is the filtered and sorted subset
     * that the grid reads.
     */
    private List<ResourceStack> balances = List.of(), visible = List.of();
    /**
     * All rows before search and filter are applied; its size is the total in the "showing"
     * counter.
     */
    private List<ResourceStack> displayRows = List.of();
    private Map<ResourceKey, ResourceProductionSnapshot.Entry> productionRows = Map.of();
    /**
     * Rate labels and tooltips are cached per key by rebuild, so the grid's per-row lambdas only
     * look them up.
     */
    private final Map<ResourceKey, String> rateLabels = new HashMap<>();
    private final Map<ResourceKey, Component> rateTooltips = new HashMap<>();
    private ResourceKey selected;
    /**
     * Replaced in refresh with a tank sized to the reply's capacity; the gauge reads it through a
     * supplier, so it always sees the newest tank.
     */
    private IChemicalTank tank;
    private final GuiChemicalGauge gauge;
    private final GuiResourceInset detail, statusHolder;
    private final GuiTextField search;
    private final GuiResourceGrid grid;
    private final MekanismButton toggle, eject, filterButton, sortButton, recipientButton, viewButton;
    private ResourceMenuSync.Reply reply;
    /**
     * sequence is the number of the last request sent, accepted is the newest reply applied,
     * nextQuery is the time in ms of the next poll, and receivedAt is when the last reply was
     * accepted.
     */
    private long sequence, accepted = -1L, nextQuery, receivedAt;
    /**
     * filter cycles 0 all, 1 chemical, 2 other; sort cycles 0 name, 1 amount or rate, 2 type.
     */
    private int filter, sort;

    public GuiResourceWindow(IGuiWrapper g,int x,int y,MekanismTileContainer<?> menu,
            AbstractContainerScreen<?> z,SelectedWindowData d) {
        super(g,x,y,WIDTH,HEIGHT,d); this.menu=menu; screen=z;
        // Gives the gauge a tank before the first reply arrives; refresh replaces it.
        tank = BasicChemicalTank.createAllValid(1_000_000L,null);
        interactionStrategy=InteractionStrategy.ALL;
        addChild(new GuiPinButton(g,relativeX+16,relativeY+6,this));
        recipientButton=addChild(new GuiResourceButton(g,relativeX+175,relativeY+3,68,18,tr("emc.recipient_short"),(b,mx,my)->{selectRecipient();return true;}));
        statusHolder = addChild(new GuiResourceInset(g,relativeX+12,relativeY+50,312,14));
        // User-driven changes call rebuild(), which also resets the grid scroll.
        viewButton = addChild(new GuiResourceButton(g,relativeX+238,relativeY+28,80,18,tr("view.production"),(b,mx,my)->{productionView=!productionView;rebuild();return true;}));
        search = addChild(new GuiTextField(g,this,relativeX+34,relativeY+70,112,18));
        search.setBackground(BackgroundType.NONE).setOffset(0,0)
            .setResponder(s->rebuild()); search.setMaxLength(64);
        search.setTextColor(0xffffff); search.setTooltip(Tooltip.create(tr("search_hint")));
        // Clear-search button
        addChild(new GuiResourceButton(g,relativeX+151,relativeY+73,13,12,Component.empty(),(b,mx,my)->{search.setText("");return true;}){
            @Override public void renderForeground(GuiGraphics guiGraphics,int mouseX,int mouseY){ResourceGuiTextures.sprite(guiGraphics,relativeX-1,relativeY-1,160,0,16,16);}
        }).setTooltip(Tooltip.create(tr("clear_search")));
        filterButton=addChild(new GuiResourceButton(g,relativeX+173,relativeY+70,70,18,tr("filter.all"),(b,mx,my)->{filter=(filter+1)%3;rebuild();return true;}));
        sortButton=addChild(new GuiResourceButton(g,relativeX+247,relativeY+70,72,18,tr("sort.name"),(b,mx,my)->{sort=(sort+1)%3;rebuild();return true;}));
        // The grid shows the cached rate label in production view and the compact amount
        // otherwise; clicking a row stores its key and calls refresh.
        grid = addChild(new GuiResourceGrid(g,relativeX+17,relativeY+94,()->visible,()->selected,k->{selected=k;refresh();},this::emptyMessage,s->productionView?rateCompact(s.key()):ResourceVisuals.compactAmount(s.key(),s.exactAmount()),s->productionView?productionTooltip(s.key()):ResourceVisuals.quantity(s.key(),s.exactAmount(),1)));
        detail = addChild(new GuiResourceInset(g,relativeX+17,relativeY+174,220,66));
        // Display-only gauge: clicks are ignored
        gauge=addChild(new GuiChemicalGauge(()->tank,()->java.util.List.of(tank),GaugeType.SMALL,g,relativeX+70,relativeY+183,18,44){
            @Override public void onClick(double mx,double my,int b){}
        });
        toggle=addChild(new GuiResourceButton(g,relativeX+245,relativeY+183,68,20,Component.literal("ME"),(b,mx,my)->{toggleOutput();return true;}));
        // Ejects only the selected key, with all set to false.
        eject=addChild(new GuiResourceButton(g,relativeX+245,relativeY+211,68,20,tr("eject"),(b,mx,my)->{if(selected!=null)action(selected,false);return true;}));
        eject.setTooltip(Tooltip.create(tr("eject_hint")));
        // refresh runs last because it reads gauge, eject, toggle and the other children assigned
        // above.
        ResourceMachinePanel.opened(this); refresh();
    }
    private static Component tr(String key){return Component.translatable("resource.productivebeesgenesis."+key);}
    /**
     * Searches balances, not displayRows, so a row that exists only in production data returns
     * null and counts as zero stored.
     */
    private ResourceStack selectedBalance(){
        for(ResourceStack stack:balances)if(stack.key().equals(selected))return stack;
        return null;
    }
    private String rateCompact(ResourceKey key){return rateLabels.getOrDefault(key,"0/s");}
    /**
     * If rows exist but none survive the search or filter, the message is "no matches"; otherwise
     * the empty text depends on the view.
     */
    private Component emptyMessage(){return !displayRows.isEmpty()?tr("no_matches"):tr(productionView?"production.empty":"empty");}
    /**
     * Rates below 1000 per second use the entry's own rate text; higher rates use the compact
     * amount. For example, 999 gives e.rate(...) + "/s", and 2500 gives compactAmount(key, 2500) +
     * "/s".
     */
    private String formatRate(ResourceKey key){
        ResourceProductionSnapshot.Entry e=productionRows.get(key);
        if(e==null||reply==null)return "0/s";
        BigInteger per=e.perSecond(productionSnapshot.windowMillis());
        String text=per.compareTo(BigInteger.valueOf(1000L))<0
            ?e.rate(productionSnapshot.windowMillis()):ResourceVisuals.compactAmount(key,per);
        return text+"/s";
    }
    private Component productionTooltip(ResourceKey key){return rateTooltips.getOrDefault(key,tr("loading"));}
    private Component formatProductionTooltip(ResourceKey key){
        ResourceProductionSnapshot.Entry e=productionRows.get(key);
        if(e==null||reply==null)return tr("production.rate").copy().append(": 0/s");
        // The lowercased enum name selects the translation key for the state.
        String state=e.state().name().toLowerCase(Locale.ROOT);
        return tr("production.rate").copy().append(": ").append(e.rate(productionSnapshot.windowMillis()))
            .append(" ").append(ResourceVisuals.unit(key)).append("/s\n")
            .append(tr("production.state."+state)).append("\n")
            .append(tr("production.window"));
    }
    /**
     * Each call increments sequence, so polls, actions and the close message all use new numbers.
     * It also sends both receivers' revisions alongside the sequence.
     */
    private ResourceMenuSync.Request request(){return new ResourceMenuSync.Request(
        menu.containerId,menu.getTileEntity().getBlockPos(),session,
        ++sequence,0,inventory.revision(),production.revision());}
    /**
     * Sends nothing until a reply with a source exists and this window's screen is the active one.
     * Afterwards the next poll is pushed 500 ms later.
     */
    private void action(ResourceKey key,boolean all){
        if(reply==null||reply.source()==null||Minecraft.getInstance().screen!=screen)return;
        PacketDistributor.sendToServer(new ResourceMenuSync.Action(request(),reply.source(),key,all));
        nextQuery=Util.getMillis()+500L;
    }
    private void toggleOutput(){
        // For EMC the toggle button selects the recipient; for any other key it sends an action
        // with a null key and all set to true.
        if(ResourceTypes.EMC.equals(selected))selectRecipient(); else action(null,true);
    }
    private void selectRecipient(){
        // Needs both projecte and ftbteams loaded, plus a selectable recipient in the current
        // reply.
        if(!recipientSelectionAvailable())return;
        if(reply==null||reply.source()==null||!reply.emcRecipient().selectable()
            ||Minecraft.getInstance().screen!=screen)return;
        PacketDistributor.sendToServer(new ResourceMenuSync.SelectEmcRecipient(
            request(),reply.source(),reply.emcRecipient().player()));
        nextQuery=Util.getMillis()+500L;
    }
    private static boolean recipientSelectionAvailable(){
        return ModList.get().isLoaded("projecte")&&ModList.get().isLoaded("ftbteams");
    }
    void accept(ResourceMenuSync.Reply response){
        var r=response.request();
        // Rejects a reply if the window is closed or no longer current, if its session, container
        // id or block position differ, if it is not newer than the last accepted one, or if it is
        // newer than any request sent. With sequence 7 and accepted 5, reply 6 is applied, while
        // 5, 6 again or 8 are dropped.
        if(closed||Minecraft.getInstance().screen!=screen||screen.getMenu()!=menu
            ||!r.session().equals(session)||r.menu()!=menu.containerId
            ||!r.pos().equals(menu.getTileEntity().getBlockPos())
            ||r.sequence()<=accepted||r.sequence()>sequence)return;
        try {
            // An inventory delta with no reset and no entries means nothing changed, so the
            // previous balances are kept.
            if(response.inventory().reset()||!response.inventory().entries().isEmpty())
                balances = inventory.apply(response.inventory());
            // reply and accepted are set only after the inventory delta applied without throwing.
            reply = response;
            accepted = r.sequence();
            receivedAt = Util.getMillis();
            Map<ResourceKey,ResourceProductionSnapshot.Entry> next = new LinkedHashMap<>();
            productionSnapshot = production.apply(response.production());
            for(ResourceProductionSnapshot.Entry entry : productionSnapshot.entries())next.put(entry.key(),entry);
            // Later entries with the same key overwrite earlier ones in next before it is copied
            // into an unmodifiable map.
            productionRows = Map.copyOf(next);
            rebuild(false);
        }catch(IllegalArgumentException ignored) {
            // Delta did not match local state: reset the receivers and query again at once.
            inventory=new ResourceInventoryDelta.Receiver();
            // With fresh receivers, the next request carries their starting revisions. nextQuery
            // set to 0 makes the next tick poll at once, and clearing reply disables the action
            // buttons until a reply is accepted.
            production=new ResourceProductionDelta.Receiver();
            productionRows=Map.of(); reply=null; nextQuery=0L; rebuild(false);
        }
    }
    /**
     * Replies and timeouts call rebuild(false) so the grid keeps its scroll position.
     */
    private void rebuild(){rebuild(true);}
    private void rebuild(boolean resetScroll){
        // Guards calls made before the search field exists in the constructor.
        if(search==null)return;
        String text=search.getText().strip().toLowerCase(Locale.ROOT);
        List<ResourceStack> next=new ArrayList<>();
        Map<ResourceKey,ResourceStack> source=new LinkedHashMap<>();
        // Stored balances go in first; production-only keys are added afterward with putIfAbsent
        // and an amount of 1, so stored amounts are never overwritten.
        for(ResourceStack stack:balances)source.put(stack.key(),stack);
        if(productionView)for(var entry:productionRows.values())
            source.putIfAbsent(entry.key(),new ResourceStack(entry.key(),1L));
        displayRows=List.copyOf(source.values());
        // Labels are rebuilt for every display row, not just visible ones, so changing the search
        // or filter never leaves a row without a cached label.
        rateLabels.clear(); rateTooltips.clear();
        for(var row:displayRows){
            rateLabels.put(row.key(),formatRate(row.key()));
            rateTooltips.put(row.key(),formatProductionTooltip(row.key()));
        }
        for(ResourceStack stack:displayRows){
            boolean chemical=ResourceTypes.chemicalId(stack.key())!=null;
            // && binds tighter than ||, so filter 1 drops non-chemical keys and filter 2 drops
            // chemical ones; a key counts as chemical when chemicalId is non-null.
            if(filter==1&&!chemical||filter==2&&chemical)continue;
            // The lowercased search text is matched against the display name, id and key string
            // joined together; empty text keeps every row.
            if(!text.isEmpty()&&!(ResourceVisuals.name(stack.key()).getString()+" "+ResourceVisuals.id(stack.key())+" "+stack.key())
                .toLowerCase(Locale.ROOT).contains(text))continue;
            next.add(stack);
        }
        // Ties on display name fall back to the key string, so the order stays the same from one
        // rebuild to the next.
        var byName=Comparator.comparing((ResourceStack s)->ResourceVisuals.name(s.key()).getString())
            .thenComparing(s->s.key().toString());
        // reversed() comes before thenComparing, so the largest produced value (or stored amount
        // for rows without production data) comes first, and ties sort by ascending name.
        if(sort==1)next.sort(Comparator
            .comparing((ResourceStack s)->productionView&&productionRows.containsKey(s.key())
                ?productionRows.get(s.key()).produced():s.exactAmount()).reversed()
            .thenComparing(byName));
        else if(sort==2)next.sort(Comparator.comparing((ResourceStack s)->s.key().kind().toString()).thenComparing(byName));
        else next.sort(byName); visible=List.copyOf(next);
        if(resetScroll&&grid!=null)grid.resetScroll(); if(grid!=null)grid.refreshTooltips();
        // The first visible row is chosen only when nothing is selected; an existing selection is
        // kept even if the current filter hides it.
        if(selected==null&&!visible.isEmpty())selected=visible.getFirst().key();
        // The arrays are indexed directly by filter and sort, which the buttons keep in the range
        // 0 to 2.
        if(filterButton!=null)filterButton.setMessage(tr("filter."+new String[]{"all","chemical","other"}[filter]));
        if(sortButton!=null)sortButton.setMessage(tr(sort==1&&productionView?"sort.rate":"sort."+new String[]{"name","amount","type"}[sort]));
        if(viewButton!=null)viewButton.setMessage(tr(productionView?"view.production":"view.stored"));
        refresh();
    }
    private void refresh(){
        if(gauge==null)return;
        ResourceStack selectedStack=selectedBalance();
        ResourceLocation chemical = selected==null?null:ResourceTypes.chemicalId(selected);
        // The gauge appears only when the selected key maps to a chemical present in Mekanism's
        // registry.
        gauge.visible = chemical!=null && MekanismAPI.CHEMICAL_REGISTRY.containsKey(chemical);
        if(gauge.visible){
            // Math.max keeps the capacity at least 1 even if the reply reports 0.
            tank=BasicChemicalTank.createAllValid(Math.max(1L,reply==null?1L:reply.capacity()),null);
            tank.setStack(new ChemicalStack(MekanismAPI.CHEMICAL_REGISTRY.get(chemical),
                selectedStack==null?0L:selectedStack.amount()));
        }
        // Actions need a reply with a source, a readable account and an output state other than
        // PAUSED.
        boolean canUse = reply!=null&&reply.source()!=null
            &&reply.status().accountReadable()
            &&reply.status().state()!=ResourceOutputStatus.State.PAUSED;
        ResourceMenuSync.EmcRecipient recipient=reply==null
            ?ResourceMenuSync.EmcRecipient.NONE:reply.emcRecipient();
        // The recipient button is shown only when the reply names a player and both mods are
        // loaded; it is enabled only when the recipient is selectable.
        recipientButton.visible=recipient.player()!=null
            &&recipientSelectionAvailable();
        recipientButton.active=canUse&&recipient.selectable();
        recipientButton.setTooltip(Tooltip.create(tr("emc.recipient").copy().append(": ")
            .append(recipient.name()).append("\n")
            .append(tr("emc.status."+recipient.state())).append("\n")
            .append(tr("emc.recipient_hint"))));
        // Eject also needs a stored balance for the selection, so a production-only row cannot be
        // ejected.
        eject.active=canUse&&selectedStack!=null; toggle.active=canUse;
        // Hidden only when EMC is selected and recipient selection is unavailable, since for EMC
        // this button selects the recipient.
        toggle.visible=!ResourceTypes.EMC.equals(selected)||recipientSelectionAvailable();
        toggle.setMessage(tr("me_short."+(reply!=null&&reply.status().meEnabled()?"on":"off")));
        if(ResourceTypes.EMC.equals(selected)){
            ResourceMenuSync.EmcRecipient selectedRecipient=
                reply==null?ResourceMenuSync.EmcRecipient.NONE:reply.emcRecipient();
            // An empty name shows as "?" and is cut to 50 pixels to fit the button.
            String name=selectedRecipient.name().isEmpty()?"?":selectedRecipient.name();
            String shown=Minecraft.getInstance().font.plainSubstrByWidth(name,50);
            toggle.setMessage(Component.literal(shown));
            toggle.active=canUse&&selectedRecipient.selectable();
            toggle.setTooltip(Tooltip.create(tr("emc.recipient").copy().append(": ")
                .append(name).append("\n")
                .append(tr("emc.recipient_hint"))));
        }else toggle.setTooltip(Tooltip.create(tr("me_short."+
            (reply!=null&&reply.status().meEnabled()?"on":"off"))));
        detail.setTooltip(selected==null?Tooltip.create(tr("select_resource")):Tooltip.create(
            ResourceVisuals.name(selected).copy().append("\n")
            .append(productionTooltip(selected)).append("\n")
            .append(ResourceVisuals.quantity(selected,
                selectedStack==null?BigInteger.ZERO:selectedStack.exactAmount(),1)).append("\n")
            .append(tr("capacity")).append(": ").append(ResourceVisuals.quantity(selected,
                reply==null?0L:reply.capacity(),1)).append("\n")
            .append(selected.toString())));
        statusHolder.setTooltip(Tooltip.create(status()));
    }
    private Component status(){
        // The EMC recipient state replaces the general status only when EMC is selected, a
        // recipient player exists and the output is neither PAUSED nor PARTIAL.
        boolean emcRecipient = reply!=null&&ResourceTypes.EMC.equals(selected)
            &&reply.emcRecipient().player()!=null
            &&reply.status().state()!=ResourceOutputStatus.State.PAUSED
            &&reply.status().state()!=ResourceOutputStatus.State.PARTIAL;
        return emcRecipient
            ? tr("emc.status."+reply.emcRecipient().state())
            : tr(reply==null?"loading":"status."+reply.status().state().name().toLowerCase(Locale.ROOT));
    }
    @Override public void tick(){
        super.tick();
        if(closed||Minecraft.getInstance().screen!=screen||screen.getMenu()!=menu)return;
        long now=Util.getMillis();
        // Polls at most every 500 ms.
        if(now>=nextQuery){PacketDistributor.sendToServer(request());nextQuery=now+500L;}
        // Drop the reply once the server has stopped answering
        if(reply!=null&&now-receivedAt>1500L){reply=null;rebuild(false);}
    }
    @Override public void close(){
        // The closed flag ensures the close message is sent once, while super.close still runs on
        // every call.
        if(!closed){
            closed=true;
            PacketDistributor.sendToServer(new ResourceMenuSync.CloseWindow(request()));
            ResourceMachinePanel.closed(this);
        }
        super.close();
    }
    @Override public void renderForeground(GuiGraphics g,int mx,int my){
        super.renderForeground(g,mx,my); Font f=Minecraft.getInstance().font;
        ResourceGuiTextures.sprite(g,relativeX+36,relativeY+3,112,0,16,16);
        g.drawString(f,tr("panel"),relativeX+56,relativeY+7,0xff30383d,false);
        g.drawString(f,tr("scope"),relativeX+17,relativeY+27,0xff30383d,false);
        g.drawString(f,tr("production.purpose"),relativeX+17,relativeY+38,0xff30383d,false);
        // Status light
        g.fill(relativeX+17,relativeY+55,relativeX+21,relativeY+59,reply!=null&&reply.status().state()==ResourceOutputStatus.State.READY?0xff7bbb85:0xffebc56c);
        MutableComponent count=Component.translatable("resource.productivebeesgenesis.showing",visible.size(),displayRows.size());
        // The count is right-aligned at x+319, and the status text fills the space from x+26 to 6
        // pixels before it. A count 60 pixels wide gives 319-60-26-6 = 227 pixels for the status.
        int countLeft=relativeX+319-f.width(count);
        int statusWidth=Math.max(0,countLeft-(relativeX+26)-6); String status=status().getString();
        // Text that is too wide is cut to leave room for the ellipsis before it is appended.
        if(f.width(status)>statusWidth)status=f.plainSubstrByWidth(status,Math.max(0,statusWidth-f.width("…")))+"…";
        g.drawString(f,status,relativeX+26,relativeY+53,0xfff1f1f1,false);
        ResourceGuiTextures.sprite(g,relativeX+19,relativeY+73,144,0,16,16);
        if(search.getText().isEmpty()&&!search.isFocused())g.drawString(f,tr("search"),relativeX+34,relativeY+75,0xffe2e9e9,false);
        ResourceStack selectedStack=selectedBalance();
        if(selected!=null){
            // Text starts further right when the gauge is shown, so it clears the gauge at x+70 to
            // x+88.
            int left=relativeX+(gauge.visible?96:74),top=relativeY+181,right=relativeX+232;
            int textWidth=right-left;
            List<FormattedCharSequence> lines=f.split(ResourceVisuals.name(selected),textWidth);
            // At most two lines of the name are drawn, because the rate or stored lines start at
            // y+204.
            for(int i=0;i<Math.min(2,lines.size());i++)g.drawString(f,lines.get(i),left,top+i*10,0xff30383d,false);
            // The resource icon is drawn at double scale, and the pose push and pop keep the
            // scaling from affecting later draws.
            g.pose().pushPose();g.pose().translate(relativeX+27,relativeY+190,0);g.pose().scale(2,2,1);
            ResourceVisuals.draw(g,selected);g.pose().popPose();
            if(productionView){
                var row=productionRows.get(selected);
                // The cached label loses its "/s" so the unit can be inserted, turning "12/s" into
                // "12 <unit>/s".
                g.drawString(f,f.plainSubstrByWidth(reply==null?tr("loading").getString()
                    :tr("production.rate").getString()+": "+rateCompact(selected).replace("/s","")
                    +" "+ResourceVisuals.unit(selected).getString()+"/s",textWidth),left,relativeY+204,0xff30383d,false);
                // Keys without a production row show the "recent" state.
                g.drawString(f,f.plainSubstrByWidth((row==null?tr("production.state.recent")
                    :tr("production.state."+row.state().name().toLowerCase(Locale.ROOT))).getString(),textWidth),left,relativeY+218,0xff555f65,false);
            } else {
                g.drawString(f,tr("stored"),left,relativeY+204,0xff555f65,false);
                int lineY = relativeY+218;
                for(FormattedCharSequence line:f.split(ResourceVisuals.quantity(selected,
                    selectedStack==null?BigInteger.ZERO:selectedStack.exactAmount(),1),textWidth)){
                    g.drawString(f,line,left,lineY,0xff30383d,false); lineY += 10;
                }
            }
        }
        else{int y=relativeY+199;for(FormattedCharSequence line:f.split(tr("select_resource"),154)){
            g.drawString(f,line,relativeX+75,y,0xff555f65,false);y+=10;}}
        g.drawString(f,count,countLeft,relativeY+53,0xffe0e0e0,false);
        if(reply!=null){MutableComponent processes=Component.translatable(
            "resource.productivebeesgenesis.processes",reply.processes());
            // Right-aligned 12 pixels inside the 336-pixel window width, and drawn only while a
            // reply is held.
            g.drawString(f,processes,relativeX+336-12-f.width(processes),relativeY+7,0xff555f65,false);}
    }
    @Override public void renderBackgroundOverlay(GuiGraphics g,int mx,int my){
        super.renderBackgroundOverlay(g,mx,my);
        // The colour is reset to opaque white so an earlier tint does not affect the window
        // texture, which is drawn at its full 336 by 248 size.
        g.setColor(1,1,1,1); g.blit(ResourceGuiTextures.WINDOW,relativeX,relativeY,0,0,336,248,336,248);
    }
    @Override protected int getTitlePadStart(){return 30;}
}
