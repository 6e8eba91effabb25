/*
 * Declares the two custom payloads of the demand feature and registers their handlers under
 * protocol version 1. Each payload is a single CompoundTag written and read as NBT. Requests
 * travel from client to server and reach DemandCommands, and responses travel from server to
 * client and reach DemandClient. Both handlers wrap their work in enqueueWork, so it runs on the
 * game thread instead of the network thread.
 */
package com.cyvavio.createondemand.neoforge.demand;

import com.cyvavio.createondemand.neoforge.CreateOnDemand;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class DemandNetwork {
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(Request.TYPE, Request.CODEC, (Request p, IPayloadContext c) -> c.enqueueWork(() -> {
            // A null tag from the read is ignored, and so is any sender that is not a server
            // player.
            if (p.data() != null && c.player() instanceof ServerPlayer player) DemandCommands.handle(player, p.data());
        }));
        registrar.playToClient(Response.TYPE, Response.CODEC, (Response p, IPayloadContext c) -> c.enqueueWork(() -> DemandClient.receive(p.data())));
    }

    /**
     * Called on the client; any answer arrives later as a Response payload.
     */
    public static void send(CompoundTag tag) { PacketDistributor.sendToServer(new Request(tag)); }
    public static void reply(ServerPlayer player, CompoundTag tag) { PacketDistributor.sendToPlayer(player, new Response(tag)); }

    public record Request(CompoundTag data) implements CustomPacketPayload {
        /**
         * Payload ids are namespaced with the mod id, and both sides must register the same ids.
         */
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(CreateOnDemand.MOD_ID, "demand_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of((buf, r) -> buf.writeNbt(r.data), buf -> new Request(buf.readNbt()));
        @Override public Type<Request> type() { return TYPE; }
    }

    public record Response(CompoundTag data) implements CustomPacketPayload {
        public static final Type<Response> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(CreateOnDemand.MOD_ID, "demand_response"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Response> CODEC = StreamCodec.of((buf, r) -> buf.writeNbt(r.data), buf -> new Response(buf.readNbt()));
        @Override public Type<Response> type() { return TYPE; }
    }
}
