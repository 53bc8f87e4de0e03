// Stand-in for the Minecraft client: the one game instance with its font, GUI, sound manager and game
// directory, in a real SDL window whose size over its GUI scale is the size screens get. Nothing is
// rendered; the example host or a test creates it and drives it.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Optional;
import java.util.Queue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.Services;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final Options options = new Options(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    private final Window window;
    public final GameRenderer gameRenderer = new GameRenderer(this);
    /** What the player looks at within reach, picked each tick; null outside a world. */
    public HitResult hitResult;
    /** The player and level while in a world, and the server connection while joined; null otherwise. */
    public LocalPlayer player;
    public ClientLevel level;
    private ClientPacketListener connection;
    private boolean singleplayer;
    private final SoundManager soundManager = new SoundManager();
    /** No account service is reachable here: the profile resolver finds no name. */
    private final Services services = new Services(name -> Optional.empty());
    private final SkinManager skinManager = new SkinManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread gameThread = Thread.currentThread();

    /**
     * The game with a GUI of the given size: a window twice as large at GUI scale 2. Its built-in items and
     * sounds are registered as it starts.
     */
    public Minecraft(File gameDirectory, int guiWidth, int guiHeight) {
        this.gameDirectory = gameDirectory;
        this.window = new Window(guiWidth * 2, guiHeight * 2, 2);
        BuiltInRegistries.bootStrap();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public boolean isWindowActive() {
        return true;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public boolean hasSingleplayerServer() {
        return singleplayer;
    }

    /** Enters a world (the host's or a test's part); singleplayer runs its own integrated server. */
    public void joinWorld(LocalPlayer player, ClientLevel level, ClientPacketListener connection, boolean singleplayer) {
        ClientLevel previousLevel = this.level;
        ClientPacketListener previousConnection = this.connection;
        if (previousConnection != null && previousConnection != connection) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(previousConnection, this);
        }
        this.player = player;
        this.level = level;
        this.connection = connection;
        this.singleplayer = singleplayer;
        if (level != previousLevel) ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.invoker().afterLevelChange(this, level);
        if (connection != null && connection != previousConnection) {
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ClientPlayNetworking::send, this);
        }
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public Services services() {
        return services;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    /** Closes the open screen (Fabric's remove event, then removed) and shows the given one (or none), sized to the GUI. */
    public void setScreenAndShow(Screen screen) {
        Screen previous = gui.screen();
        if (previous != null) {
            ScreenEvents.remove(previous).invoker().onRemove(previous);
            previous.removed();
        }
        gui.setScreen(screen);
        if (screen != null) screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Queues the task for the next runTasks (the next tick), even from the game thread. */
    public void schedule(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Runs the task now on the game thread; from another thread it waits for runTasks. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) {
            task.run();
        } else {
            schedule(task);
        }
    }

    /** One game tick: queued tasks, the look-at pick, the open screen's tick, then the end-of-tick event. */
    public void tick() {
        runTasks();
        gameRenderer.pick(1.0F);
        if (gui.screen() != null) gui.screen().tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public void runTasks() {
        Runnable task;
        while (true) {
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }
}
