// Stand-in for Minecraft's options: only the fullscreen option, off as in a new game.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Boolean> fullscreen = new OptionInstance<>(false);

    public OptionInstance<Boolean> fullscreen() {
        return fullscreen;
    }
}
