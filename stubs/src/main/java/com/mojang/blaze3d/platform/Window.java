// Stand-in for Minecraft's window: a real GLFW window with no client API, as under VulkanMod; nothing is drawn.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;

public final class Window {
    private final long handle;

    public Window(int width, int height, String title) {
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not start: is a display set?");
        }

        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) {
            throw new IllegalStateException("GLFW could not create the window");
        }
    }

    public long handle() {
        return handle;
    }

    public int getGuiScaledWidth() {
        int[] width = new int[1];
        GLFW.glfwGetWindowSize(handle, width, new int[1]);
        return width[0];
    }

    public int getGuiScaledHeight() {
        int[] height = new int[1];
        GLFW.glfwGetWindowSize(handle, new int[1], height);
        return height[0];
    }
}
