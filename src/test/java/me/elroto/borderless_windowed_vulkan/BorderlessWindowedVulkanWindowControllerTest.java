package me.elroto.borderless_windowed_vulkan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.lwjgl.glfw.GLFW;

// A real GLFW window on Xvfb's one 1920x1080 monitor, started as the game starts the mod.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BorderlessWindowedVulkanWindowControllerTest {
    private static final int[] MONITOR = {0, 0, 1920, 1080};
    private static final int[] WINDOWED = {200, 150, 854, 480};

    private static Minecraft client;
    private static long handle;

    @BeforeAll
    static void startGame() {
        client = new Minecraft();
        client.start();
        handle = client.getWindow().handle();
    }

    // The settings file that the start loaded may hold either value.
    @BeforeEach
    void enable() {
        BorderlessWindowedVulkanConfig.get().enabled = true;
    }

    @AfterEach
    void leaveFullscreen() throws InterruptedException {
        fullscreen(false);
    }

    private static void ticks(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            client.tick();
            Thread.sleep(10);
        }
    }

    private static void fullscreen(boolean on) throws InterruptedException {
        client.options.fullscreen().set(on);
        ticks(20);
    }

    private static void placeWindow(int[] rect) throws InterruptedException {
        GLFW.glfwSetWindowSize(handle, rect[2], rect[3]);
        GLFW.glfwSetWindowPos(handle, rect[0], rect[1]);
        ticks(10);
    }

    private static int[] windowRect() {
        int[] x = new int[1];
        int[] y = new int[1];
        int[] w = new int[1];
        int[] h = new int[1];
        GLFW.glfwGetWindowPos(handle, x, y);
        GLFW.glfwGetWindowSize(handle, w, h);
        return new int[] {x[0], y[0], w[0], h[0]};
    }

    private static boolean decorated() {
        return GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_DECORATED) == GLFW.GLFW_TRUE;
    }

    @Test
    void fullscreenCoversTheMonitorWithoutDecorationsAndRestoresTheWindow() throws InterruptedException {
        placeWindow(WINDOWED);
        fullscreen(true);
        assertArrayEquals(MONITOR, windowRect());
        assertFalse(decorated());

        fullscreen(false);
        assertArrayEquals(WINDOWED, windowRect());
        assertTrue(decorated());
    }

    // First, while no windowed bounds have been saved yet.
    @Test
    @Order(1)
    void windowThatCoveredTheMonitorIsRestoredToTheCentredFallback() throws InterruptedException {
        placeWindow(MONITOR);
        fullscreen(true);
        fullscreen(false);
        assertArrayEquals(new int[] {320, 180, 1280, 720}, windowRect());
        assertTrue(decorated());
    }

    @Test
    void settingOffLeavesTheWindowAlone() throws InterruptedException {
        BorderlessWindowedVulkanConfig.get().enabled = false;
        placeWindow(WINDOWED);
        fullscreen(true);
        assertArrayEquals(WINDOWED, windowRect());
        assertTrue(decorated());
    }

    @Test
    void exclusiveFullscreenIsDetachedToBorderless() throws InterruptedException {
        placeWindow(WINDOWED);
        GLFW.glfwSetWindowMonitor(handle, GLFW.glfwGetPrimaryMonitor(), 0, 0, 1920, 1080, GLFW.GLFW_DONT_CARE);
        fullscreen(true);
        assertEquals(0L, GLFW.glfwGetWindowMonitor(handle));
        assertArrayEquals(MONITOR, windowRect());
        assertFalse(decorated());
    }

    @Test
    void movedBorderlessWindowIsPutBackAtTheSlowRecheck() throws InterruptedException {
        placeWindow(WINDOWED);
        fullscreen(true);
        GLFW.glfwSetWindowPos(handle, 100, 100);
        ticks(5);
        assertEquals(100, windowRect()[0], "put back before the recheck");
        ticks(80);
        assertArrayEquals(MONITOR, windowRect());
    }
}
