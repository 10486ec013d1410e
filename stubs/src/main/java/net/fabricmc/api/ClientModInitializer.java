// Stand-in for Fabric Loader's client entrypoint type: Minecraft's stand-in calls each "client" entrypoint once.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
