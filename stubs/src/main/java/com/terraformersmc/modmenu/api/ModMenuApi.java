// Stand-in for Mod Menu's entrypoint type: Minecraft's stand-in asks each "modmenu" entrypoint for its factory.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
