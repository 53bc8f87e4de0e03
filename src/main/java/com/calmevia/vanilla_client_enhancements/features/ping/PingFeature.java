/*
 * Implements client-side location pings: a key press picks a target along the player's view and
 * turns it into a ping, either locally through the singleplayer lifecycle or by sending a request
 * payload to the server. Pings that arrive from the server as broadcasts or revisioned updates go
 * into the shared ActivePingStore, and each accepted one plays a directional sound. Each frame
 * reads that store twice: once to draw beacon-style beams in the world, and once to draw HUD
 * markers with distance labels, alongside a cooldown bar above the crosshair. All state is static
 * and is cleared or re-bound on join, disconnect and level change. initialize must run first,
 * because it registers every payload type, receiver, key and render hook the rest relies on. Ping
 * expiry uses wall-clock time, while the cooldown bar uses a monotonic clock.
 */
package com.calmevia.vanilla_client_enhancements.features.ping;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.calmevia.mvce.ping.PingCooldown;
import com.calmevia.mvce.ping.PingLifecycle;
import com.calmevia.mvce.ping.PingTargetRequest;
import com.calmevia.vanilla_client_enhancements.Main;
import com.calmevia.vanilla_client_enhancements.config.ClientConfig;
import com.calmevia.vanilla_client_enhancements.config.PingSoundOptions;
import com.calmevia.vanilla_client_enhancements.features.ping.map.XaeroPingMaps;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;
import net.fabricmc.fabric.api.client.rendering.v1.RenderStateDataKey;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelExtractionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Camera;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

public final class PingFeature {

   /**
    * Only static members exist, so instances are never needed.
    */
   private PingFeature() {
   }

   private static final double MAX_PING_DISTANCE = 500D;
   /**
    * Leaves one block of slack below MAX_PING_DISTANCE for pings on open sky, because
    * withinPingRange measures from the player's feet rather than from the eye the ray starts at.
    */
   private static final double FREE_PING_DISTANCE = 499D;
   private static final int LOCAL_PING_DURATION_MILLIS = 5_000;
   private static final int LOCAL_PING_COOLDOWN_MILLIS = 500;
   /**
    * Caps any server-supplied duration: a broadcast asking for 60000 ms is shown for 30000 ms.
    */
   private static final int MAX_SERVER_DURATION_MILLIS = 30_000;
   /**
    * Sounds for pings farther than this are placed this many blocks from the listener, in the
    * ping's direction, so they stay audible yet directional.
    */
   private static final double PING_SOUND_DISTANCE = 4D;
   private static final float PING_SOUND_NEAR_VOLUME = 1.0F;
   /**
    * Works out to 0.42, the base volume at MAX_PING_DISTANCE.
    */
   private static final float PING_SOUND_FAR_VOLUME = PING_SOUND_NEAR_VOLUME * 0.42F;
   private static final float PING_SOUND_MIN_VOLUME = 0.35F;
   private static final float PING_SOUND_VOLUME_VARIATION = 0.08F;
   private static final int BEAM_MAX_ALPHA = 96;
   /**
    * Carries the beams computed during level extraction over to the submit stage through the level
    * render state.
    */
   private static final RenderStateDataKey<List<PingBeamRenderState>> PING_BEAM_RENDER_STATES =
      RenderStateDataKey.create(() -> "mvce:ping_beams");
   private static final int EDGE_MARGIN = 18;
   private static final InputConstants.Key DEFAULT_CREATE_PING_KEY = InputConstants.Type.MOUSE.getOrCreate(2);
   private static final String LEGACY_INVALID_CREATE_PING_KEY = InputConstants.Type.KEYBOARD.getOrCreate(2).getName();
   private static final ActivePingStore ACTIVE_PINGS = new ActivePingStore();
   private static final PingLifecycle<ActivePing> LOCAL_PINGS = new PingLifecycle<>();
   private static final PingCooldownIndicator COOLDOWN = new PingCooldownIndicator();
   /**
    * Toggled by the block-ping key. It is a plain static field, so it returns to true on each game
    * start.
    */
   private static boolean blockPingsEnabled = true;
   /**
    * Makes the legacy binding migration run on the first client tick only.
    */
   private static boolean legacyPingBindingChecked;

   public static void initialize() {
      PayloadTypeRegistry.serverboundPlay().register(PingRequestPayload.TYPE, PingRequestPayload.CODEC);
      PayloadTypeRegistry.clientboundPlay().register(PingBroadcastPayload.TYPE, PingBroadcastPayload.CODEC);
      PayloadTypeRegistry.serverboundPlay().register(PingActionRequestPayload.TYPE, PingActionRequestPayload.CODEC);
      PayloadTypeRegistry.clientboundPlay().register(PingUpdatePayload.TYPE, PingUpdatePayload.CODEC);
      PayloadTypeRegistry.serverboundPlay().register(PingTargetRequestPayload.TYPE, PingTargetRequestPayload.CODEC);
      PayloadTypeRegistry.clientboundPlay().register(PingTargetUpdatePayload.TYPE, PingTargetUpdatePayload.CODEC);
      PayloadTypeRegistry.clientboundPlay().register(PingCooldownPayload.TYPE, PingCooldownPayload.CODEC);
      // Both mappings are captured by the tick handler below, which drains their clicks every
      // tick.
      final KeyMapping createPing = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.mvce.create_ping",
         InputConstants.Type.MOUSE, 2, Main.KEY_CATEGORY));
      final KeyMapping toggleBlockPings = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.mvce.toggle_block_pings",
         InputConstants.Type.KEYBOARD, 64, Main.KEY_CATEGORY));
      // Invalid or disabled broadcasts are dropped on the network thread, before any work is
      // scheduled on the client thread.
      ClientPlayNetworking.registerGlobalReceiver(PingBroadcastPayload.TYPE, (payload, context) -> {
         if (!ClientConfig.pingsEnabled() || !isValid(payload)) {
            return;
         }
         // The level and connection are captured before client.execute. If the player changes
         // level or server before the task runs, the identity check below discards the stale ping.
         Minecraft client = context.client();
         ClientLevel sourceLevel = client.level;
         ClientPacketListener sourceConnection = client.getConnection();
         client.execute(() -> {
            if (client.level == sourceLevel && client.getConnection() == sourceConnection) {
               long now = System.currentTimeMillis();
               int duration = Math.min(payload.durationMillis(), MAX_SERVER_DURATION_MILLIS);
               addPing(client, new ActivePing(payload.senderId(), payload.senderName(), payload.dimension(),
                  payload.position(), currentLocatorBarColor(client, payload.senderId(), payload.colorRgb()), now + duration, duration));
            }
         });
      });
      ClientPlayNetworking.registerGlobalReceiver(PingUpdatePayload.TYPE, (update, context) ->
         receiveUpdate(context.client(), update, ""));
      ClientPlayNetworking.registerGlobalReceiver(PingTargetUpdatePayload.TYPE, (payload, context) ->
         receiveUpdate(context.client(), payload.update(), payload.itemId()));
      // receivedAt is taken before scheduling, so client-thread queue delay is not counted against
      // the cooldown the server reported.
      ClientPlayNetworking.registerGlobalReceiver(PingCooldownPayload.TYPE, (payload, context) -> {
         Minecraft client = context.client();
         ClientLevel sourceLevel = client.level;
         ClientPacketListener sourceConnection = client.getConnection();
         long receivedAt = monotonicMillis();
         client.execute(() -> {
            // The cooldown is ignored when it belongs to another dimension or arrived for a level
            // or connection that has since been replaced.
            if (client.level == null || client.level != sourceLevel || client.getConnection() != sourceConnection
               || !client.level.dimension().identifier().toString().equals(payload.cooldown().dimension())) {
               return;
            }
            COOLDOWN.accept(payload.cooldown(), receivedAt);
         });
      });
      // Joining starts from empty cooldown, local lifecycle and active-ping state, then binds the
      // store to the new level.
      ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
         COOLDOWN.clear();
         LOCAL_PINGS.clear();
         ACTIVE_PINGS.clear();
         ACTIVE_PINGS.changeLevel(client.level);
      });
      // Unlike JOIN, this path does not call ACTIVE_PINGS.clear directly; it only re-binds the
      // store to no level.
      ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
         COOLDOWN.clear();
         LOCAL_PINGS.clear();
         ACTIVE_PINGS.changeLevel(null);
      });
      ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> {
         COOLDOWN.clear();
         LOCAL_PINGS.clear();
         ACTIVE_PINGS.changeLevel(level);
      });
      XaeroPingMaps.initialize(createPing);
      LevelExtractionEvents.END_EXTRACTION.register(PingFeature::extractPingBeamRenderStates);
      LevelRenderEvents.COLLECT_SUBMITS.register(PingFeature::submitPingBeams);
      ClientTickEvents.END_CLIENT_TICK.register(client -> {
         if (!legacyPingBindingChecked) {
            legacyPingBindingChecked = true;
            // A binding saved as keyboard key 2 is moved back to the middle mouse button.
            if (createPing.saveString().equals(LEGACY_INVALID_CREATE_PING_KEY)) {
               createPing.setKey(DEFAULT_CREATE_PING_KEY);
               KeyMapping.resetMapping();
               client.options.save();
            }
         }
         // Re-binding every tick keeps the store tied to whatever level the client currently has,
         // even if an event was missed.
         ACTIVE_PINGS.changeLevel(client.level);
         // Expiry uses the same wall clock as the expiresAtMillis values set in addPing callers.
         ACTIVE_PINGS.expire(System.currentTimeMillis());
         // The loop drains every queued press, so two presses in one tick flip the setting twice
         // and leave it unchanged.
         while (toggleBlockPings.consumeClick()) {
            blockPingsEnabled = !blockPingsEnabled;
            if (client.player != null) {
               client.player
                  .sendSystemMessage(
                     Component.translatable(blockPingsEnabled ? "message.mvce.block_pings_enabled" : "message.mvce.block_pings_disabled")
                  );
            }
         }
         // Ignored presses use continue rather than break, so the whole click queue is still
         // consumed and old clicks do not fire later.
         while (createPing.consumeClick()) {
            if (!ClientConfig.pingsEnabled() || client.player == null || client.level == null || client.gui.screen() != null) {
               continue;
            }
            PingTargeting.Target target = findPingTarget(client);
            // With block pings off, a press is discarded only when the crosshair is on a block and
            // targeting found no entity. Entity pings still go through.
            if (!blockPingsEnabled && !target.entityHit() && isSelectingBlock(client)) {
               continue;
            }
            requestPing(client, target.position(), target.itemId());
         }
      });
      // Ping markers draw after the misc overlays, and the cooldown bar draws after the crosshair
      // so it layers over it.
      HudElementRegistry.attachElementAfter(
         VanillaHudElements.MISC_OVERLAYS,
         Identifier.fromNamespaceAndPath("mvce", "pings"),
         (graphics, deltaTracker) -> renderPings(graphics)
      );
      HudElementRegistry.attachElementAfter(
         VanillaHudElements.CROSSHAIR,
         Identifier.fromNamespaceAndPath("mvce", "ping_cooldown"),
         (graphics, deltaTracker) -> renderCooldown(graphics)
      );
   }

   /**
    * Shared by both update payloads. Plain PingUpdatePayload passes an empty item id, which later
    * renders as a diamond instead of an item icon.
    */
   private static void receiveUpdate(Minecraft client, PingUpdatePayload update, String itemId) {
      if (!isValid(update.ping())) {
         return;
      }
      ClientLevel sourceLevel = client.level;
      ClientPacketListener sourceConnection = client.getConnection();
      client.execute(() -> {
         PingBroadcastPayload payload = update.ping();
         // Besides the level, connection and dimension checks, the store must accept the revision
         // for this sender. A rejected revision stops the update before any colour, cancel or add
         // step.
         if (client.level == null || client.level != sourceLevel || client.getConnection() != sourceConnection
            || !client.level.dimension().identifier().toString().equals(payload.dimension())
            || !ACTIVE_PINGS.acceptRevision(client.level, payload.senderId(), update.revision())) {
            return;
         }
         int color = currentLocatorBarColor(client, payload.senderId(), payload.colorRgb());
         // Only updates for the local player's own ping confirm the cooldown bar's colour for that
         // revision.
         if (client.player != null && client.player.getUUID().equals(payload.senderId())) {
            COOLDOWN.confirmColor(update.revision(), color);
         }
         // A cancelled update removes the sender's ping and plays the retract sound, and does not
         // add a new one.
         if (update.cancelled()) {
            retractPing(client, payload.senderId());
            return;
         }
         long now = System.currentTimeMillis();
         int duration = Math.min(payload.durationMillis(), MAX_SERVER_DURATION_MILLIS);
         addPing(
            client,
            new ActivePing(payload.senderId(), payload.senderName(), payload.dimension(), payload.position(), color,
               now + duration, duration, itemId)
         );
      });
   }

   /**
    * Derived from nanoTime, so system clock adjustments cannot stretch or shorten the cooldown
    * bar. Values from this clock must never be compared with currentTimeMillis.
    */
   private static long monotonicMillis() {
      return System.nanoTime() / 1_000_000L;
   }

   private static void renderCooldown(GuiGraphicsExtractor graphics) {
      Minecraft client = Minecraft.getInstance();
      if (!ClientConfig.pingIndicatorEnabled()) {
         return;
      }
      if (!ClientConfig.pingsEnabled() || client.player == null || client.level == null
         || client.gui.screen() != null || !client.options.getCameraType().isFirstPerson()) {
         return;
      }
      // A negative progress means there is no cooldown to show.
      float progress = COOLDOWN.progress(monotonicMillis());
      if (progress < 0F) {
         return;
      }
      // The bar sits above the crosshair, mirroring the attack indicator below it.
      int left = graphics.guiWidth() / 2 - 10;
      int crosshairTop = (graphics.guiHeight() - 15) / 2;
      int attackTop = graphics.guiHeight() / 2 - 7 + 16;
      // Mirrors the attack indicator's gap across the crosshair. With guiHeight 240: crosshairTop
      // = 112, attackTop = 129, so top = 224 + 15 - 129 - 4 = 106. The 4-pixel-tall bar then ends
      // two pixels above the crosshair, as the indicator starts two below it.
      int top = 2 * crosshairTop + 15 - attackTop - 4;
      // Four dark fills form a one-pixel frame around an inner area 18 wide and 2 tall.
      graphics.fill(left, top, left + 20, top + 1, 0x99000000);
      graphics.fill(left, top + 3, left + 20, top + 4, 0x99000000);
      graphics.fill(left, top + 1, left + 1, top + 3, 0x99000000);
      graphics.fill(left + 19, top + 1, left + 20, top + 3, 0x99000000);
      // Progress 0.5 gives ceil(9.0) = 9 filled pixels. The clamp keeps at least one pixel visible
      // for any non-negative progress.
      int width = Math.clamp((int) Math.ceil(18F * progress), 1, 18);
      if (width < 18) {
         // The unfilled remainder of the inner area is drawn grey.
         graphics.fill(left + 1 + width, top + 1, left + 19, top + 3, 0x80555555);
      }
      if (width > 0) {
         graphics.fill(left + 1, top + 1, left + 1 + width, top + 3,
            0xBF000000 | COOLDOWN.colorRgb(localLocatorBarColor(client)));
      }
   }

   /**
    * Public entry point for callers that have only a position. It sends no item id.
    */
   public static void requestPing(Minecraft client, Vec3 target) {
      requestPing(client, target, "");
   }

   private static void requestPing(Minecraft client, Vec3 target, String itemId) {
      // Non-finite coordinates are rejected before they can reach the lifecycle or a payload.
      if (!ClientConfig.pingsEnabled() || client.player == null || client.level == null || target == null
         || !Double.isFinite(target.x) || !Double.isFinite(target.y) || !Double.isFinite(target.z)) {
         return;
      }
      // In singleplayer the ping never touches the network: LOCAL_PINGS applies the 500 ms
      // cooldown and 5 s duration that a server would otherwise apply.
      if (client.hasSingleplayerServer()) {
         long now = System.currentTimeMillis();
         PingLifecycle.Change<ActivePing> change = LOCAL_PINGS.request(
            client.player.getUUID(),
            client.level.dimension().identifier().toString(),
            now,
            LOCAL_PING_COOLDOWN_MILLIS,
            LOCAL_PING_DURATION_MILLIS,
            true,
            () -> {
               // Returning null from the factory also sends the out-of-range message through
               // withinPingRange.
               if (!withinPingRange(client, target)) {
                  return null;
               }
               return new ActivePing(
                  client.player.getUUID(), client.player.getGameProfile().name(),
                  client.level.dimension().identifier().toString(), target, localLocatorBarColor(client),
                  now + LOCAL_PING_DURATION_MILLIS, LOCAL_PING_DURATION_MILLIS, itemId);
            }
         );
         // The cooldown is read using wall-clock time, matching the lifecycle's own timestamps,
         // but handed to the indicator with monotonic time, matching its clock.
         PingCooldown cooldown = LOCAL_PINGS.cooldown(client.player.getUUID(), System.currentTimeMillis());
         if (cooldown != null) {
            COOLDOWN.accept(cooldown, monotonicMillis());
         }
         // Every outcome except IGNORED carries a ping whose colour confirms the cooldown bar for
         // that revision.
         if (change.kind() != PingLifecycle.Kind.IGNORED) {
            COOLDOWN.confirmColor(change.revision(), change.ping().colorRgb());
         }
         if (change.kind() == PingLifecycle.Kind.CANCELLED) {
            retractPing(client, client.player.getUUID());
         } else if (change.kind() == PingLifecycle.Kind.CREATED) {
            addPing(client, change.ping());
         }
         return;
      }
      // Payload types are tried from richest to simplest. Only the first carries the item id, and
      // only the last is range-checked on the client before sending.
      if (ClientPlayNetworking.canSend(PingTargetRequestPayload.TYPE)) {
         ClientPlayNetworking.send(new PingTargetRequestPayload(new PingTargetRequest(target.x, target.y, target.z, itemId)));
      } else if (ClientPlayNetworking.canSend(PingActionRequestPayload.TYPE)) {
         ClientPlayNetworking.send(new PingActionRequestPayload(target));
      } else if (ClientPlayNetworking.canSend(PingRequestPayload.TYPE)) {
         if (withinPingRange(client, target)) {
            ClientPlayNetworking.send(new PingRequestPayload(target));
         }
      } else {
         // No ping channel is available on this server, so the player is told instead of the press
         // failing silently.
         client.player.sendSystemMessage(Component.translatable("message.mvce.ping_plugin_missing"));
      }
   }

   private static boolean withinPingRange(Minecraft client, Vec3 target) {
      // Compares squared distances, 500² = 250000, so no square root is needed.
      if (client.player.position().distanceToSqr(target) <= MAX_PING_DISTANCE * MAX_PING_DISTANCE) {
         return true;
      }
      // Failing the check also messages the player, so callers should not add their own message.
      client.player.sendSystemMessage(Component.translatable("message.mvce.ping_out_of_range"));
      return false;
   }

   private static void retractPing(Minecraft client, UUID sender) {
      // The retract sound plays only when a ping was actually removed and had not yet expired.
      ActivePing removed = ACTIVE_PINGS.remove(client.level, sender);
      if (removed != null && !removed.expired(System.currentTimeMillis())) {
         playDirectionalPingSound(client, removed, true);
      }
   }

   private static void extractPingBeamRenderStates(LevelExtractionContext context) {
      FabricRenderState levelRenderState = context.levelState();
      if (!ClientConfig.pingsEnabled() || !ClientConfig.beaconEffectEnabled()) {
         // An empty list is stored even when beams are off, so the submit stage finds no beams to
         // draw.
         levelRenderState.setData(PING_BEAM_RENDER_STATES, List.of());
         return;
      }
      String dimension = context.level().dimension().identifier().toString();
      Vec3 cameraPosition = context.camera().position();
      long now = System.currentTimeMillis();
      // Loops every 40 game ticks: game time 1234 gives 34 plus the partial tick, which keeps the
      // beam texture scrolling smoothly.
      float animationTime = Math.floorMod(context.level().getGameTime(), 40) + context.deltaTracker().getGameTimeDeltaPartialTick(false);
      List<PingBeamRenderState> renderStates = new ArrayList<>();
      for (ActivePing ping : ACTIVE_PINGS.snapshot(context.level(), dimension, ClientConfig.pingsEnabled(), now)) {
         // The snapshot is filtered again here for dimension and expiry, using the same now value.
         if (!ping.dimension().equals(dimension) || ping.expiresAtMillis() <= now) {
            continue;
         }
         Vec3 offset = ping.position().subtract(cameraPosition);
         double distance = offset.length();
         // Beams end at 500 blocks from the camera, and non-finite distances are skipped.
         if (!Double.isFinite(distance) || distance > MAX_PING_DISTANCE) {
            continue;
         }
         float fade = pingFade(ping, now);
         // Beam alpha follows the ping's fade, up to 96. A fade of 0.5 gives alpha 48.
         int beamColor = withAlpha(0xFF000000 | ping.colorRgb(), Math.round(BEAM_MAX_ALPHA * fade));
         // Beams widen with horizontal distance to stay visible: at 192 blocks the scale is 2, so
         // radii become 0.40 and 0.50. Below 96 blocks the scale stays 1.
         float radiusScale = (float) Math.max(1.0D, offset.horizontalDistance() / 96.0D);
         renderStates.add(new PingBeamRenderState(ping, ping.position(), beamColor, animationTime, radiusScale));
      }
      // An immutable copy is stored, so the list read in submitPingBeams cannot change afterwards.
      levelRenderState.setData(PING_BEAM_RENDER_STATES, List.copyOf(renderStates));
   }

   private static void submitPingBeams(LevelRenderContext context) {
      List<PingBeamRenderState> renderStates = context.levelState().getData(PING_BEAM_RENDER_STATES);
      if (renderStates == null || renderStates.isEmpty()) {
         return;
      }
      PoseStack poseStack = context.poseStack();
      Vec3 cameraPosition = context.levelState().cameraRenderState.pos;
      for (PingBeamRenderState beam : renderStates) {
         // A ping may have been removed or expired between extraction and submission, so it is
         // checked again here.
         if (!isActive(beam.ping())) {
            continue;
         }
         poseStack.pushPose();
         // Positions are made camera-relative. The half-block offset in x and z cancels the
         // block-centring the beacon renderer applies, so the beam's axis passes through the ping
         // point.
         poseStack.translate(
            beam.position().x - cameraPosition.x - 0.5D,
            beam.position().y - cameraPosition.y,
            beam.position().z - cameraPosition.z - 0.5D
         );
         // Draws from the ping's height up to 2048 blocks, with inner and outer radii scaled by
         // distance.
         BeaconRenderer.submitBeaconBeam(
            poseStack,
            context.submitNodeCollector(),
            BeaconRenderer.BEAM_LOCATION,
            1.0F,
            beam.animationTime(),
            0,
            2048,
            beam.color(),
            0.20F * beam.radiusScale(),
            0.25F * beam.radiusScale()
         );
         poseStack.popPose();
      }
   }

   private static void addPing(Minecraft client, ActivePing ping) {
      // The sound is played only when the store accepts the ping.
      if (client.level == null || !ACTIVE_PINGS.add(client.level, client.level.dimension().identifier().toString(),
         ClientConfig.pingsEnabled(), ping, System.currentTimeMillis())) {
         return;
      }
      playDirectionalPingSound(client, ping);
   }

   private static void playDirectionalPingSound(Minecraft client, ActivePing ping) {
      playDirectionalPingSound(client, ping, false);
   }

   private static void playDirectionalPingSound(Minecraft client, ActivePing ping, boolean retracted) {
      if (!ClientConfig.pingsEnabled() || !ClientConfig.soundEnabled() || client.player == null || client.level == null
         || !client.level.dimension().identifier().toString().equals(ping.dimension())) {
         return;
      }
      // Distance and direction are measured from the camera, not the player, so third-person views
      // hear pings relative to what they see.
      Vec3 listenerPosition = client.gameRenderer.mainCamera().position();
      Vec3 direction = ping.position().subtract(listenerPosition);
      double distance = direction.length();
      if (!Double.isFinite(distance) || distance > MAX_PING_DISTANCE) {
         return;
      }
      Vec3 soundPosition = distance > PING_SOUND_DISTANCE
         ? listenerPosition.add(direction.scale(PING_SOUND_DISTANCE / distance))
         : ping.position();
      float distanceFactor = (float) Math.clamp(distance / MAX_PING_DISTANCE, 0D, 1D);
      // Volume falls linearly with distance: at 250 blocks the factor is 0.5, giving 1.0 + (0.42 -
      // 1.0) × 0.5 = 0.71 before the random variation.
      float baseVolume = PING_SOUND_NEAR_VOLUME + (PING_SOUND_FAR_VOLUME - PING_SOUND_NEAR_VOLUME) * distanceFactor;
      ThreadLocalRandom random = ThreadLocalRandom.current();
      // A random ±8% variation is applied and the result clamped to 0.35 to 1.08. The configured
      // volume for the normal or retract sound then scales it.
      float volume = Math.clamp(baseVolume * random.nextFloat(1F - PING_SOUND_VOLUME_VARIATION,
         1F + PING_SOUND_VOLUME_VARIATION), PING_SOUND_MIN_VOLUME, 1F + PING_SOUND_VOLUME_VARIATION);
      PingSoundOptions options = ClientConfig.pingSoundOptions(retracted);
      client.level.playLocalSound(
         soundPosition.x,
         soundPosition.y,
         soundPosition.z,
         PingSounds.resolve(client, retracted),
         SoundSource.PLAYERS,
         volume * options.volume(),
         options.sampledPitch(random.nextFloat()),
         false
      );
   }

   /**
    * Builds the segment the ray covers and collects entity candidates along it. PingTargeting.pick
    * then makes the final choice from the eye, the segment end and those candidates.
    */
   private static PingTargeting.Target findPingTarget(Minecraft client) {
      Vec3 eye = client.player.getEyePosition(1.0F);
      // Fluids are excluded, so water surfaces do not stop the pick.
      HitResult targetHit = client.player.pick(MAX_PING_DISTANCE, 1.0F, false);
      // On a miss, the segment runs 499 blocks along the view; otherwise it stops at the block or
      // entity hit.
      Vec3 limit = targetHit.getType() == HitResult.Type.MISS
         ? eye.add(client.player.getViewVector(1.0F).scale(FREE_PING_DISTANCE))
         : targetHit.getLocation();
      List<PingTargeting.Candidate> candidates = new ArrayList<>();
      for (Entity entity : client.level.getEntities(
         client.player,
         new AABB(eye, limit).inflate(1.0D),
         candidate -> !candidate.isSpectator()
            && !candidate.isRemoved()
            && !candidate.isInvisibleTo(client.player)
            && (candidate.isPickable() || candidate instanceof ItemEntity)
      )) {
         AABB bounds = entity.getBoundingBox();
         String itemId = entity instanceof ItemEntity item && !item.getItem().isEmpty()
            ? BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).toString()
            : "";
         Vec3 marker = bounds.getCenter();
         if (!itemId.isEmpty()) {
            // Dropped items get a 0.15-block margin so small stacks are easier to hit. They must
            // still be crossed by the ray or contain the eye.
            bounds = bounds.inflate(0.15D);
            if (!bounds.contains(eye) && bounds.clip(eye, limit).isEmpty()) {
               continue;
            }
            // An item whose centre is hidden behind a block outline is not pingable.
            if (client.level.clip(new ClipContext(eye, marker, ClipContext.Block.OUTLINE,
               ClipContext.Fluid.NONE, client.player)).getType() != HitResult.Type.MISS) {
               continue;
            }
            // Item markers are raised 0.35 blocks above the item's centre.
            marker = marker.add(0D, 0.35D, 0D);
         }
         candidates.add(new PingTargeting.Candidate(bounds, marker, itemId));
      }
      return PingTargeting.pick(eye, limit, candidates);
   }

   private static boolean isSelectingBlock(Minecraft client) {
      return client.hitResult != null && client.hitResult.getType() == HitResult.Type.BLOCK;
   }

   /**
    * A non-positive duration counts as invalid, as do a missing name or dimension and non-finite
    * coordinates.
    */
   private static boolean isValid(PingBroadcastPayload payload) {
      return payload.senderName() != null && !payload.senderName().isBlank()
         && payload.dimension() != null && !payload.dimension().isBlank()
         && Double.isFinite(payload.x())
         && Double.isFinite(payload.y())
         && Double.isFinite(payload.z())
         && payload.durationMillis() > 0;
   }

   private static void renderPings(GuiGraphicsExtractor graphics) {
      Minecraft client = Minecraft.getInstance();
      if (!ClientConfig.pingsEnabled() || client.player == null || client.level == null) {
         return;
      }
      var font = client.font;
      String dimension = client.level.dimension().identifier().toString();
      Camera camera = client.gameRenderer.mainCamera();
      long now = System.currentTimeMillis();
      // Markers read the same store snapshot as the beams, filtered again for dimension and
      // expiry.
      for (ActivePing ping : ACTIVE_PINGS.snapshot(client.level, dimension, ClientConfig.pingsEnabled(), now)) {
         if (!ping.dimension().equals(dimension) || ping.expiresAtMillis() <= now) {
            continue;
         }
         ItemStack icon = pingItemIcon(ping.itemId());
         ScreenPosition screenPosition = projectToScreen(client, camera, ping.position(),
            graphics.guiWidth(), graphics.guiHeight(), icon.isEmpty() ? EDGE_MARGIN : EDGE_MARGIN + 10);
         if (screenPosition == null) {
            continue;
         }
         double distance = camera.position().distanceTo(ping.position());
         // HUD markers are hidden beyond 750 blocks from the camera.
         if (distance > 750D) {
            continue;
         }
         Component label = Component.translatable("hud.mvce.ping", Math.round(distance));
         // Marker, label and background alpha all follow the ping's fade.
         int alpha = Math.round(255 * pingFade(ping, now));
         int baseColor = 0xFF000000 | ping.colorRgb();
         int markerColor = withAlpha(baseColor, alpha);
         if (icon.isEmpty()) {
            drawDiamond(graphics, screenPosition.x(), screenPosition.y(), markerColor, alpha);
         } else {
            drawItemMarker(graphics, icon, screenPosition.x(), screenPosition.y(),
               markerColor, alpha);
         }
         int textWidth = font.width(label);
         // The label is clamped horizontally so its background stays 3 pixels inside both screen
         // edges, even when the marker is pinned to an edge.
         int labelCenterX = Math.clamp(screenPosition.x(),
            textWidth / 2 + 3, graphics.guiWidth() - textWidth / 2 - 3);
         int textX = labelCenterX - textWidth / 2;
         int textY = screenPosition.y() + (icon.isEmpty() ? 10 : 14);
         graphics.fill(textX - 3, textY - 2,
            textX + textWidth + 3, textY + font.lineHeight + 2, Math.min(alpha, 150) << 24);
         graphics.centeredText(font, label, labelCenterX, textY, withAlpha(0xFFFFFF, alpha));
      }
   }

   private static ItemStack pingItemIcon(String itemId) {
      if (itemId == null || itemId.isEmpty()) {
         return ItemStack.EMPTY;
      }
      // A malformed id or an id not in the item registry yields an empty stack, so the caller
      // falls back to the diamond.
      Identifier id = Identifier.tryParse(itemId);
      return id == null ? ItemStack.EMPTY
         : BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new).orElse(ItemStack.EMPTY);
   }

   private static void drawItemMarker(GuiGraphicsExtractor graphics, ItemStack icon,
      int x, int y, int color, int alpha) {
      // The box is 22 pixels square: a translucent black fill of at most 170 alpha with a
      // one-pixel border in the ping colour. The 16-pixel item is centred in it.
      graphics.fill(x - 11, y - 11, x + 11, y + 11, Math.min(alpha, 170) << 24);
      graphics.fill(x - 11, y - 11, x + 11, y - 10, color);
      graphics.fill(x - 11, y + 10, x + 11, y + 11, color);
      graphics.fill(x - 11, y - 10, x - 10, y + 10, color);
      graphics.fill(x + 10, y - 10, x + 11, y + 10, color);
      graphics.item(icon, x - 8, y - 8);
   }

   private static ScreenPosition projectToScreen(Minecraft client, Camera camera, Vec3 position,
      int width, int height, int margin) {
      // The projection result is in normalised device coordinates, from -1 to 1 on each axis,
      // while the point is in front of the camera.
      Vec3 projected = client.gameRenderer.projectPointToScreen(position);
      if (!Double.isFinite(projected.x) || !Double.isFinite(projected.y)) {
         return null;
      }
      Vec3 offset = position.subtract(camera.position());
      Vector3fc forward = camera.forwardVector();
      // A non-positive dot product with the forward vector means the point is beside or behind the
      // camera, where the projection cannot be used.
      boolean behindCamera = offset.x * forward.x() + offset.y * forward.y() + offset.z * forward.z() <= 0D;
      int centerX = width / 2;
      int centerY = height / 2;
      // The half-extents of the area markers may occupy. With a 400×240 GUI and margin 18, that is
      // 182 by 102, never less than 1.
      double maxX = Math.max(1D, centerX - margin);
      double maxY = Math.max(1D, centerY - margin);
      if (behindCamera) {
         // Targets behind the camera are pinned to the screen edge in their direction.
         Vector3fc left = camera.leftVector();
         Vector3fc up = camera.upVector();
         // The negated dot with the left vector gives rightward screen offset, and the negated dot
         // with the up vector gives downward offset, matching GUI coordinates.
         double deltaX = -(offset.x * left.x() + offset.y * left.y() + offset.z * left.z());
         double deltaY = -(offset.x * up.x() + offset.y * up.y() + offset.z * up.z());
         // A point almost straight behind has no usable direction, so it is pushed to the bottom
         // edge.
         if (Math.abs(deltaX) < 0.000001D && Math.abs(deltaY) < 0.000001D) {
            deltaY = 1D;
         }
         // Scales the offset until the first axis reaches the edge. With deltaX 3 and deltaY -1:
         // min(182/3, 102/1) = 60.67, giving (382, 59) on a 400×240 GUI.
         double edgeScale = Math.min(deltaX == 0D ? Double.POSITIVE_INFINITY : maxX / Math.abs(deltaX),
            deltaY == 0D ? Double.POSITIVE_INFINITY : maxY / Math.abs(deltaY));
         return new ScreenPosition((int) Math.round(centerX + deltaX * edgeScale),
            (int) Math.round(centerY + deltaY * edgeScale));
      }
      // Converts NDC to GUI pixels. The y axis is flipped because NDC y points up and GUI y points
      // down.
      double screenX = (projected.x + 1.0D) * 0.5D * width;
      double screenY = (1.0D - projected.y) * 0.5D * height;
      double deltaX = screenX - centerX;
      double deltaY = screenY - centerY;
      // On-screen points keep a scale of 1. A point at x 600 on a 400-wide GUI gets 400/182 ≈ 2.2
      // and is pulled in to x 382, keeping its direction from the centre.
      double scale = Math.max(1D, Math.max(Math.abs(deltaX) / maxX, Math.abs(deltaY) / maxY));
      return new ScreenPosition((int) Math.round(centerX + deltaX / scale),
         (int) Math.round(centerY + deltaY / scale));
   }

   private static void drawDiamond(GuiGraphicsExtractor graphics, int centerX, int centerY, int color, int alpha) {
      // A black outline diamond of radius 6, alpha capped at 190, is drawn under a coloured
      // diamond of radius 4. Each row spans 2 × halfWidth + 1 pixels.
      int outline = Math.min(alpha, 190) << 24;
      for (int y = -6; y <= 6; y++) {
         int halfWidth = 6 - Math.abs(y);
         graphics.fill(centerX - halfWidth, centerY + y, centerX + halfWidth + 1, centerY + y + 1, outline);
      }
      for (int y = -4; y <= 4; y++) {
         int halfWidth = 4 - Math.abs(y);
         graphics.fill(centerX - halfWidth, centerY + y, centerX + halfWidth + 1, centerY + y + 1, color);
      }
   }

   /**
    * Replaces the top byte of the colour. The alpha must lie in 0..255, or it spills past the
    * colour bits.
    */
   private static int withAlpha(int color, int alpha) {
      return (alpha << 24) | (color & 0xFFFFFF);
   }

   private static float pingFade(ActivePing ping, long now) {
      return ping.fade(now);
   }

   private static int localLocatorBarColor(Minecraft client) {
      // Uses the local player's own waypoint colour if one is set, otherwise the same UUID-derived
      // colour other clients compute. The result is masked to RGB.
      return client.player.waypointIcon().color.orElseGet(() -> defaultLocatorBarColor(client.player.getUUID())) & 0xFFFFFF;
   }

   private static int currentLocatorBarColor(Minecraft client, UUID senderId, int fallbackColor) {
      if (client.player == null) {
         return fallbackColor & 0xFFFFFF;
      }
      // A one-element array lets the lambda overwrite the result. It starts as the payload's
      // colour, masked to RGB.
      int[] resolvedColor = {fallbackColor & 0xFFFFFF};
      // Only waypoints identified by a UUID equal to the sender are considered. If several match,
      // the last one visited wins.
      client.player.connection.getWaypointManager().forEachWaypoint(client.player, waypoint -> waypoint.id()
         .left()
         .filter(senderId::equals)
         .ifPresent(ignored -> resolvedColor[0] = waypoint.icon().color.orElseGet(
            () -> defaultLocatorBarColor(senderId)) & 0xFFFFFF));
      return resolvedColor[0];
   }

   private static int defaultLocatorBarColor(UUID playerId) {
      // The UUID's hashCode becomes the RGB, with alpha forced opaque and brightness set to 0.9,
      // so each player keeps a stable colour across sessions.
      return ARGB.setBrightness(0xFF000000 | playerId.hashCode(), 0.9F);
   }

   public static void clearActivePings() {
      ACTIVE_PINGS.clear();
   }

   public static List<ActivePing> mapPings(String mapDimension) {
      Minecraft client = Minecraft.getInstance();
      // Returns pings for the requested dimension rather than the current one.
      return ACTIVE_PINGS.snapshot(client.level, mapDimension, ClientConfig.pingsEnabled(), System.currentTimeMillis());
   }

   public static boolean isActive(ActivePing ping) {
      Minecraft client = Minecraft.getInstance();
      // Checked against the current level and wall-clock time, so it turns false once a ping is
      // removed, expires or pings are disabled.
      return ACTIVE_PINGS.contains(client.level, ping, ClientConfig.pingsEnabled(), System.currentTimeMillis());
   }

   /**
    * Holds the values computed once per frame during extraction for use in submitPingBeams. It
    * keeps the ping itself so that it can be rechecked with isActive.
    */
   private record PingBeamRenderState(ActivePing ping, Vec3 position, int color, float animationTime,
                                      float radiusScale) {
   }

   /**
    * GUI pixel coordinates for a marker centre, already kept within the screen margins.
    */
   private record ScreenPosition(int x, int y) {
   }
}
