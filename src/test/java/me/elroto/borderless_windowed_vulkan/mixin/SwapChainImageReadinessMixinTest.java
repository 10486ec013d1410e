package me.elroto.borderless_windowed_vulkan.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.loader.launch.Launcher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkExtent2D;

// The SwapChain stand-in is loaded through the launcher's class loader, so the mod's own mixin config applies.
class SwapChainImageReadinessMixinTest {
    private static final List<Long> IMAGES = List.of(1L, 2L);
    private static final Object DEPTH = new Object();

    private static Constructor<?> swapChain;

    @BeforeAll
    static void loadSwapChain() throws Exception {
        swapChain = Launcher.classLoader().loadClass("net.vulkanmod.vulkan.framebuffer.SwapChain")
                .getConstructor(boolean.class, List.class, Object.class, VkExtent2D.class, int.class, int.class);
    }

    private static boolean hasImages(boolean hasImages, List<Long> images, Object depth, int extentWidth, int width, int height) throws Exception {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkExtent2D extent = VkExtent2D.malloc(stack).set(extentWidth, 1080);
            Object chain = swapChain.newInstance(hasImages, images, depth, extent, width, height);
            return (boolean) chain.getClass().getMethod("hasImages").invoke(chain);
        }
    }

    @Test
    void readySwapChainAnswersTrue() throws Exception {
        assertTrue(hasImages(true, IMAGES, DEPTH, 1920, 1920, 1080));
    }

    @Test
    void swapChainMissingAnyPartAnswersFalse() throws Exception {
        assertFalse(hasImages(false, IMAGES, DEPTH, 1920, 1920, 1080));
        assertFalse(hasImages(true, List.of(), DEPTH, 1920, 1920, 1080));
        assertFalse(hasImages(true, Arrays.asList(1L, null), DEPTH, 1920, 1920, 1080));
        assertFalse(hasImages(true, IMAGES, null, 1920, 1920, 1080));
        assertFalse(hasImages(true, IMAGES, DEPTH, 0, 1920, 1080));
        assertFalse(hasImages(true, IMAGES, DEPTH, 1920, 1920, 0));
    }
}
