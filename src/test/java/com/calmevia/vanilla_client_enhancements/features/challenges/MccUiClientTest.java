/*
 * Tests how MccUiClient handles the protocol, against either a server built from a data file or
 * HeldServer, which records every request and answers only when a test calls answer(). It covers
 * version and feature negotiation, the config switch that leaves the server's own GUI in place,
 * the packet size limit, matching answers to requests by requestId with timeouts, retries of
 * unanswered state requests, and session pause commands that stay pending until confirmed. Answers
 * are queued and take effect on the next client tick, so each test ticks before it asserts. The
 * client's state is read through static calls and carries across joins within a test.
 */
package com.calmevia.vanilla_client_enhancements.features.challenges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calmevia.vanilla_client_enhancements.config.ClientConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.standin.MccServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MccUiClientTest {
    /**
     * Answers from HeldServer are delivered to the client on this channel.
     */
    private static final Identifier CHANNEL = Identifier.fromNamespaceAndPath("mcc", "ui");
    /**
     * The status text is resolved once, then compared with both status() and
     * sessionCommandMessage().
     */
    private static final String FAILED = Component.translatable("screen.mvce.challenges.status.request_failed").getString();

    @TempDir
    Path dir;

    /** "ch gui" opens the challenge screen; it is closed so that it stops listening. */
    @AfterEach
    void closeScreen() {
        Minecraft.getInstance().setScreenAndShow(null);
    }

    /** A server that keeps what it is sent and answers only when the test does. */
    private static final class HeldServer implements ClientPlayNetworking.Server {
        /**
         * Holds every payload in the order the client sent it.
         */
        final List<JsonObject> received = new ArrayList<>();

        /**
         * Accepting every channel means the client sends all its requests here and nothing answers
         * on its own.
         */
        @Override public boolean listensOn(Identifier channel) { return true; }

        @Override public void receive(Identifier channel, byte[] data) {
            received.add(JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject());
        }

        JsonObject last(String type) {
            // Returns the newest message of the type; it throws if none has been sent, which fails
            // the test.
            return received.reversed().stream().filter(m -> m.get("type").getAsString().equals(type)).findFirst().orElseThrow();
        }

        long count(String type) {
            return received.stream().filter(m -> m.get("type").getAsString().equals(type)).count();
        }

        /**
         * Copying "type" and "requestId" from the request lets the client route the answer to the
         * request waiting for it; the answer is queued and handled on the next tick.
         */
        void answer(JsonObject request, String json) {
            JsonObject answer = JsonParser.parseString(json).getAsJsonObject();
            answer.add("type", request.get("type"));
            answer.add("requestId", request.get("requestId"));
            ClientPlayNetworking.deliver(CHANNEL, answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    void negotiationKeepsTheFeaturesBothSidesHaveAtTheAgreedVersion() throws IOException {
        // With an empty feature list, the versions still match but debug is not negotiated, so the
        // debug menu and credits debug stay unavailable even though the state turns debug mode on.
        Minecraft client = MccTestGame.join(dir, new MccServer(MccTestGame.data(dir, data -> {
            data.getAsJsonObject("hello").add("features", new JsonArray());
            data.getAsJsonObject("state").addProperty("debugModeEnabled", true);
        })));
        MccUiClient.requestState();
        client.tick();
        assertTrue(MccUiClient.compatible());
        assertFalse(MccUiClient.menuVisible("DEBUG"));
        assertFalse(MccUiClient.creditsDebugAvailable());

        // With minor version 0, debug and team management are still negotiated, but punishment is
        // not.
        client = MccTestGame.join(dir, new MccServer(MccTestGame.data(dir, data -> {
            data.getAsJsonObject("hello").addProperty("minor", 0);
            data.getAsJsonObject("state").addProperty("debugModeEnabled", true);
        })));
        MccUiClient.requestState();
        client.tick();
        assertTrue(MccUiClient.menuVisible("DEBUG"));
        assertTrue(MccUiClient.teamManagementAvailable());
        assertFalse(MccUiClient.punishmentAvailable());

        // Major version 2 is incompatible: the status names that version, and "ch gui" loads no
        // catalog. No extra tick is needed, because join() already ticked once for the hello.
        client = MccTestGame.join(dir, new MccServer(MccTestGame.data(dir, data -> data.getAsJsonObject("hello").addProperty("major", 2))));
        assertFalse(MccUiClient.compatible());
        assertEquals(Component.translatable("screen.mvce.challenges.status.incompatible", 2).getString(), MccUiClient.status());
        MccUiClient.sendServerCommand("ch gui");
        client.tick();
        assertNull(MccUiClient.catalog());
    }

    @Test
    void withTheNativeGuiTurnedOffTheServerKeepsItsOwnGui() throws IOException {
        // The config is written before join() so that ClientConfig.load() reads it; finally turns
        // the GUI back on so that later tests get the native GUI.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/mvce.json"), "{\"nativeChallengeGuiEnabled\": false}");
        try {
            Minecraft client = MccTestGame.join(dir, new MccServer(MccTestGame.DATA));
            assertTrue(MccUiClient.compatible());
            assertFalse(MccUiClient.punishmentAvailable());
            MccUiClient.sendServerCommand("ch gui");
            client.tick();
            assertNull(MccUiClient.catalog());
        } finally {
            ClientConfig.setNativeChallengeGuiEnabled(true);
        }
    }

    @Test
    void messagesOverTheEnvelopeLimitAreNeitherSentNorAccepted() throws IOException {
        Minecraft client = MccTestGame.join(dir, new MccServer(MccTestGame.DATA));
        MccUiClient.refreshSnapshot();
        client.tick();
        List<MccUiModels.OperationResult> results = new ArrayList<>();
        // A value of MAX_PACKET_BYTES characters cannot fit in the envelope, so this batch reports
        // NOT_SENT without a round trip; the second batch goes out and reports OK after the tick.
        MccUiClient.applyBatch(List.of(new MccUiModels.Mutation("setting", "timer", "countdown",
                new JsonPrimitive("9".repeat(MccUiPayload.MAX_PACKET_BYTES)))), results::add);
        MccUiClient.applyBatch(List.of(new MccUiModels.Mutation("setting", "timer", "countdown",
                new JsonPrimitive(60))), results::add);
        client.tick();

        assertEquals(List.of("NOT_SENT", "OK"), results.stream().map(MccUiModels.OperationResult::code).toList());
        // 8 is the configuration revision the server reports after the accepted mutation, and the
        // new countdown value reads back as 60.
        assertEquals(8, MccUiClient.state().configRevision());
        assertEquals(60, MccUiClient.state().value("timer", "countdown", null).getAsInt());
        // deliver itself rejects a payload one byte over the limit and an empty payload.
        assertThrows(IllegalArgumentException.class,
                () -> ClientPlayNetworking.deliver(CHANNEL, new byte[MccUiPayload.MAX_PACKET_BYTES + 1]));
        assertThrows(IllegalArgumentException.class, () -> ClientPlayNetworking.deliver(CHANNEL, new byte[0]));
    }

    @Test
    void eachAnswerReachesItsOwnRequestOnceAndLateAnswersAreDropped() {
        HeldServer server = new HeldServer();
        Minecraft client = MccTestGame.join(dir, server);
        List<String> pages = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // Each request returns true once it is sent; last() captures it so its requestId can be
        // reused in answers sent out of order.
        assertTrue(MccUiClient.requestDataPage("items", "", 0, 10, page -> pages.add(page.dataSourceId()), errors::add));
        JsonObject items = server.last("dataPage");
        assertTrue(MccUiClient.requestDataPage("mobs", "", 0, 10, page -> pages.add(page.dataSourceId()), errors::add));
        JsonObject mobs = server.last("dataPage");

        // The answers arrive in reverse order, and "items" gets two answers. Only its first
        // answer, the error, reaches the callbacks; the later page is dropped because that request
        // has already been answered.
        server.answer(mobs, "{\"dataPage\": {\"dataSourceId\": \"mobs\"}}");
        server.answer(items, "{\"error\": \"Unknown data source\"}");
        server.answer(items, "{\"dataPage\": {\"dataSourceId\": \"items\"}}");
        client.tick();
        assertEquals(List.of("mobs"), pages);
        assertEquals(List.of("Unknown data source"), errors);

        List<String> codes = new ArrayList<>();
        MccUiClient.validateStart(result -> codes.add(result.code()));
        // After REQUEST_TIMEOUT_TICKS unanswered ticks, the callback gets TIMEOUT; the OK that
        // arrives afterwards is ignored, so the list holds exactly one code.
        MccTestGame.ticks(client, MccUiClient.REQUEST_TIMEOUT_TICKS);
        server.answer(server.last("validateStart"), "{\"result\": {\"code\": \"OK\"}}");
        client.tick();
        assertEquals(List.of("TIMEOUT"), codes);
    }

    @Test
    void anUnansweredSnapshotRequestIsRetriedThenReportedAsFailed() throws IOException {
        // With "state" removed, the server never answers a state request. The counter matches the
        // compact JSON text of each payload.
        MccServer mcc = new MccServer(MccTestGame.data(dir, data -> data.remove("state")));
        int[] stateRequests = {0};
        Minecraft client = MccTestGame.join(dir, new ClientPlayNetworking.Server() {
            @Override public boolean listensOn(Identifier channel) { return mcc.listensOn(channel); }

            @Override public void receive(Identifier channel, byte[] data) {
                if (new String(data, StandardCharsets.UTF_8).contains("\"type\":\"state\"")) stateRequests[0]++;
                mcc.receive(channel, data);
            }
        });
        int[] told = {0};
        MccUiClient.DataListener listener = () -> told[0]++;
        MccUiClient.registerListener(listener);
        try {
            MccUiClient.sendServerCommand("ch gui");
            client.tick();
            // The challenge screen it opens asks for a missing state on its own; only the client's requests count here.
            client.setScreenAndShow(null);
            MccUiClient.requestState();
            // The catalog from "ch gui" is loaded even though the state is missing.
            assertNotNull(MccUiClient.catalog());
            // Across two timeout periods, the initial request and two retries give three state
            // requests, and the refresh is not yet reported as failed.
            MccTestGame.ticks(client, 2 * MccUiClient.REQUEST_TIMEOUT_TICKS);
            assertEquals(3, stateRequests[0]);
            assertFalse(MccUiClient.snapshotRefreshFailed());

            // The counter is reset so that only the notification about the failure is counted.
            told[0] = 0;
            // A third timeout reports the failure and notifies the listener once; after that,
            // requestState() sends nothing new until refreshSnapshot() clears the failure and
            // sends a fourth request.
            MccTestGame.ticks(client, MccUiClient.REQUEST_TIMEOUT_TICKS);
            MccUiClient.requestState();
            assertEquals(3, stateRequests[0]);
            assertTrue(MccUiClient.snapshotRefreshFailed());
            assertEquals(FAILED, MccUiClient.status());
            assertEquals(1, told[0]);

            MccUiClient.refreshSnapshot();
            assertEquals(4, stateRequests[0]);
            assertFalse(MccUiClient.snapshotRefreshFailed());
        } finally {
            MccUiClient.unregisterListener(listener);
        }
    }

    @Test
    void aSessionCommandIsPendingUntilAStateShowsItOrItIsRejectedOrTimesOut() throws IOException {
        // The session is running, so the pause is confirmed by the state it gets back and nothing
        // stays pending.
        Minecraft client = MccTestGame.join(dir, new MccServer(MccTestGame.data(dir, data -> data.getAsJsonObject("state").addProperty("running", true))));
        MccUiClient.requestSessionPaused(true);
        client.tick();
        assertFalse(MccUiClient.sessionCommandPending());
        assertTrue(MccUiClient.state().paused());

        // The default data is not running, so the command is rejected with NOT_RUNNING and is no
        // longer pending.
        client = MccTestGame.join(dir, new MccServer(MccTestGame.DATA));
        MccUiClient.requestSessionPaused(true);
        client.tick();
        assertFalse(MccUiClient.sessionCommandPending());
        assertEquals("NOT_RUNNING", MccUiClient.sessionCommandMessage());

        HeldServer server = new HeldServer();
        client = MccTestGame.join(dir, server);
        MccUiClient.requestSessionPaused(true);
        // An OK alone does not clear the pending command; the client polls the state every
        // POLL_TICKS ticks.
        server.answer(server.last("session"), "{\"result\": {\"code\": \"OK\"}}");
        MccTestGame.ticks(client, MccSessionTransition.POLL_TICKS);
        // The first poll still shows the session unpaused, so the command stays pending; the
        // second poll shows it paused and clears it, after exactly two state requests.
        server.answer(server.last("state"), "{\"state\": {\"running\": true, \"paused\": false}}");
        client.tick();
        assertTrue(MccUiClient.sessionCommandPending());
        MccTestGame.ticks(client, MccSessionTransition.POLL_TICKS);
        server.answer(server.last("state"), "{\"state\": {\"running\": true, \"paused\": true}}");
        client.tick();
        assertFalse(MccUiClient.sessionCommandPending());
        assertEquals(2, server.count("state"));

        MccUiClient.requestSessionPaused(false);
        server.answer(server.last("session"), "{\"result\": {\"code\": \"OK\"}}");
        // With no state answers, the command stays pending through TIMEOUT_TICKS - 1 ticks; the
        // next tick ends it with the request-failed message.
        MccTestGame.ticks(client, MccSessionTransition.TIMEOUT_TICKS - 1);
        assertTrue(MccUiClient.sessionCommandPending());
        MccTestGame.ticks(client, 1);
        assertFalse(MccUiClient.sessionCommandPending());
        assertEquals(FAILED, MccUiClient.sessionCommandMessage());
    }
}
