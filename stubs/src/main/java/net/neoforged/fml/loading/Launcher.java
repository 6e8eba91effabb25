// Stand-in for the NeoForge loader and the game's server (NeoForge and Minecraft can't be had here): constructs
// a @Mod class with its mod event bus, registers its payloads, runs a server over a world folder for some ticks
// and stops it. Run it with MixinAgent as the java agent. Arguments: mod class, world folder, ticks.
package net.neoforged.fml.loading;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class Launcher {
    public static void main(String[] args) throws ReflectiveOperationException {
        Class<?> modClass = Class.forName(args[0]);
        IEventBus modBus = BusBuilder.builder().build();
        modClass.getConstructor(IEventBus.class).newInstance(modBus);
        modBus.post(new RegisterPayloadHandlersEvent());
        System.out.println("Loaded mod " + modClass.getAnnotation(Mod.class).value() + "; payloads to the server " + PayloadRegistrar.TO_SERVER.keySet() + ", to clients " + PayloadRegistrar.TO_CLIENT.keySet());
        MinecraftServer server = new MinecraftServer(Path.of(args[1]));
        for (int tick = Integer.parseInt(args[2]); tick > 0; tick--) server.tickServer();
        System.out.println("Ran " + server.getTickCount() + " server ticks over " + server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).toAbsolutePath());
        server.stopServer();
        System.out.println("Server stopped");
    }
}
