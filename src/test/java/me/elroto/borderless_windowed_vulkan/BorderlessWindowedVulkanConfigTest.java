package me.elroto.borderless_windowed_vulkan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.terraformersmc.modmenu.api.ModMenuApi;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.Test;

// Runs in the build folder's game/ (see the pom), so the settings file lies under target/.
class BorderlessWindowedVulkanConfigTest {
    /**
     * This is the same file that Handler.path() resolves, so the test reads and writes the real
     * settings file.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("borderless_windowed_vulkan.json");

    @Test
    void settingsScreenTurnsEnabledOffAndTheNextStartReadsItBack() throws Exception {
        // With the file removed, load() gives the defaults, so enabled starts true.
        Files.deleteIfExists(FILE);
        BorderlessWindowedVulkanConfig.HANDLER.load();
        assertTrue(BorderlessWindowedVulkanConfig.get().enabled);

        // Opened as Mod Menu's button opens it.
        Minecraft client = new Minecraft();
        ModMenuApi entry = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).get(0);
        Screen screen = entry.getModConfigScreenFactory().create(null);
        client.setScreen(screen);
        // Index 0 is the Enabled toggle, the first widget init() adds.
        screen.children().get(0).onPress();
        assertEquals("Enabled: OFF", screen.children().get(0).getMessage().getString());
        screen.onClose();
        // onClose saved and went back to the parent, which is null here.
        assertNull(client.screen);

        // With the live value set to true, assertFalse can pass only if load() read OFF from the
        // saved file.
        BorderlessWindowedVulkanConfig.get().enabled = true;
        BorderlessWindowedVulkanConfig.HANDLER.load();
        assertFalse(BorderlessWindowedVulkanConfig.get().enabled);
    }

    @Test
    void emptyOrUnreadableFileGivesTheDefaults() throws Exception {
        Files.createDirectories(FILE.getParent());
        // An empty string gives a null result from Gson, and broken JSON throws. Both must end in
        // the defaults.
        for (String content : new String[] {"", "{ not json"}) {
            Files.writeString(FILE, content);
            // Set to false first, so true afterwards can only come from the defaults.
            BorderlessWindowedVulkanConfig.get().enabled = false;
            BorderlessWindowedVulkanConfig.HANDLER.load();
            assertTrue(BorderlessWindowedVulkanConfig.get().enabled, content);
        }
    }
}
