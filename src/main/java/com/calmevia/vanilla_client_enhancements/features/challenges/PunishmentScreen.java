/*
 * Shows and edits the server's punishment data in three views (a profile tile grid, a
 * single-profile editor and a per-player health-reduction list), all built from the latest
 * PunishmentModels.State held by MccUiClient. Every data change or local action calls
 * rebuildWidgets, which reruns init. init saves scroll offsets, discards all widgets and panels,
 * and then picks a view from healthView, selectedId and draft. Edits live in a PunishmentDraft
 * until they are saved. Each write goes through submit with the state's revision as
 * expectedRevision, and the server's result code becomes the status line.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.calmevia.vanilla_client_enhancements.gui.MvceButton;
import com.calmevia.vanilla_client_enhancements.gui.MvceFooterLayout;
import com.calmevia.vanilla_client_enhancements.gui.MvceItemTileButton;
import com.calmevia.vanilla_client_enhancements.gui.MvceListEntryButton;
import com.calmevia.vanilla_client_enhancements.gui.MvceScreen;
import com.calmevia.vanilla_client_enhancements.gui.MvceSettingToggle;
import com.calmevia.vanilla_client_enhancements.gui.MvceTheme;
import com.calmevia.vanilla_client_enhancements.gui.MvceWidgets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractScrollArea;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ScrollableLayout;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/** Screen for editing punishment profiles, choosing the default profile, and resetting health reductions. */
final class PunishmentScreen extends MvceScreen implements MccUiClient.DataListener {
    /**
     * Geometry for the current size; null until the first init, which extractBackground checks
     * before drawing panels.
     */
    private ServerSettingsLayout layout;
    /**
     * Frames registered by scrollPanel during init and drawn each frame; cleared on every rebuild.
     */
    private final List<Panel> panels = new ArrayList<>();
    private final Map<String, ScrollableLayout> scrollAreas = new HashMap<>();
    /**
     * Scroll offsets keyed like scrollAreas; they outlive rebuilds so each panel can reopen at the
     * same place.
     */
    private final Map<String, Double> scrollPositions = new HashMap<>();
    private String selectedId, message = "";
    /**
     * Local copy of the selected profile's edits; kept across rebuilds only while dirty, otherwise
     * rebuilt from server state.
     */
    private PunishmentDraft draft;
    /**
     * requested ensures the initial state requests go out once per screen instance; visible gates
     * rebuilds from async callbacks.
     */
    private boolean healthView, requested, visible;
    /**
     * Only set while the editor shows a non-stale profile; set() updates it in place.
     */
    private MvceButton saveButton;
    private MvceFooterLayout footer;
    PunishmentScreen(Screen parent, String profileId) { super(parent, tr("title")); selectedId=profileId; }
    static MutableComponent tr(String key, Object... args){return Component.translatable("screen.mvce.punishments."+key,args);}
    @Override protected Component pageDescription(){return tr(healthView?"health_hint":"description");}
    /**
     * Runs on every rebuild, so it must first capture scroll positions and then reset per-build
     * collections before adding widgets.
     */
    @Override protected void init() {
        visible=true;
        // Must run before scrollAreas is cleared, or the offsets of the outgoing widgets would be
        // lost.
        scrollAreas.forEach((key,area)->scrollPositions.put(key,area.getScrollAmount()));
        scrollAreas.clear(); panels.clear(); layout=ServerSettingsLayout.forScreen(width,height,64);
        // Also re-registers after returning from a child screen, because removed() unregistered
        // the listener.
        MccUiClient.registerListener(this);
        // Team state is fetched only to resolve player names in the health view.
        if(!requested){requested=true;MccUiClient.requestPunishmentState();if(MccUiClient.teamManagementAvailable())MccUiClient.requestTeamState("",0,100);}
        int x=layout.x()+8, w=layout.width()-16;
        if(parent instanceof ChallengeConfigurationScreen challenges)addHeaderNavigation(challenges.managementNavigation("punishments",this::leaveFor,!pending()));
        else addChallengesBackNavigation(this::returnToChallenges,!pending());
        // Footer and tabs are added before the availability checks, so an unavailable or
        // still-loading screen can still be navigated and refreshed.
        saveButton=null;footer=addManagementFooter(this::onClose,!pending(),MccUiClient::requestPunishmentState,!pending());addTabs(x,w);
        if(!MccUiClient.punishmentAvailable()){message=tr("unavailable").getString();return;}
        PunishmentModels.State state=MccUiClient.punishmentState();
        if(state==null){message=tr("loading").getString();return;}
        // Clears only the loading text, keeping any save or error message that arrived with the
        // new state.
        if(message.equals(tr("loading").getString()))message="";
        if(selectedId!=null){
            PunishmentModels.Profile profile=state.profile(selectedId);
            // A dirty draft keeps its selection even when the server dropped the profile, so
            // buildEditor can show it as missing.
            if(profile==null){message=tr("missing").getString();if(draft==null||!draft.dirty())selectedId=null;}
            else if(draft==null||!draft.dirty())draft=new PunishmentDraft(state,profile);
        }
        if(healthView)buildHealth(state);else if(selectedId==null)buildList(state);else if(draft!=null)buildEditor(state);
    }
    /**
     * When the footer's action area is under 164 pixels, save and rebase collapse to 22-pixel icon
     * buttons.
     */
    private boolean compactEditorFooter(){return footer.actionsWidth()<164;}

    private boolean pending(){return MccUiClient.punishmentPending();}
    /**
     * Writes need server permission and no request in flight; most controls use this for their
     * active flag.
     */
    private boolean writable(){return MccUiClient.punishmentWritable()&&!pending();}
    private MvceButton button(int x,int y,int w,Component label,Runnable action,boolean enabled){
        // Buttons on the footer row are 22 high to match it; all others are 20.
        int h=footer!=null&&y==footer.y()?22:20;MvceButton result=MvceWidgets.button(x,y,w,h,font,label,action);result.active=enabled;result.setTooltip(Tooltip.create(label));addRenderableWidget(result);return result;
    }
    /**
     * Builds the common request body; the revision lets the server reject writes based on outdated
     * state with STALE_REVISION.
     */
    private JsonObject action(String type,String profileId,long revision){
        JsonObject body=new JsonObject();body.addProperty("action",type);body.addProperty("expectedRevision",revision);if(profileId!=null)body.addProperty("profileId",profileId);return body;
    }
    /**
     * The callback maps OK to the saved message, STALE_REVISION to the stale message and any other
     * code to the error message with the code. It runs success only on OK and rebuilds only while
     * visible. If punishmentAction returns false, the request was not sent and the status shows
     * the unavailable message.
     */
    private void submit(JsonObject body,Runnable success){
        if(!MccUiClient.punishmentAction(body,code->{message=code.equals("OK")?tr("saved").getString():
            tr(code.equals("STALE_REVISION")?"stale":"error",code).getString();if(code.equals("OK"))success.run();if(visible)rebuildWidgets();}))
            message=tr("unavailable").getString();
        // Rebuilds at once so every widget re-reads pending() and writable() while the request is
        // outstanding.
        rebuildWidgets();
    }
    private void addTabs(int x,int w){
        addRenderableOnly(MvceWidgets.tabBar(x,47,w,22));
        // Two tabs share the width, with a 2-pixel margin at each end and 2 pixels between them;
        // for w=300, half=147, so the tabs sit at x+2 and x+151, each 147 wide.
        int half=(w-6)/2;
        MvceButton profiles=MvceWidgets.tab(x+2,49,half,18,font,tr("profiles"),()->!healthView,()->navigate(false)).withItemIcon(Items.BOOK.getDefaultInstance());
        MvceButton health=MvceWidgets.tab(x+half+4,49,w-half-6,18,font,tr("health"),()->healthView,()->navigate(true)).withItemIcon(Items.GOLDEN_APPLE.getDefaultInstance());
        profiles.active=health.active=!pending();addRenderableWidget(profiles);addRenderableWidget(health);
    }
    private void navigate(boolean health){
        // Switching views is ignored while a request is pending.
        if(pending())return;
        // Switching view drops the selection and draft and asks for fresh state.
        Runnable change=()->{healthView=health;selectedId=null;draft=null;message="";MccUiClient.requestPunishmentState();rebuildWidgets();};
        // The confirm callback shows this screen again before applying the change, so the rebuild
        // runs on the visible screen.
        if(draft!=null&&draft.dirty())minecraft.setScreenAndShow(new ConfirmScreen(yes->{minecraft.setScreenAndShow(this);if(yes)change.run();},tr("discard"),
            tr("discard_confirm"),CommonComponents.GUI_YES,CommonComponents.GUI_CANCEL));else change.run();
    }
    private String actionSummary(PunishmentModels.Profile profile,PunishmentModels.State state){
        // A profile that contains SKIP, or has no actions, is summarised as none.
        if(profile.actions().isEmpty()||profile.actions().contains("SKIP"))return tr("none").getString();
        // Action ids are mapped to the display names from state.actions(), and unknown ids are
        // shown as the raw id; ["DAMAGE","X"] with DAMAGE named Damage gives "Damage, X".
        return String.join(", ",profile.actions().stream()
            .map(id->state.actions().stream().filter(action->action.id().equals(id)).map(PunishmentModels.Action::name).findFirst().orElse(id)).toList());
    }

    private void buildList(PunishmentModels.State state){
        int x=layout.x()+8,w=layout.width()-16;
        // The label falls back to the raw default id when no profile has that id.
        PunishmentModels.Profile chosen=state.profile(state.defaultProfile());MvceButton global=button(x,75,w-30,
            tr("default",chosen==null?state.defaultProfile():chosen.name()),()->cycleDefault(state,1),writable()).withAccent(MvceTheme.ACCENT);
        // A primary press moves the default forward and a secondary press moves it back.
        global.withSecondaryPress(()->cycleDefault(state,-1));global.setTooltip(Tooltip.create(tr("cycle_hint")));
        iconButton(x+w-22,75,tr("create"),Items.WRITABLE_BOOK,()->nameDialog("create",null,state),writable());
        // Tiles are at least 112 wide with 6-pixel gaps; for layout width 400, rowWidth=374,
        // columns=(374+6)/118=3 and tileWidth=(374-12)/3=120.
        int rowWidth=Math.max(1,layout.width()-26),gap=6,columns=Math.max(1,(rowWidth+gap)/(112+gap));
        // Tile height follows the free vertical space but stays between 40 and 70.
        int tileWidth=(rowWidth-gap*(columns-1))/columns,tileHeight=Math.clamp(layout.bottom()-133,40,70);
        LinearLayout list=LinearLayout.vertical().spacing(gap);LinearLayout row=null;
        for(int index=0;index<state.profiles().size();index++){
            // A new horizontal row starts at every multiple of columns; index 0 always creates
            // one, so row is set before it is used.
            PunishmentModels.Profile profile=state.profiles().get(index);if(index%columns==0)row=list.addChild(LinearLayout.horizontal().spacing(gap));
            // The default marker is matched case-insensitively against profile ids.
            String summary=actionSummary(profile,state);boolean isDefault=profile.id().equalsIgnoreCase(state.defaultProfile());if(isDefault)summary=tr("default",summary).getString();
            // Clicking a tile opens the editor with a fresh draft taken from the state this list
            // was built from.
            MvceItemTileButton tile=MvceWidgets.itemTile(0,0,tileWidth,tileHeight,font,Component.literal(profile.name()),Component.literal(profile.name()+": "+summary),
                profileIcon(profile).getDefaultInstance(),isDefault,()->{selectedId=profile.id();draft=new PunishmentDraft(state,profile);rebuildWidgets();});
            tile.active=!pending();tile.setTooltip(Tooltip.create(Component.literal(profile.name()+"\n"+summary)));row.addChild(tile);
        }
        if(state.profiles().isEmpty())list.addChild(text(rowWidth,tr("empty")));
        scrollPanel("profiles",tr("profiles"),layout.x(),layout.width(),list);
    }
    private static Item profileIcon(PunishmentModels.Profile profile){
        // Only the first action decides the icon; an empty list gives a feather and an
        // unrecognised id gives a book.
        if(profile.actions().isEmpty())return Items.FEATHER;return switch(profile.actions().getFirst()){
            case "SKIP"->Items.FEATHER;case "DAMAGE"->Items.IRON_SWORD;case "KILL"->Items.SKELETON_SKULL;case "SPECTATOR"->Items.ENDER_EYE;
            case "MAX_HEALTH"->Items.WITHER_ROSE;case "CLEAR_INVENTORY"->Items.LAVA_BUCKET;case "DROP_INVENTORY"->Items.DROPPER;
            case "REMOVE_EXPERIENCE"->Items.EXPERIENCE_BOTTLE;case "NEGATIVE_EFFECT"->Items.POTION;case "FREEZE"->Items.BLUE_ICE;
            case "LAUNCH"->Items.FIREWORK_ROCKET;case "DEDUCT_POINTS"->Items.REDSTONE;case "SPAWN_MOBS"->Items.ZOMBIE_SPAWN_EGG;
            case "ANVIL"->Items.ANVIL;case "EXPLOSION"->Items.TNT;case "LIGHTNING"->Items.LIGHTNING_ROD.weathering().unaffected();
            case "STOP"->Items.BARRIER;default->Items.BOOK;};
    }
    private void cycleDefault(PunishmentModels.State state,int direction){
        // indexOf returns -1 when the default is not in the list, so a forward step then lands on
        // index 0.
        if(state.profiles().isEmpty())return;int current=state.profiles().indexOf(state.profile(state.defaultProfile()));
        // floorMod wraps both ways; with 3 profiles, default at index 2 and direction 1,
        // floorMod(3,3)=0 picks the first.
        PunishmentModels.Profile next=state.profiles().get(Math.floorMod(current+direction,state.profiles().size()));
        // Nothing local changes on success; the list only changes when new state arrives.
        submit(action("default",next.id(),state.revision()),()->{});
    }

    /**
     * Handles create, rename and duplicate; profile is null for create, which only the rename and
     * duplicate branches dereference.
     */
    private void nameDialog(String operation,PunishmentModels.Profile profile,PunishmentModels.State state){
        String existing=profile==null?"":profile.name();minecraft.setScreenAndShow(new NameScreen(this,tr(operation),existing,name->{
            // Rename keeps the profile id; create and duplicate get "custom_" plus a dashless
            // random UUID.
            String id=operation.equals("rename")?profile.id():"custom_"+UUID.randomUUID().toString().replace("-","");
            // Duplicate also sends the source profile id so the server copies its contents.
            JsonObject body=action(operation,id,state.revision());body.addProperty("name",name);if(profile!=null&&operation.equals("duplicate"))body.addProperty("source",profile.id());
            // On success the new or renamed profile is selected with no draft, so the next init
            // builds a draft from the server's copy.
            submit(body,()->{selectedId=id;draft=null;});
        }));
    }

    private void buildEditor(PunishmentModels.State state){
        // The draft is stale when the server revision moved on or its profile no longer exists.
        int x=layout.x()+8,w=layout.width()-16;PunishmentModels.Profile profile=state.profile(draft.id);boolean stale=state.revision()!=draft.revision||profile==null;
        Component profileTitle=tr("profile",profile==null?draft.id:profile.name());
        // The heading is cut to the panel width, and the full title stays in the tooltip.
        StringWidget heading=text(w,Component.literal(font.plainSubstrByWidth(profileTitle.getString(),w)));heading.setX(x);heading.setY(75);heading.setTooltip(Tooltip.create(profileTitle));addRenderableWidget(heading);
        // Three 22-wide icon buttons sit at actionsX, +28 and +56, ending 6 pixels before refresh.
        // Save or rebase sits 6 pixels to their left, and its width is capped at 200 and at the
        // room left in the footer's action area.
        int actionsX=footer.refreshX()-84,footerY=footer.y(),saveWidth=compactEditorFooter()?22:Math.min(200,actionsX-footer.actionsX()-6),saveX=actionsX-saveWidth-6;
        // Rename, duplicate and delete work on the server's copy, so they are enabled only while
        // the draft is clean and the profile exists.
        iconButton(actionsX,footerY,tr("rename"),Items.NAME_TAG,()->nameDialog("rename",profile,state),writable()&&!draft.dirty()&&profile!=null);
        iconButton(actionsX+28,footerY,tr("duplicate"),Items.PAPER,()->nameDialog("duplicate",profile,state),writable()&&!draft.dirty()&&profile!=null);
        MvceButton delete=iconButton(actionsX+56,footerY,tr("delete"),Items.BARRIER,()->minecraft.setScreenAndShow(new ConfirmScreen(yes->{minecraft.setScreenAndShow(this);
            if(yes)submit(action("delete",draft.id,state.revision()),()->{selectedId=null;draft=null;});},tr("delete"),tr("delete_confirm",profile.name()),
            CommonComponents.GUI_YES,CommonComponents.GUI_CANCEL)),writable()&&!draft.dirty()&&profile!=null&&!PunishmentModels.protectedProfile(state,profile,MccUiClient.catalog(),MccUiClient.state()));
        // The protected tooltip is shown whenever delete is inactive, whatever the cause.
        if(!delete.active)delete.setTooltip(Tooltip.create(tr("protected")));
        if(stale){
            // Rebase replaces save for a stale draft; it clears the message and rebuilds only when
            // draft.rebase reports success.
            MvceButton rebase=button(saveX,footerY,saveWidth,tr("rebase"),()->{if(draft.rebase(state)){message="";rebuildWidgets();}},writable()&&profile!=null).withAccent(MvceTheme.DANGER).withItemIcon(Items.COMPASS.getDefaultInstance());
            if(compactEditorFooter())rebase.iconOnly();
        } else {
            // After a successful save the draft is dropped, so the next init recreates it from
            // server state.
            saveButton=button(saveX,footerY,saveWidth,tr("save",profile==null?draft.id:profile.name()),()->submit(draft.request(),()->draft=null),
                writable()&&draft.dirty()&&!draft.actions.isEmpty()).withAccent(MvceTheme.ACCENT).withItemIcon(Items.EMERALD.getDefaultInstance());
            if(compactEditorFooter())saveButton.iconOnly();
        }
        int actionWidth=layout.leftWidth()-26,parameterWidth=layout.rightWidth()-26;LinearLayout actions=LinearLayout.vertical().spacing(6);
        for(PunishmentModels.Action item:state.actions()){
            // The checked state is read through a supplier from the draft, so it follows toggles
            // made after this widget was built.
            MvceSettingToggle toggle=MvceWidgets.settingToggle(0,0,actionWidth,font,Component.literal(item.name()),Component.empty(),
                ()->draft.actions.contains(item.id()),()->{draft.toggle(item.id());rebuildWidgets();});
            toggle.active=writable();toggle.setTooltip(Tooltip.create(Component.literal(item.name())));actions.addChild(toggle);
        }
        LinearLayout parameters=LinearLayout.vertical().spacing(6);int count=0;
        for(MccUiModels.Setting raw:PunishmentModels.schema(MccUiClient.catalog())){
            // Each schema setting first passes through mobSetting, and it is shown only if
            // parameterVisible accepts it for the draft's actions and current parameter values.
            MccUiModels.Setting setting=PunishmentModels.mobSetting(raw);if(PunishmentModels.parameterVisible(setting,draft.actions,this::parameter)){parameters.addChild(settingEditor(setting,parameterWidth));count++;}
        }
        if(count==0)parameters.addChild(text(parameterWidth,tr("no_parameters")));
        // Wide layouts show actions and parameters side by side. The scroll keys include the draft
        // id, so each profile keeps its own scroll offsets.
        if(layout.wide()){
            scrollPanel("actions:"+draft.id,tr("actions"),layout.x(),layout.leftWidth(),actions);scrollPanel("parameters:"+draft.id,tr("parameters"),layout.rightX(),layout.rightWidth(),parameters);
        } else {
            LinearLayout combined=LinearLayout.vertical().spacing(6);combined.addChild(text(actionWidth,tr("actions")));combined.addChild(actions);
            combined.addChild(text(actionWidth,tr("parameters")));combined.addChild(parameters);
            scrollPanel("editor:"+draft.id,tr("profile",profile==null?draft.id:profile.name()),layout.x(),layout.width(),combined);
        }
        // Set last so it replaces any message cleared earlier in init while the draft stays stale.
        if(stale)message=tr(profile==null?"missing":"stale").getString();
    }

    /**
     * Resolves a value for visibility checks and editors. The profile key is always reported as
     * MODULE and the target comes from the draft. Other keys use the draft value, then the schema
     * default, then JsonNull.
     */
    private JsonElement parameter(String key){
        if(key.equals("punishment_profile"))return new JsonPrimitive("MODULE");
        if(key.equals("punishment_target"))return new JsonPrimitive(draft.target);
        MccUiModels.Setting setting=PunishmentModels.schema(MccUiClient.catalog()).stream().filter(s->s.key().equals(key)).findFirst().orElse(null);
        return draft.parameters.getOrDefault(key,setting==null?JsonNull.INSTANCE:setting.defaultValue());
    }
    private void set(MccUiModels.Setting setting,JsonElement value){
        // The target is stored in its own draft fields with a changed flag; every other key goes
        // through draft.parameter.
        if(setting.key().equals("punishment_target")){draft.target=value.getAsString();draft.targetChanged=true;}else draft.parameter(setting.key(),value);
        // Text-field edits call set without a rebuild, so the save button's state is refreshed
        // here, including the revision check buildEditor uses for staleness.
        if(saveButton!=null)saveButton.active=writable()&&draft.dirty()&&!draft.actions.isEmpty()&&MccUiClient.punishmentState().revision()==draft.revision;
    }
    private LinearLayout settingEditor(MccUiModels.Setting setting,int w){
        JsonElement value=parameter(setting.key());String display=PunishmentModels.text(value);
        // When the option metadata gives a display name for the current value, it replaces the raw
        // text.
        MccUiModels.OptionMetadata metadata=setting.metadataFor(display);if(metadata!=null&&metadata.name()!=null)display=metadata.name();
        Component label=Component.literal(display);boolean enabled=writable()&&!setting.readOnly();LinearLayout row=LinearLayout.vertical().spacing(3);
        if(setting.effectiveEditor().equals("BOOLEAN")){
            MvceSettingToggle toggle=MvceWidgets.settingToggle(0,0,w,font,Component.literal(setting.name()),Component.literal(Objects.toString(setting.description(),"")),
                ()->PunishmentModels.enabled(parameter(setting.key())),()->{set(setting,new JsonPrimitive(!PunishmentModels.enabled(value)));rebuildWidgets();});
            toggle.active=enabled;row.addChild(toggle);return row;
        }
        StringWidget heading=text(w,Component.literal(setting.name()));heading.setTooltip(Tooltip.create(Component.literal(setting.name()+"\n"+Objects.toString(setting.description(),""))));row.addChild(heading);
        if(setting.specialized()){
            MvceButton choose=control(w,label,()->{
                MccUiModels.ChallengeModule module=MccUiClient.catalog().module(setting.moduleId());
                // If the catalog has no module with the setting's moduleId, the button does
                // nothing.
                if(module!=null)minecraft.setScreenAndShow(new ChallengeDataSelectionScreen(this,module,setting,value,selected->{set(setting,selected);rebuildWidgets();}));
            },enabled);choose.setTooltip(Tooltip.create(setting.key().equals("punishment_mob")?tr("mob_hint"):label));row.addChild(choose);
        } else if(setting.effectiveEditor().equals("ENUM")){
            MvceButton choose=control(w,label,()->cycle(setting,1),enabled).withSecondaryPress(()->cycle(setting,-1));choose.setTooltip(Tooltip.create(label.copy().append("\n").append(tr("cycle_hint"))));row.addChild(choose);
        } else if(Set.of("INTEGER","DECIMAL","TIME_SECONDS","TIME_TICKS").contains(setting.effectiveEditor())){
            // The minus and plus buttons flank a label of width w-52 (22+4+label+4+22=w).
            LinearLayout number=LinearLayout.horizontal().spacing(4);number.addChild(control(22,Component.literal("\u2212"),()->adjust(setting,-1),enabled));
            number.addChild(text(w-52,label));number.addChild(control(22,Component.literal("+"),()->adjust(setting,1),enabled));row.addChild(number);
        } else {
            EditBox input=new EditBox(font,0,0,w,20,Component.literal(setting.name()));input.setMaxLength(4096);input.setValue(PunishmentModels.text(value));input.setEditable(enabled);
            // Every keystroke stores the text as a string parameter.
            input.setResponder(next->set(setting,new JsonPrimitive(next)));row.addChild(input);
        }
        return row;
    }
    private void cycle(MccUiModels.Setting setting,int direction){
        // A value not in the options gives index -1, so a forward cycle picks the first option.
        // With options [A,B,C], current C and direction 1, floorMod(3,3)=0 picks A.
        if(setting.options().isEmpty())return;int index=setting.options().indexOf(PunishmentModels.text(parameter(setting.key())));
        set(setting,new JsonPrimitive(setting.options().get(Math.floorMod(index+direction,setting.options().size()))));rebuildWidgets();
    }
    private void adjust(MccUiModels.Setting setting,int direction){
        // A missing step means 1, and missing bounds mean no practical limit.
        double step=setting.step()==null||setting.step().isJsonNull()?1.0:setting.step().getAsDouble();double min=setting.minimum()==null||setting.minimum().isJsonNull()?-Double.MAX_VALUE:setting.minimum().getAsDouble();
        double max=setting.maximum()==null||setting.maximum().isJsonNull()?Double.MAX_VALUE:setting.maximum().getAsDouble();double next=Math.clamp(parameter(setting.key()).getAsDouble()+direction*step,min,max);
        set(setting,setting.effectiveEditor().equals("DECIMAL")?new JsonPrimitive(next):new JsonPrimitive((long)next));rebuildWidgets();
    }
    private void buildHealth(PunishmentModels.State state){
        // Reset all is enabled only while at least one reduction exists; passing null as the
        // player id means every player.
        int x=layout.x()+8,w=layout.width()-16;button(x,75,w,tr("reset_all"),()->confirmReset(state,null),writable()&&!state.healthReductions().isEmpty()).withAccent(MvceTheme.DANGER);
        LinearLayout list=LinearLayout.vertical().spacing(4);int rowWidth=layout.width()-26;
        for(Map.Entry<String,Double> entry:state.healthReductions().entrySet()){
            // Reductions are shown halved; a stored 6.0 appears as 3.0.
            Component label=tr("reset_player",playerName(entry.getKey()),entry.getValue()/2.0);MvceListEntryButton row=MvceWidgets.listEntry(0,0,rowWidth,36,font,
                Component.literal(playerName(entry.getKey())),label,label,()->confirmReset(state,entry.getKey()));row.active=writable();
            row.setTooltip(Tooltip.create(tr("reset_confirm")));list.addChild(row);
        }
        if(state.healthReductions().isEmpty())list.addChild(text(rowWidth,tr("health_empty")));
        scrollPanel("health",tr("health"),layout.x(),layout.width(),list);
    }
    private String playerName(String id){
        // Team roster names are tried first, then the connection's player list. Ids that are not
        // valid UUIDs make UUID.fromString throw, and the raw id is shown.
        MccUiModels.TeamState teams=MccUiClient.teamState();if(teams!=null)for(MccUiModels.TeamPlayer player:teams.players().entries())if(id.equals(player.uuid()))return player.name();
        try{
            PlayerInfo player=minecraft.getConnection()==null?null:minecraft.getConnection().getPlayerInfo(UUID.fromString(id));
            return player==null?id:player.getProfile().name();
        }catch(IllegalArgumentException exception){return id;}
    }
    private void confirmReset(PunishmentModels.State state,String playerId){
        // The request is built before the dialog, so it carries the revision from the moment the
        // dialog opened.
        JsonObject body=PunishmentModels.resetRequest(state.revision(),playerId);
        // After a successful reset, fresh state is requested so the list reflects it.
        minecraft.setScreenAndShow(new ConfirmScreen(yes->{minecraft.setScreenAndShow(this);if(yes)submit(body,MccUiClient::requestPunishmentState);},
            tr(playerId==null?"reset_all":"health"),tr("reset_confirm"),CommonComponents.GUI_YES,CommonComponents.GUI_CANCEL));
    }

    /**
     * Unpositioned 22-high button for use inside layouts.
     */
    private MvceButton control(int w,Component label,Runnable action,boolean enabled){MvceButton button=MvceWidgets.button(0,0,w,22,font,label,action);button.active=enabled;button.setTooltip(Tooltip.create(label));return button;}
    private MvceButton iconButton(int x,int y,Component label,Item icon,Runnable action,boolean enabled){return button(x,y,22,label,action,enabled).withItemIcon(icon.getDefaultInstance()).iconOnly();}
    private StringWidget text(int w,Component label){return new StringWidget(w,22,label,font);}
    /**
     * Frame geometry kept so the background and titles can be drawn outside the widget tree.
     */
    private record Panel(int x,int top,int width,int bottom,Component title){}
    private void scrollPanel(String key,Component title,int x,int w,LinearLayout content){
        // Panels start at y=105 and end at the layout bottom. The scroll area starts 23 pixels
        // lower, below the title, and is 28 pixels shorter than the panel but at least 1 high.
        int top=105;panels.add(new Panel(x,top,w,layout.bottom(),title));ScrollableLayout area=new ScrollableLayout(minecraft,content,
            Math.max(1,layout.bottom()-top-28),ScrollableLayout.ReserveStrategy.RIGHT);area.setX(x+8);area.setY(top+23);area.arrangeElements();
        // Restores the scroll offset remembered from before the last rebuild.
        area.visitWidgets(widget->{addRenderableWidget(widget);if(widget instanceof AbstractScrollArea scroll)scroll.setScrollAmount(scrollPositions.getOrDefault(key,0.0));});
        // Registered so the next init can save this area's offset under the same key.
        scrollAreas.put(key,area);
    }
    /**
     * Draws a one-pixel border, fills the inside and adds a 2-pixel strip along the left edge.
     */
    private void panel(GuiGraphicsExtractor graphics,int x,int top,int w,int bottom){graphics.fill(x,top,x+w,bottom,MvceTheme.BORDER);graphics.fill(x+1,top+1,x+w-1,bottom-1,MvceTheme.PANEL_BACKGROUND);graphics.fill(x+1,top+1,x+3,bottom-1,1889369087);}
    /**
     * The header panel spans y 43 to 99 above the content panels, and a footer band covers the
     * bottom 38 pixels with a one-pixel border line on top.
     */
    @Override public void extractBackground(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float delta){graphics.fill(0,0,width,height,MvceTheme.SCREEN_OVERLAY);if(layout==null)return;panel(graphics,layout.x(),43,layout.width(),99);for(Panel pane:panels)panel(graphics,pane.x(),pane.top(),pane.width(),pane.bottom());graphics.fill(0,height-38,width,height,-1341123810);graphics.fill(0,height-38,width,height-37,MvceTheme.BORDER);}
    /**
     * The status line shows the local message when one is set, and otherwise the client's general
     * status, cut to the screen width minus 24.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor graphics,int mouseX,int mouseY,float delta){super.extractRenderState(graphics,mouseX,mouseY,delta);for(Panel pane:panels)graphics.text(font,font.plainSubstrByWidth(pane.title().getString(),pane.width()-16),pane.x()+8,pane.top()+8,MvceTheme.TEXT_SECONDARY);String status=message.isBlank()?MccUiClient.status():message;graphics.centeredText(font,Component.literal(font.plainSubstrByWidth(status,width-24)),width/2,height-50,MvceTheme.TEXT_SECONDARY);}
    /**
     * Data changes rebuild only while this screen is shown.
     */
    @Override public void onMccDataChanged(){if(visible)rebuildWidgets();}
    /**
     * Clearing visible and unregistering stops rebuilds while another screen is shown in its
     * place.
     */
    @Override public void removed(){visible=false;MccUiClient.unregisterListener(this);super.removed();}
    private void returnToChallenges(){leaveFor(()->{if(parent instanceof ChallengeConfigurationScreen challenges)challenges.returnToChallenges();else minecraft.setScreenAndShow(parent);});}
    private void leaveFor(Runnable destination){
        // Leaving is ignored while a request is pending, and a confirmed leave discards the draft
        // before moving on.
        if(pending())return;Runnable leave=()->{draft=null;destination.run();};
        // Unlike navigate, this screen is shown again only on cancel, so a confirmed leave goes
        // straight to the destination.
        if(draft!=null&&draft.dirty())minecraft.setScreenAndShow(new ConfirmScreen(yes->{if(yes)leave.run();else minecraft.setScreenAndShow(this);},tr("discard"),
            tr("discard_confirm"),CommonComponents.GUI_YES,CommonComponents.GUI_CANCEL));else leave.run();
    }
    /**
     * Closing steps back one level: a dirty draft is confirmed and discarded, the health or editor
     * view returns to the list, and only the list closes the screen. Nothing happens while a
     * request is pending.
     */
    @Override public void onClose(){if(pending())return;if(draft!=null&&draft.dirty())minecraft.setScreenAndShow(new ConfirmScreen(yes->{minecraft.setScreenAndShow(this);if(yes){draft=null;selectedId=null;rebuildWidgets();}},
        tr("discard"),tr("discard_confirm"),CommonComponents.GUI_YES,CommonComponents.GUI_CANCEL));else if(healthView||selectedId!=null){healthView=false;selectedId=null;draft=null;message="";rebuildWidgets();}else super.onClose();}

    /**
     * Small dialog that edits a name and hands the stripped result to save.
     */
    private static final class NameScreen extends MvceScreen{private String name;private final Consumer<String> save;
        NameScreen(Screen parent,Component title,String name,Consumer<String> save){super(parent,title);this.name=name;this.save=save;}
        @Override protected Component pageDescription(){return PunishmentScreen.tr("name_hint");}
        @Override protected void init(){EditBox input=new EditBox(font,contentX(),60,contentWidth(),20,PunishmentScreen.tr("name"));input.setMaxLength(80);input.setValue(name);addRenderableWidget(input);MvceButton accept=MvceWidgets.button(contentX(),95,(contentWidth()-6)/2,20,
            font,CommonComponents.GUI_DONE,()->{minecraft.setScreenAndShow(parent);save.accept(name.strip());});accept.active=PunishmentModels.validName(name);
            // Done is enabled only while PunishmentModels.validName accepts the current text,
            // checked again on every edit.
            input.setResponder(value->{name=value;accept.active=PunishmentModels.validName(value);});addRenderableWidget(accept);addRenderableWidget(MvceWidgets.button(contentX()+(contentWidth()+6)/2,95,(contentWidth()-6)/2,20,font,CommonComponents.GUI_CANCEL,this::onClose));}
    }
}
