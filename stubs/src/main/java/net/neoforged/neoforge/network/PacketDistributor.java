// Stand-in for NeoForge's PacketDistributor (NeoForge can't be had here): a payload goes through its registered
// codec into a buffer and out again, and its handler runs with the receiving side's context.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer player = Minecraft.getInstance().player;
        deliver(PayloadRegistrar.TO_SERVER.get(payload.type()), payload, context(player.server::execute, player));
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // The reply reaches the client only when that player is the one the client plays.
        if (Minecraft.getInstance().player == player) deliver(PayloadRegistrar.TO_CLIENT.get(payload.type()), payload, context(Minecraft.getInstance()::execute, player));
    }

    private static IPayloadContext context(java.util.function.Consumer<Runnable> queue, Player player) {
        return new IPayloadContext() {
            @Override public void enqueueWork(Runnable work) { queue.accept(work); }
            @Override public Player player() { return player; }
        };
    }

    @SuppressWarnings("unchecked")
    private static <T> void deliver(PayloadRegistrar.Registration<T> registration, CustomPacketPayload payload, IPayloadContext context) {
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        registration.codec().encode(buf, (T) payload);
        registration.handler().handle(registration.codec().decode(buf), context);
    }
}
