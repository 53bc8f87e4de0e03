// Stand-in for a game server running the MVCE ping plugin, at the other end of the mvce:* channels, with
// one player connected. It listens on the request channels it is given and answers as the mod's payloads
// describe: a target or action request creates the player's ping, or retracts it while the cooldown runs,
// and is answered with a target update or an update (revision, cancelled, ping) followed by the cooldown;
// a plain request (the oldest protocol) is answered with a broadcast. The rules are the mod's own
// protocol classes (PingLifecycle, PingTargetRequest, the envelopes, PingCooldown).
package net.minecraft.server.standin;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import com.calmevia.mvce.ping.PingCooldown;
import com.calmevia.mvce.ping.PingLifecycle;
import com.calmevia.mvce.ping.PingTargetRequest;
import com.calmevia.mvce.ping.PingTargetUpdateEnvelope;
import com.calmevia.mvce.ping.PingUpdateEnvelope;
import com.calmevia.vanilla_client_enhancements.features.ping.PingActionRequestPayload;
import com.calmevia.vanilla_client_enhancements.features.ping.PingBroadcastPayload;
import com.calmevia.vanilla_client_enhancements.features.ping.PingCooldownPayload;
import com.calmevia.vanilla_client_enhancements.features.ping.PingRequestPayload;
import com.calmevia.vanilla_client_enhancements.features.ping.PingTargetRequestPayload;
import com.calmevia.vanilla_client_enhancements.features.ping.PingTargetUpdatePayload;
import com.calmevia.vanilla_client_enhancements.features.ping.PingUpdatePayload;
import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public class PingServer implements ClientPlayNetworking.Server {
    private final GameProfile player;
    private final String dimension;
    private final int colorRgb;
    private final long cooldownMillis;
    private final int durationMillis;
    private final Set<Identifier> channels;
    private final PingLifecycle<PingBroadcastPayload> pings = new PingLifecycle<>();

    public PingServer(GameProfile player, String dimension, int colorRgb, long cooldownMillis, int durationMillis,
                      CustomPacketPayload.Type<?>... listensOn) {
        this.player = player;
        this.dimension = dimension;
        this.colorRgb = colorRgb;
        this.cooldownMillis = cooldownMillis;
        this.durationMillis = durationMillis;
        this.channels = Arrays.stream(listensOn).map(CustomPacketPayload.Type::id).collect(Collectors.toUnmodifiableSet());
    }

    @Override
    public boolean listensOn(Identifier channel) {
        return channels.contains(channel);
    }

    @Override
    public void receive(Identifier channel, byte[] data) {
        long now = System.currentTimeMillis();
        if (channel.equals(PingTargetRequestPayload.TYPE.id())) {
            PingTargetRequest request = PingTargetRequest.decode(data);
            PingLifecycle.Change<PingBroadcastPayload> change = request(now, true, request.x(), request.y(), request.z());
            if (change.kind() != PingLifecycle.Kind.IGNORED) {
                send(PingTargetUpdatePayload.TYPE, PingTargetUpdateEnvelope.encode(change.revision(),
                        change.kind() == PingLifecycle.Kind.CANCELLED, request.itemId(), encode(change.ping())));
            }
            sendCooldown(now);
        } else if (channel.equals(PingActionRequestPayload.TYPE.id())) {
            PingRequestPayload request = PingActionRequestPayload.CODEC.decode(RegistryFriendlyByteBuf.of(data)).request();
            PingLifecycle.Change<PingBroadcastPayload> change = request(now, true, request.x(), request.y(), request.z());
            if (change.kind() != PingLifecycle.Kind.IGNORED) {
                send(PingUpdatePayload.TYPE, PingUpdateEnvelope.encode(change.revision(),
                        change.kind() == PingLifecycle.Kind.CANCELLED, encode(change.ping())));
            }
            sendCooldown(now);
        } else if (channel.equals(PingRequestPayload.TYPE.id())) {
            PingRequestPayload request = PingRequestPayload.CODEC.decode(RegistryFriendlyByteBuf.of(data));
            PingLifecycle.Change<PingBroadcastPayload> change = request(now, false, request.x(), request.y(), request.z());
            if (change.kind() == PingLifecycle.Kind.CREATED) send(PingBroadcastPayload.TYPE, encode(change.ping()));
        }
    }

    private PingLifecycle.Change<PingBroadcastPayload> request(long now, boolean canCancel, double x, double y, double z) {
        return pings.request(player.id(), dimension, now, cooldownMillis, durationMillis, canCancel,
                () -> new PingBroadcastPayload(player.id(), player.name(), dimension, x, y, z, colorRgb, durationMillis));
    }

    private void sendCooldown(long now) {
        PingCooldown cooldown = pings.cooldown(player.id(), now);
        if (cooldown != null) send(PingCooldownPayload.TYPE, cooldown.encode());
    }

    private static byte[] encode(PingBroadcastPayload ping) {
        RegistryFriendlyByteBuf buffer = RegistryFriendlyByteBuf.empty();
        PingBroadcastPayload.CODEC.encode(buffer, ping);
        return buffer.toBytes();
    }

    private static void send(CustomPacketPayload.Type<?> type, byte[] data) {
        ClientPlayNetworking.deliver(type.id(), data);
    }
}
