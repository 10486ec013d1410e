// Stand-in for VulkanMod's framebuffer, the swap chain's parent: only its size.
package net.vulkanmod.vulkan.framebuffer;

public class Framebuffer {
    protected int width;
    protected int height;

    public Framebuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
