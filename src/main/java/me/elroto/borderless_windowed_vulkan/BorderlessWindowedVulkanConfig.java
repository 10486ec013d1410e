package me.elroto.borderless_windowed_vulkan;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Holds the mod's single setting. load() replaces the instance instead of changing it, so callers
 * should call get() each time rather than keep the object.
 */
public class BorderlessWindowedVulkanConfig {
    public static final Handler HANDLER = new Handler();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Starts as the defaults, so get() never returns null, even before load() has run.
     */
    private static BorderlessWindowedVulkanConfig instance = new BorderlessWindowedVulkanConfig();

    /**
     * Also the value used when the file lacks this field, since Gson builds the object through the
     * no-argument constructor.
     */
    public boolean enabled = true;

    public static BorderlessWindowedVulkanConfig get() {
        return instance;
    }

    public static Screen createScreen(Screen parent) {
        return new ConfigScreen(parent);
    }

    public static final class Handler {
        private Handler() {
        }

        private static Path path() {
            return FabricLoader.getInstance().getConfigDir().resolve("borderless_windowed_vulkan.json");
        }

        // A missing, empty or unreadable file gives the defaults, so a broken file never stops the
        // game from starting.
        public void load() {
            BorderlessWindowedVulkanConfig loaded = null;
            try {
                loaded = GSON.fromJson(Files.readString(path()), BorderlessWindowedVulkanConfig.class);
            } catch (IOException | RuntimeException e) {
                System.err.println("[borderless_windowed_vulkan] Using the default settings: " + e);
            }

            // Gson returns null for an empty file instead of throwing, hence the null check.
            instance = loaded != null ? loaded : new BorderlessWindowedVulkanConfig();
        }

        public void save() {
            try {
                Files.createDirectories(path().getParent());
                // A failed write is only logged. The changed value still holds in memory for the
                // rest of the session.
                Files.writeString(path(), GSON.toJson(instance));
            } catch (IOException e) {
                System.err.println("[borderless_windowed_vulkan] Could not save the settings: " + e);
            }
        }
    }

    private static final class ConfigScreen extends Screen {
        private final Screen parent;

        private ConfigScreen(Screen parent) {
            super(Component.literal("Borderless fullscreen"));
            this.parent = parent;
        }

        @Override
        protected void init() {
            addRenderableWidget(Button.builder(enabledLabel(), button -> {
                // Changes the live setting at once. It reaches the file only when the screen
                // closes.
                instance.enabled = !instance.enabled;
                button.setMessage(enabledLabel());
            }).bounds(width / 2 - 100, height / 2 - 24, 200, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                    .bounds(width / 2 - 100, height / 2 + 4, 200, 20).build());
        }

        // Escape and Done both end here, so every way out of the screen saves.
        @Override
        public void onClose() {
            HANDLER.save();
            minecraft.setScreen(parent);
        }

        private static Component enabledLabel() {
            return Component.literal("Enabled: " + (instance.enabled ? "ON" : "OFF"));
        }
    }
}
