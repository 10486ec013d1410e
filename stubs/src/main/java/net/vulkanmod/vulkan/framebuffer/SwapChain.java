// Stand-in for VulkanMod's swap chain: it holds the state that the mod's readiness mixin reads, set from its
// constructor, and no Vulkan device.
package net.vulkanmod.vulkan.framebuffer;

import java.util.List;

import org.lwjgl.vulkan.VkExtent2D;

public class SwapChain extends Framebuffer {
    private final boolean hasImages;
    private final List<Long> swapChainImages;
    private final Object depthAttachment;
    private final VkExtent2D extent2D;

    public SwapChain(boolean hasImages, List<Long> swapChainImages, Object depthAttachment, VkExtent2D extent2D, int width, int height) {
        super(width, height);
        this.hasImages = hasImages;
        this.swapChainImages = swapChainImages;
        this.depthAttachment = depthAttachment;
        this.extent2D = extent2D;
    }

    public boolean hasImages() {
        return hasImages;
    }
}
