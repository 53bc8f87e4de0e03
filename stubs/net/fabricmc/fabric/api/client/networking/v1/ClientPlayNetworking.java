// Stand-in for Fabric API's ClientPlayNetworking. A payload sent is encoded with its registered codec
// and its bytes handed to the connected server stand-in; what the server sends back is decoded with
// the clientbound codec and given, on the game thread, to the receiver registered for its channel.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    /** The server end of the connection: the channels it listens on and what it does with a packet. */
    public interface Server {
        boolean listensOn(Identifier channel);

        void receive(Identifier channel, byte[] data);
    }

    public interface Context {
        Minecraft client();
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    private static Server server;

    private ClientPlayNetworking() {}

    /** Joins (or, with null, leaves) a server; called by the example host or a test. */
    public static void connect(Server connected) {
        server = connected;
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return server != null && server.listensOn(type.id());
    }

    @SuppressWarnings("unchecked")
    public static void send(CustomPacketPayload payload) {
        Identifier channel = payload.type().id();
        if (!canSend(payload.type())) {
            throw new IllegalStateException("Cannot send on " + channel + ": no server listens");
        }
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                PayloadTypeRegistry.serverboundPlay().codec(channel);
        if (codec == null) throw new IllegalArgumentException("Unregistered serverbound payload " + channel);
        RegistryFriendlyByteBuf buffer = RegistryFriendlyByteBuf.empty();
        codec.encode(buffer, payload);
        server.receive(channel, buffer.toBytes());
    }

    /** A packet from the server: decoded, then handed to its receiver on the game thread's next tick. */
    @SuppressWarnings("unchecked")
    public static void deliver(Identifier channel, byte[] data) {
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                PayloadTypeRegistry.clientboundPlay().codec(channel);
        PlayPayloadHandler<CustomPacketPayload> handler =
                (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        if (codec == null || handler == null) return;
        CustomPacketPayload payload = codec.decode(RegistryFriendlyByteBuf.of(data));
        Minecraft client = Minecraft.getInstance();
        client.schedule(() -> handler.receive(payload, () -> client));
    }
}
