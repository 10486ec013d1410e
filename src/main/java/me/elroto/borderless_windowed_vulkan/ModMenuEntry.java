/*
 * Gives Mod Menu a factory that builds this mod's config screen.
 */
package me.elroto.borderless_windowed_vulkan;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.minecraft.client.gui.screens.Screen;

public class ModMenuEntry implements ModMenuApi {
    @Override
    public ConfigScreenFactory<Screen> getModConfigScreenFactory() {
        // The method reference receives the parent screen that Mod Menu passes.
        return BorderlessWindowedVulkanConfig::createScreen;
    }
}
