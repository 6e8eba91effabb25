// Stand-in for Minecraft's client (Minecraft can't be had here): the open screen, the client's level and font,
// the server player it plays as, and a client tick that runs queued work and ticks the screen.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private final Queue<Runnable> work = new ConcurrentLinkedQueue<>();
    public final Font font = new Font();
    public Screen screen;
    public Level level;
    public ServerPlayer player;

    public static Minecraft getInstance() { return INSTANCE; }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, 480, 270);
    }

    public void execute(Runnable task) { work.add(task); }

    public void tick() {
        for (Runnable task; (task = work.poll()) != null; ) task.run();
        if (screen != null) screen.tick();
    }
}
