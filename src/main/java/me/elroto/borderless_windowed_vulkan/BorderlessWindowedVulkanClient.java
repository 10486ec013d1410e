/*
 * Loads the saved config at client startup, then hooks the window controller's tick to the
 * client-started event and to the end of every client tick, so it runs once at startup and after
 * each tick.
 */
package me.elroto.borderless_windowed_vulkan;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public class BorderlessWindowedVulkanClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Loading happens before either callback is registered, so no tick can run before it.
        BorderlessWindowedVulkanConfig.HANDLER.load();
        ClientLifecycleEvents.CLIENT_STARTED.register(BorderlessWindowedVulkanWindowController::tick);
        ClientTickEvents.END_CLIENT_TICK.register(BorderlessWindowedVulkanWindowController::tick);
    }
}
