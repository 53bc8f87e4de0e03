/*
 * Speaks a JSON request-and-answer protocol over the single mcc:ui payload channel and keeps the
 * server's latest snapshots in static fields for the challenge screens. On joining a server
 * everything is reset and a "hello" is sent; its answer settles the protocol version, the shared
 * feature names and the capabilities, which gate most of the public methods. Every outgoing
 * message gets a fresh requestId; when an answer handler is given, a Pending entry is stored under
 * that id. receive() parses each incoming message, stores any snapshots it carries, runs the
 * matching Pending handler and then notifies the registered listeners. Each client tick expires
 * Pending entries older than REQUEST_TIMEOUT_TICKS, runs their timeout handlers and advances the
 * start/pause session tracking.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import com.calmevia.vanilla_client_enhancements.config.ClientConfig;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's client for the MCC server plugin's UI protocol on mcc:ui. Each message is one UTF-8 JSON
 * object with a "type" and a "requestId"; the server answers a request with the same type and id, the
 * snapshots that changed ("catalog", "state", "teams", ...) and, for an operation, its "result".
 */
public final class MccUiClient {
    /**
     * The server counts as compatible only when its major equals this; the minor used is the lower
     * of this and the server's minor.
     */
    static final int PROTOCOL_MAJOR = 1;
    static final int PROTOCOL_MINOR = 1;
    /**
     * Measured in client ticks counted by tick(). A request sent at tick 40 expires at tick 140,
     * when 40 + 100 <= 140.
     */
    static final int REQUEST_TIMEOUT_TICKS = 100;
    /**
     * Offered in the hello; feature() needs a name to be both here and in the server's answer.
     */
    private static final List<String> FEATURES =
        List.of("debug_mode", "punishments", "mab_arena_setup", "mab_wave_configuration", "credits");
    private static final Logger LOGGER = LoggerFactory.getLogger(MccUiClient.class);
    private static final Gson GSON = new Gson();
    private static final List<DataListener> LISTENERS = new ArrayList<>();
    /**
     * Keyed by requestId in send order. Entries leave when their answer arrives, when they time
     * out, or on reset(), so each handler runs at most once.
     */
    private static final Map<String, Pending> PENDING = new LinkedHashMap<>();
    /**
     * Decides whether a catalog or state request may still be sent, and records when one has
     * failed.
     */
    private static final MccSnapshotRequests SNAPSHOTS = new MccSnapshotRequests();
    /**
     * Tracks one start or pause command from send until a state snapshot confirms it, the server
     * rejects it or it expires.
     */
    private static final MccSessionTransition SESSION = new MccSessionTransition();

    /**
     * Never reset, not even by reset(), so sentTick values and session ticks stay comparable
     * across joins.
     */
    private static long ticks;
    /**
     * Set only by the hello answer. While false, compatible() and every feature gate are false.
     */
    private static boolean negotiated;
    /**
     * reset() leaves this and selectedMinor alone; they are read only once negotiated is true
     * again.
     */
    private static int serverMajor;
    private static int selectedMinor;
    private static Set<String> serverFeatures = Set.of();
    private static String mccVersion = "";
    private static MccUiModels.Capabilities capabilities = MccUiModels.Capabilities.unavailable();
    private static MccUiModels.Catalog catalog;
    private static MccUiModels.State state;
    private static MccUiModels.TeamState teamState;
    private static PunishmentModels.State punishments;
    private static MccUiModels.MabArenaSetupState mabArenaSetupState;
    private static MccUiModels.MabWaveConfigurationState mabWaveConfigurationState;
    private static MccUiModels.CreditsState creditsState;
    /**
     * -1 until a "revisions" message arrives, so remoteUpdateAvailable() stays false for any
     * non-negative held revision.
     */
    private static long announcedCatalogRevision = -1L;
    private static long announcedConfigRevision = -1L;
    /**
     * Text of the last catalog or state failure; cleared when either snapshot arrives.
     */
    private static String status = "";
    private static String sessionCommandMessage = "";

    private MccUiClient() {}

    /** Told whenever a snapshot, the negotiation or a status changes. */
    interface DataListener {
        void onMccDataChanged();
    }

    /**
     * type is what inFlight() matches on; sentTick is when the request was sent, for expiry.
     */
    private record Pending(String type, long sentTick, Consumer<JsonObject> answer, Runnable timeout) {}

    public static void initialize() {
        PayloadTypeRegistry.serverboundPlay().register(MccUiPayload.TYPE, MccUiPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MccUiPayload.TYPE, MccUiPayload.CODEC);
        // Incoming payloads all go through receive().
        ClientPlayNetworking.registerGlobalReceiver(MccUiPayload.TYPE, (payload, context) -> receive(payload));
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // The old server's pending requests and snapshots are dropped before negotiating with
            // the new one.
            reset();
            // canSend is true only when the server has declared the mcc:ui channel, so servers
            // without the plugin get no hello.
            if (ClientPlayNetworking.canSend(MccUiPayload.TYPE)) sendHello();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
        ClientTickEvents.END_CLIENT_TICK.register(MccUiClient::tick);
        ChallengeKeybinds.initialize();
    }

    // Listeners and snapshots

    static void registerListener(DataListener listener) {
        // A listener already in the list is not added again, so it is told only once per change.
        if (!LISTENERS.contains(listener)) LISTENERS.add(listener);
    }

    static void unregisterListener(DataListener listener) {
        LISTENERS.remove(listener);
    }

    static MccUiModels.Catalog catalog() { return catalog; }
    static MccUiModels.State state() { return state; }
    static MccUiModels.TeamState teamState() { return teamState; }
    static MccUiModels.MabArenaSetupState mabArenaSetupState() { return mabArenaSetupState; }
    static MccUiModels.MabWaveConfigurationState mabWaveConfigurationState() { return mabWaveConfigurationState; }
    static MccUiModels.CreditsState creditsState() { return creditsState; }
    static String mccVersion() { return mccVersion; }
    static String sessionCommandMessage() { return sessionCommandMessage; }
    static boolean snapshotRefreshFailed() { return SNAPSHOTS.failed(); }
    static boolean sessionCommandPending() { return SESSION.pending(); }
    /**
     * Both pending checks scan PENDING, so they turn false as soon as the answer arrives or the
     * request times out.
     */
    static boolean teamStateRequestPending() { return inFlight("teams"); }
    static boolean punishmentPending() { return inFlight("punishmentAction"); }

    static PunishmentModels.State punishmentState() { return punishments; }

    static boolean punishmentWritable() {
        return punishments != null && punishments.writable();
    }

    /** Empty while all is well; else why the server cannot be reached or a snapshot failed. */
    static String status() {
        // Checked in order: a missing channel comes before an incompatible major, which comes
        // before a snapshot failure.
        if (!ClientPlayNetworking.canSend(MccUiPayload.TYPE)) return translated("message.mvce.challenges_unavailable");
        if (negotiated && !compatible()) return translated("screen.mvce.challenges.status.incompatible", serverMajor);
        return status;
    }

    /** Newer revisions were announced than the catalog and state held. */
    static boolean remoteUpdateAvailable() {
        // Needs both snapshots. For example, an announced catalog revision of 7 against a held
        // revision of 5 gives true.
        return catalog != null && state != null && (announcedCatalogRevision > catalog.catalogRevision()
            || announcedConfigRevision > state.configRevision());
    }

    // Negotiation

    static boolean compatible() {
        return negotiated && serverMajor == PROTOCOL_MAJOR;
    }

    private static boolean feature(String name) {
        // The name must be offered by this client and also by the server, and the protocol must be
        // compatible.
        return compatible() && FEATURES.contains(name) && serverFeatures.contains(name);
    }

    static boolean menuVisible(String visibility) {
        return MccUiFeaturePolicy.menuVisible(visibility, feature("debug_mode"), state != null && state.debugModeEnabled());
    }

    static boolean debugEntriesVisible() {
        return menuVisible("DEBUG");
    }

    static boolean debugConflictOverride() {
        return debugEntriesVisible();
    }

    static boolean teamManagementAvailable() {
        // The server may send no teamManagement entry; that counts as unavailable.
        return compatible() && capabilities.teamManagement() != null && capabilities.teamManagement().visible();
    }

    static boolean punishmentAvailable() {
        // Unlike feature(), this also depends on the chosen minor and on the client's native-GUI
        // setting.
        return compatible() && MccUiFeaturePolicy.punishmentNegotiated(selectedMinor,
            ClientConfig.nativeChallengeGuiEnabled(), FEATURES.contains("punishments"), serverFeatures.contains("punishments"));
    }

    static boolean mabArenaSetupAvailable() {
        return feature("mab_arena_setup");
    }

    static boolean creditsDebugAvailable() {
        return feature("credits");
    }

    /**
     * If no answer comes in time, only a warning is logged; negotiated stays false and every gate
     * stays closed until the next join.
     */
    private static void sendHello() {
        JsonObject message = message("hello");
        message.addProperty("major", PROTOCOL_MAJOR);
        message.addProperty("minor", PROTOCOL_MINOR);
        message.add("features", GSON.toJsonTree(FEATURES));
        message.addProperty("nativeUi", ClientConfig.nativeChallengeGuiEnabled());
        send(message, answer -> {
            negotiated = true;
            // A missing major becomes 0, which never equals PROTOCOL_MAJOR.
            serverMajor = answer.has("major") ? answer.get("major").getAsInt() : 0;
            // With a server minor of 3, the minor used is min(1, 3) = 1; a missing minor gives 0.
            selectedMinor = Math.min(PROTOCOL_MINOR, answer.has("minor") ? answer.get("minor").getAsInt() : 0);
            serverFeatures = answer.has("features")
                ? Set.copyOf(GSON.fromJson(answer.get("features"), new TypeToken<List<String>>() {}))
                : Set.of();
            mccVersion = answer.has("pluginVersion") ? answer.get("pluginVersion").getAsString() : "";
            capabilities = answer.has("capabilities")
                ? GSON.fromJson(answer.get("capabilities"), MccUiModels.Capabilities.class)
                : MccUiModels.Capabilities.unavailable();
        }, () -> LOGGER.warn("The MCC server did not answer the protocol negotiation"));
    }

    // Snapshot requests

    static void requestCatalog() {
        // A catalog request that is already pending is not sent a second time.
        if (!inFlight("catalog")) requestSnapshot(MccSnapshotRequests.Kind.CATALOG);
    }

    static void requestState() {
        if (!inFlight("state")) requestSnapshot(MccSnapshotRequests.Kind.STATE);
    }

    /** Asks for catalog and state anew, with fresh retries. */
    static void refreshSnapshot() {
        // Fresh retries and a cleared status; both requests are sent even when earlier ones are
        // still pending.
        SNAPSHOTS.reset();
        status = "";
        requestSnapshot(MccSnapshotRequests.Kind.CATALOG);
        requestSnapshot(MccSnapshotRequests.Kind.STATE);
    }

    /** Sends a catalog or state request while retries are left; unanswered, it is sent again. */
    private static boolean requestSnapshot(MccSnapshotRequests.Kind kind) {
        String type = kind == MccSnapshotRequests.Kind.CATALOG ? "catalog" : "state";
        // Only sent when SNAPSHOTS still allows a request and send() succeeds. On success, store()
        // has already kept the snapshot before this handler runs, so the handler only reacts to an
        // answer that lacks it.
        if (SNAPSHOTS.request(kind) && send(message(type), answer -> {
            if (!answer.has(type)) snapshotFailed(answer.has("error") ? answer.get("error").getAsString() : null);
        }, () -> {
            // Timeout retries through this same method, so SNAPSHOTS decides when retries run out;
            // listeners are then told so the failure status shows.
            if (!requestSnapshot(kind)) changed();
        })) {
            return true;
        }
        // Reached when SNAPSHOTS refuses or the message could not be sent.
        snapshotFailed(null);
        return false;
    }

    private static void snapshotFailed(String error) {
        SNAPSHOTS.fail();
        // A blank or missing server error becomes the generic translated failure text.
        status = error == null || error.isBlank() ? translated("screen.mvce.challenges.status.request_failed") : error;
    }

    static void requestTeamState(String query, int page, int pageSize) {
        JsonObject message = message("teams");
        // A null query is sent as an empty string, and other queries are stripped.
        message.addProperty("query", query == null ? "" : query.strip());
        message.addProperty("page", page);
        message.addProperty("pageSize", pageSize);
        // The answer handler is empty because store() keeps the "teams" snapshot. A timeout
        // notifies listeners, since teamStateRequestPending() has turned false.
        send(message, answer -> {}, MccUiClient::changed);
    }

    /**
     * These handlers are empty but not null, so the requests are tracked in PENDING; their
     * snapshots arrive through store().
     */
    static void requestPunishmentState() { send(message("punishments"), answer -> {}, () -> {}); }
    static void requestMabArenaSetupState() { send(message("mabSetup"), answer -> {}, () -> {}); }
    static void requestMabWaveState() { send(message("mabWave"), answer -> {}, () -> {}); }
    static void requestCreditsState() { send(message("credits"), answer -> {}, () -> {}); }

    /** Asks the server to open one of its screens; it answers with the screen's snapshot. */
    private static boolean requestOpen(String screen) {
        JsonObject message = message("open");
        message.addProperty("screen", screen);
        // False when the message could not be sent.
        return send(message, answer -> {}, () -> {});
    }

    static boolean requestCreditsOpen() { return requestOpen("credits"); }
    static boolean requestMabArenaSetupOpen() { return requestOpen("mabSetup"); }

    static boolean requestDataPage(String dataSourceId, String query, int page, int pageSize,
            Consumer<MccUiModels.DataPage> response, Consumer<String> error) {
        // moduleId and settingKey are null here, which addProperty writes as JSON null.
        return requestDataPage(dataSourceId, null, null, query, page, pageSize, response, error);
    }

    static boolean requestDataPage(String dataSourceId, String moduleId, String settingKey, String query, int page,
            int pageSize, Consumer<MccUiModels.DataPage> response, Consumer<String> error) {
        JsonObject message = message("dataPage");
        message.addProperty("dataSourceId", dataSourceId);
        message.addProperty("moduleId", moduleId);
        message.addProperty("settingKey", settingKey);
        message.addProperty("query", query);
        message.addProperty("page", page);
        message.addProperty("pageSize", pageSize);
        return send(message, answer -> {
            // An answer without "dataPage" passes the server's error text to the error callback,
            // or null when it gave none.
            if (answer.has("dataPage")) response.accept(GSON.fromJson(answer.get("dataPage"), MccUiModels.DataPage.class));
            else error.accept(answer.has("error") ? answer.get("error").getAsString() : null);
        }, () -> error.accept(translated("screen.mvce.challenges.status.request_failed")));
    }

    // Operations: the answer's "result" goes to the callback; none in time, a TIMEOUT result does

    private static <T> boolean operation(JsonObject message, Class<T> type, Function<String, T> failed, Consumer<T> callback) {
        // A "result" is parsed into the given type. An answer without one gives failed("INVALID"),
        // and a timeout gives failed("TIMEOUT"). A false return means nothing was sent and no
        // callback will come.
        return send(message, answer -> callback.accept(answer.has("result")
            ? GSON.fromJson(answer.get("result"), type) : failed.apply("INVALID")), () -> callback.accept(failed.apply("TIMEOUT")));
    }

    private static MccUiModels.OperationResult failedOperation(String code) {
        return new MccUiModels.OperationResult(code, null, translated("screen.mvce.challenges.status.request_failed"),
            0L, null, null, null, null);
    }

    private static void configOperation(JsonObject message, Consumer<MccUiModels.OperationResult> callback) {
        // When send refuses the message, the callback gets NOT_SENT at once instead of waiting.
        if (!operation(message, MccUiModels.OperationResult.class, MccUiClient::failedOperation, callback)) {
            callback.accept(failedOperation("NOT_SENT"));
        }
    }

    static void applyBatch(List<MccUiModels.Mutation> mutations, Consumer<MccUiModels.OperationResult> callback) {
        JsonObject message = message("apply");
        // The server compares this with its own config revision; -1 is sent while no state has
        // been received.
        message.addProperty("expectedRevision", state == null ? -1L : state.configRevision());
        message.add("mutations", GSON.toJsonTree(mutations));
        configOperation(message, callback);
    }

    static void validateStart(Consumer<MccUiModels.OperationResult> callback) {
        configOperation(message("validateStart"), callback);
    }

    static void startChallenge(Consumer<MccUiModels.OperationResult> callback) {
        // A start is tracked as a session command that expects to end unpaused.
        sessionCommand(message("start"), false, callback);
    }

    static void requestSessionPaused(boolean paused) {
        JsonObject message = message("session");
        message.addProperty("paused", paused);
        sessionCommand(message, paused, result -> {});
    }

    /** A start or pause stays pending until a state snapshot shows it, the server rejects it, or time runs out. */
    private static void sessionCommand(JsonObject message, boolean paused, Consumer<MccUiModels.OperationResult> callback) {
        String id = message.get("requestId").getAsString();
        // Clears any message left by an earlier command before this one begins.
        sessionCommandMessage = "";
        SESSION.begin(paused, ticks);
        // Records this request id so that the answer and later polls can be matched to the
        // command.
        SESSION.requested(id, ticks);
        configOperation(message, result -> {
            if (!result.successful()) {
                // The message is shown only if SESSION still accepts a rejection for this id.
                if (SESSION.reject(id)) sessionCommandMessage = resultText(result);
            } else if (state != null) {
                // store() has already applied any state carried by the answer, so this checks the
                // newest running and paused flags.
                SESSION.confirm(id, state.running(), state.paused());
            }
            callback.accept(result);
        });
    }

    private static void pollSession() {
        // A state poll is sent only when SESSION says one is due and no state request is already
        // pending.
        if (SESSION.pollDue(ticks, inFlight("state"))) {
            JsonObject message = message("state");
            String id = message.get("requestId").getAsString();
            SESSION.requested(id, ticks);
            send(message, answer -> {
                // The polled state has been stored before this runs, so the confirmation checks
                // it.
                if (state != null) SESSION.confirm(id, state.running(), state.paused());
            }, () -> {});
        }
        // An expired command shows the generic failure text, and listeners are told.
        if (SESSION.expire(ticks)) {
            sessionCommandMessage = translated("screen.mvce.challenges.status.request_failed");
            changed();
        }
    }

    private static void teamAction(JsonObject message, Consumer<MccUiModels.TeamOperationResult> callback) {
        String action = message.get("action").getAsString();
        // Guards against stale edits: this is the team revision last received, or -1 before any.
        message.addProperty("expectedRevision", teamState == null ? -1L : teamState.teamRevision());
        // Results for failures keep the action name so that callers can tell which action failed.
        Function<String, MccUiModels.TeamOperationResult> failed = code -> new MccUiModels.TeamOperationResult(code, null,
            translated("screen.mvce.challenges.status.request_failed"), action, 0L, 0L, null, null);
        if (!operation(message, MccUiModels.TeamOperationResult.class, failed, callback)) callback.accept(failed.apply("NOT_SENT"));
    }

    private static JsonObject teamMessage(String action, Integer teamId) {
        JsonObject message = message("teamAction");
        message.addProperty("action", action);
        // A null teamId is written as JSON null, as used by reset, set_mode, set_friendly_fire and
        // unassign.
        message.addProperty("teamId", teamId);
        return message;
    }

    static void createTeam(int teamId, String name, Consumer<MccUiModels.TeamOperationResult> callback) {
        JsonObject message = teamMessage("create", teamId);
        message.addProperty("name", name);
        teamAction(message, callback);
    }

    static void renameTeam(int teamId, String name, Consumer<MccUiModels.TeamOperationResult> callback) {
        JsonObject message = teamMessage("rename", teamId);
        message.addProperty("name", name);
        teamAction(message, callback);
    }

    static void deleteTeam(int teamId, Consumer<MccUiModels.TeamOperationResult> callback) {
        teamAction(teamMessage("delete", teamId), callback);
    }

    static void resetDefaultTeam(Consumer<MccUiModels.TeamOperationResult> callback) {
        teamAction(teamMessage("reset", null), callback);
    }

    static void setTeamsEnabled(boolean enabled, Consumer<MccUiModels.TeamOperationResult> callback) {
        JsonObject message = teamMessage("set_mode", null);
        message.addProperty("enabled", enabled);
        teamAction(message, callback);
    }

    static void setFriendlyFireEnabled(boolean enabled, Consumer<MccUiModels.TeamOperationResult> callback) {
        JsonObject message = teamMessage("set_friendly_fire", null);
        message.addProperty("enabled", enabled);
        teamAction(message, callback);
    }

    static void assignPlayer(String playerUuid, int teamId, Consumer<MccUiModels.TeamOperationResult> callback) {
        JsonObject message = teamMessage("assign", teamId);
        message.addProperty("playerUuid", playerUuid);
        teamAction(message, callback);
    }

    static void unassignPlayer(String playerUuid, Consumer<MccUiModels.TeamOperationResult> callback) {
        JsonObject message = teamMessage("unassign", null);
        message.addProperty("playerUuid", playerUuid);
        teamAction(message, callback);
    }

    /** Sends a punishment profile change; the callback gets the result code. */
    static boolean punishmentAction(JsonObject body, Consumer<String> callback) {
        JsonObject message = message("punishmentAction");
        message.add("body", body);
        // Only the result's "code" is passed on: "INVALID" without a result, "TIMEOUT" without an
        // answer. On a false return the callback is not called.
        return send(message, answer -> callback.accept(answer.has("result")
            ? answer.getAsJsonObject("result").get("code").getAsString() : "INVALID"), () -> callback.accept("TIMEOUT"));
    }

    static boolean requestMabArenaSetupAction(long setupRevision, String actionId, JsonObject arguments,
            Consumer<MccUiModels.MabArenaSetupOperationResult> callback) {
        JsonObject message = message("mabSetupAction");
        message.addProperty("expectedRevision", setupRevision);
        message.addProperty("actionId", actionId);
        message.add("arguments", arguments);
        // Results built for failures carry the revision and action that were sent.
        return operation(message, MccUiModels.MabArenaSetupOperationResult.class, code -> new MccUiModels
            .MabArenaSetupOperationResult(false, code, null, null, actionId, false, setupRevision, null), callback);
    }

    static boolean requestMabWaveAction(long waveRevision, String action, Integer waveIndex, String entityType,
            Integer amount, Consumer<MccUiModels.MabWaveOperationResult> callback) {
        JsonObject message = message("mabWaveAction");
        message.addProperty("expectedRevision", waveRevision);
        message.addProperty("action", action);
        message.addProperty("waveIndex", waveIndex);
        message.addProperty("entityType", entityType);
        // A given amount is first put through the feature policy; null stays JSON null.
        message.addProperty("amount", amount == null ? null : MccUiFeaturePolicy.mabAssignmentAmount(amount));
        return operation(message, MccUiModels.MabWaveOperationResult.class,
            code -> new MccUiModels.MabWaveOperationResult(false, code, action, 0, waveRevision, false), callback);
    }

    static boolean requestDebugTap(Consumer<MccUiModels.DebugModeOperationResult> callback) {
        return debugAction("tap_hacky", callback);
    }

    static boolean requestDebugDisable(Consumer<MccUiModels.DebugModeOperationResult> callback) {
        return debugAction("disable_debug", callback);
    }

    private static boolean debugAction(String action, Consumer<MccUiModels.DebugModeOperationResult> callback) {
        JsonObject message = message("debug");
        message.addProperty("action", action);
        return operation(message, MccUiModels.DebugModeOperationResult.class,
            code -> new MccUiModels.DebugModeOperationResult(code, state != null && state.debugModeEnabled(), false, 0),
            result -> {
                // A successful change updates the local state at once, without waiting for a new
                // state snapshot.
                if (result.changed() && state != null) {
                    state = state.withDebugModeEnabled(result.debugModeEnabled());
                    changed();
                }
                callback.accept(result);
            });
    }

    // Commands and screens

    /** Runs a command on the server as the player typed it (without the slash). */
    static void sendServerCommand(String command) {
        JsonObject message = message("command");
        message.addProperty("command", command);
        // No handler means nothing is tracked in PENDING: no answer handling and no timeout.
        // Whether it was sent is ignored.
        send(message, null, null);
    }

    /** Tells the server that its screen was closed. */
    static void closeScreen() {
        send(message("close"), null, null);
    }

    private static void open(String name) {
        // Open requests are ignored until a compatible negotiation has finished.
        if (!compatible()) return;
        // The challenge screen starts a fresh catalog and state load before it is shown.
        if (name.equals("challenges")) refreshSnapshot();
        // The wave screen opens only if the chosen minor and both sides' features allow it.
        if (name.equals("mabWave") && !MccUiFeaturePolicy.mabWaveNegotiated(selectedMinor,
            FEATURES.contains("mab_wave_configuration"), serverFeatures.contains("mab_wave_configuration"))) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        // The screen now open becomes the parent. Unknown names give null, and nothing opens.
        Screen screen = screen(name, client.gui.screen());
        if (screen != null) client.setScreenAndShow(screen);
    }

    /** The screen the server asks for, over the one now open. */
    private static Screen screen(String name, Screen parent) {
        return switch (name) {
            case "credits" -> new MccCreditsScreen(parent);
            case "mabSetup" -> new MabArenaSetupScreen(parent);
            case "mabWave" -> new MabWaveConfigurationScreen(parent);
            case "challenges" -> new ChallengeConfigurationScreen(parent);
            default -> null;
        };
    }

    // Messages

    private static JsonObject message(String type) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        // This id is the PENDING key that the server's answer must echo.
        message.addProperty("requestId", MccUiFeaturePolicy.newRequestId());
        return message;
    }

    /** Sends a message; with an answer handler it waits for the answer with its request id. */
    private static boolean send(JsonObject message, Consumer<JsonObject> answer, Runnable timeout) {
        byte[] bytes = message.toString().getBytes(StandardCharsets.UTF_8);
        // The limit applies to the UTF-8 byte count, not to characters; "é" is one character but
        // two bytes. A refused message leaves no Pending entry.
        if (!ClientPlayNetworking.canSend(MccUiPayload.TYPE) || bytes.length > MccUiPayload.MAX_PACKET_BYTES) return false;
        String id = message.get("requestId").getAsString();
        // Registered before sending, so the answer always finds its entry.
        if (answer != null) PENDING.put(id, new Pending(message.get("type").getAsString(), ticks, answer, timeout));
        ClientPlayNetworking.send(new MccUiPayload(bytes));
        return true;
    }

    private static boolean inFlight(String type) {
        return PENDING.values().stream().anyMatch(pending -> pending.type().equals(type));
    }

    private static void receive(MccUiPayload payload) {
        JsonObject message;
        try {
            // Text that is not JSON, and JSON that is not an object, both throw here and the
            // message is dropped.
            message = JsonParser.parseString(new String(payload.bytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            LOGGER.warn("Ignoring an unreadable MCC UI message: {}", e.getMessage());
            return;
        }
        // Snapshots are stored before any answer handler runs, so handlers see the new data.
        store(message);
        String type = message.has("type") ? message.get("type").getAsString() : "";
        if (type.equals("revisions")) {
            announcedCatalogRevision = message.get("catalogRevision").getAsLong();
            announcedConfigRevision = message.get("configRevision").getAsLong();
        }
        // Removing the entry makes the handler run only once; an answer arriving after its timeout
        // finds nothing and is only stored.
        Pending pending = message.has("requestId") ? PENDING.remove(message.get("requestId").getAsString()) : null;
        if (pending != null) pending.answer().accept(message);
        // The server can open a screen without a request from the client.
        if (type.equals("open") && message.has("screen")) open(message.get("screen").getAsString());
        // Listeners are told after every readable message, whether it was an answer or not.
        changed();
    }

    /** Keeps each snapshot the message carries. */
    private static void store(JsonObject message) {
        if (message.has("catalog")) {
            catalog = GSON.fromJson(message.get("catalog"), MccUiModels.Catalog.class);
            status = "";
        }
        if (message.has("state")) {
            state = GSON.fromJson(message.get("state"), MccUiModels.State.class);
            status = "";
        }
        if (message.has("teams")) teamState = GSON.fromJson(message.get("teams"), MccUiModels.TeamState.class);
        if (message.has("punishments")) punishments = GSON.fromJson(message.get("punishments"), PunishmentModels.State.class);
        if (message.has("mabSetup")) mabArenaSetupState = GSON.fromJson(message.get("mabSetup"), MccUiModels.MabArenaSetupState.class);
        if (message.has("mabWave")) mabWaveConfigurationState = GSON.fromJson(message.get("mabWave"), MccUiModels.MabWaveConfigurationState.class);
        if (message.has("credits")) creditsState = GSON.fromJson(message.get("credits"), MccUiModels.CreditsState.class);
    }

    private static void changed() {
        // Iterates over a copy so that listeners may register or unregister while being notified.
        for (DataListener listener : List.copyOf(LISTENERS)) listener.onMccDataChanged();
    }

    private static void tick(Minecraft client) {
        ticks++;
        List<Pending> expired = new ArrayList<>();
        // The expired entries are collected while they are removed; ArrayList.add returns true, so
        // the condition depends only on age.
        PENDING.values().removeIf(pending -> pending.sentTick() + REQUEST_TIMEOUT_TICKS <= ticks && expired.add(pending));
        // Timeouts run after removal, so a handler that sends again, such as a snapshot retry, can
        // add to PENDING safely.
        expired.forEach(pending -> pending.timeout().run());
        pollSession();
    }

    /** Joining or leaving a server starts from nothing. */
    private static void reset() {
        // Pending handlers are dropped without running their timeouts, so their callbacks never
        // fire.
        PENDING.clear();
        SNAPSHOTS.reset();
        SESSION.clear();
        negotiated = false;
        serverFeatures = Set.of();
        mccVersion = "";
        capabilities = MccUiModels.Capabilities.unavailable();
        catalog = null;
        state = null;
        teamState = null;
        punishments = null;
        mabArenaSetupState = null;
        mabWaveConfigurationState = null;
        creditsState = null;
        announcedCatalogRevision = -1L;
        announcedConfigRevision = -1L;
        status = "";
        sessionCommandMessage = "";
    }

    private static String resultText(MccUiModels.OperationResult result) {
        // Uses the server's fallback text, or the bare result code when that text is blank.
        return result.fallbackText() == null || result.fallbackText().isBlank() ? result.code() : result.fallbackText();
    }

    private static String translated(String key, Object... arguments) {
        // Resolved to a plain string in the client's current language.
        return Component.translatable(key, arguments).getString();
    }
}
