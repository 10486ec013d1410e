// Stand-in for Minecraft's client, with the parts that Fabric Loader, Fabric API and Mod Menu hook into it:
// a real GLFW window, the client entrypoints, the start and tick events, F11 and the mod settings key.
// Screens are listed on the console instead of drawn.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

public class Minecraft {
    /** Opens the mod settings screen, as Mod Menu's button does. */
    public static final int SETTINGS_KEY = GLFW.GLFW_KEY_M;

    private static Minecraft instance;

    public final Options options = new Options();
    public Screen screen;
    private final Window window;

    public Minecraft() {
        instance = this;
        window = new Window(854, 480, "Minecraft");
        GLFW.glfwSetKeyCallback(window.handle(), (handle, key, scancode, action, mods) -> {
            if (action == GLFW.GLFW_PRESS) {
                keyPressed(key);
            }
        });
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
            showScreen();
        }
    }

    // Fabric Loader runs the client entrypoints while the game starts, then Fabric API fires
    // CLIENT_STARTED once.
    public void start() {
        for (ClientModInitializer initializer : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            initializer.onInitializeClient();
        }

        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(this);
    }

    public void tick() {
        GLFW.glfwPollEvents();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    // Runs 20 ticks a second until the window is closed.
    public static void main(String[] args) throws InterruptedException {
        Minecraft client = new Minecraft();
        client.start();
        System.out.println("F11: fullscreen on and off; M: the mod's settings");
        while (!GLFW.glfwWindowShouldClose(client.window.handle())) {
            client.tick();
            Thread.sleep(50);
        }

        GLFW.glfwDestroyWindow(client.window.handle());
        GLFW.glfwTerminate();
    }

    private void keyPressed(int key) {
        if (screen != null) {
            List<Button> buttons = screen.children();
            int index = key - GLFW.GLFW_KEY_1;
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                screen.onClose();
            } else if (index >= 0 && index < buttons.size()) {
                Screen pressedOn = screen;
                buttons.get(index).onPress();
                if (screen == pressedOn) {
                    showScreen();
                }
            }

            return;
        }

        if (key == GLFW.GLFW_KEY_F11) {
            options.fullscreen().set(!options.fullscreen().get());
            System.out.println("Fullscreen: " + (options.fullscreen().get() ? "on" : "off"));
        } else if (key == SETTINGS_KEY) {
            for (ModMenuApi api : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
                setScreen(api.getModConfigScreenFactory().create(screen));
            }
        }
    }

    private void showScreen() {
        System.out.println("== " + screen.getTitle().getString() + " ==");
        for (int i = 0; i < screen.children().size(); i++) {
            System.out.println("  " + (i + 1) + ": " + screen.children().get(i).getMessage().getString());
        }

        System.out.println("  (a digit presses a button, Escape closes)");
    }
}
