/*
 * Makes the Vulkan swap chain's hasImages check stricter by injecting at the start of that method
 * and reading the swap chain's private state through reflection. The handler checks, in order, the
 * hasImages flag, the image list and each of its entries, the depth attachment, the extent's width
 * and height, and the width and height fields. It returns false at the first value that is
 * missing, null, empty or not positive; if every check passes, the target method runs as normal.
 * Reflective handles are looked up once and kept in static fields shared by all instances. Each
 * reader turns a failed read into false, null or 0, so a failure counts as not ready, except a
 * missing hasImages field, which leaves the original method unchanged.
 */
package me.elroto.borderless_windowed_vulkan.mixin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * remap = false keeps the method and field names used here exactly as written, and the target is
 * named by a string rather than by a class reference.
 */
@Mixin(targets = "net.vulkanmod.vulkan.framebuffer.SwapChain", remap = false)
public abstract class SwapChainImageReadinessMixin {
    /**
     * Static caches stay null until a lookup succeeds, and are then shared by every SwapChain
     * instance.
     */
    @Unique private static Field borderless_windowed_vulkan$hasImagesField;
    @Unique private static Field borderless_windowed_vulkan$swapChainImagesField;
    @Unique private static Field borderless_windowed_vulkan$depthAttachmentField;
    @Unique private static Field borderless_windowed_vulkan$extent2DField;
    @Unique private static Field borderless_windowed_vulkan$widthField;
    @Unique private static Field borderless_windowed_vulkan$heightField;
    /**
     * Cached accessor methods are replaced whenever the extent's runtime class differs from the
     * class that declares the cached method.
     */
    @Unique private static Method borderless_windowed_vulkan$widthMethod;
    @Unique private static Method borderless_windowed_vulkan$heightMethod;

    // Reports the swap chain as not ready unless its images, depth attachment and extent are all usable.
    // If the hasImages field cannot be found, the original method runs unchanged.
    @Inject(method = "hasImages", at = @At("HEAD"), cancellable = true, require = 0)
    private void borderless_windowed_vulkan$hasImages(CallbackInfoReturnable<Boolean> cir) {
        // Reflection works on the runtime class of this object, which is the SwapChain the mixin
        // was applied to.
        Object self = this;
        Field hasImages = borderless_windowed_vulkan$getCachedField(self, "hasImages");
        // Returning without setting a value leaves the callback uncancelled, so the original
        // method runs.
        if (hasImages == null) {
            return;
        }

        if (!borderless_windowed_vulkan$getBooleanField(self, hasImages)) {
            cir.setReturnValue(false);
            return;
        }

        List<?> swapChainImages = borderless_windowed_vulkan$getListField(self, "swapChainImages");
        // A null here also covers a value that is not a List or a read that failed.
        if (swapChainImages == null || swapChainImages.isEmpty()) {
            cir.setReturnValue(false);
            return;
        }
        for (Object image : swapChainImages) {
            if (image == null) {
                cir.setReturnValue(false);
                return;
            }
        }

        Object depthAttachment = borderless_windowed_vulkan$getObjectField(self, "depthAttachment");
        if (depthAttachment == null) {
            cir.setReturnValue(false);
            return;
        }

        Object extent = borderless_windowed_vulkan$getObjectField(self, "extent2D");
        // Reading 0 by 0 from the extent, or failing to read it, fails this check.
        if (extent == null
                || borderless_windowed_vulkan$getExtentInt(extent, true) <= 0
                || borderless_windowed_vulkan$getExtentInt(extent, false) <= 0) {
            cir.setReturnValue(false);
            return;
        }

        int width = borderless_windowed_vulkan$getIntField(self, "width");
        int height = borderless_windowed_vulkan$getIntField(self, "height");
        // The checks end here, so no return follows: when all pass, nothing is set and the
        // original method's return value stands. For example, width 1920 and height 0 gives false.
        if (width <= 0 || height <= 0) {
            cir.setReturnValue(false);
        }
    }

    @Unique
    private static boolean borderless_windowed_vulkan$getBooleanField(Object self, Field field) {
        try {
            // getBoolean throws if the field is not a boolean, and that case is caught and
            // reported as false.
            return field.getBoolean(self);
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Unique
    private static Object borderless_windowed_vulkan$getObjectField(Object self, String name) {
        try {
            Field field = borderless_windowed_vulkan$getCachedField(self, name);
            return field == null ? null : field.get(self);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Unique
    private static int borderless_windowed_vulkan$getIntField(Object self, String name) {
        try {
            Field field = borderless_windowed_vulkan$getCachedField(self, name);
            // A missing field reads as 0, which the caller treats as not ready.
            return field == null ? 0 : field.getInt(self);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    @Unique
    private static List<?> borderless_windowed_vulkan$getListField(Object self, String name) {
        Object value = borderless_windowed_vulkan$getObjectField(self, name);
        // A field holding something other than a List is reported as null, the same as a missing
        // one.
        return value instanceof List<?> list ? list : null;
    }

    // Looks up and caches the reflective handle for one of the known SwapChain fields; null for unknown or missing ones.
    @Unique
    private static Field borderless_windowed_vulkan$getCachedField(Object self, String name) {
        // The catch also absorbs the NoSuchFieldException from findField; the cache then stays
        // null, so the lookup is tried again on the next call.
        try {
            if ("hasImages".equals(name)) {
                // The cache is keyed only by name, so the field found for the first instance is
                // reused for later instances whatever their class.
                if (borderless_windowed_vulkan$hasImagesField == null) {
                    borderless_windowed_vulkan$hasImagesField = borderless_windowed_vulkan$findField(self.getClass(), name);
                }
                return borderless_windowed_vulkan$hasImagesField;
            }
            if ("swapChainImages".equals(name)) {
                if (borderless_windowed_vulkan$swapChainImagesField == null) {
                    borderless_windowed_vulkan$swapChainImagesField = borderless_windowed_vulkan$findField(self.getClass(), name);
                }
                return borderless_windowed_vulkan$swapChainImagesField;
            }
            if ("depthAttachment".equals(name)) {
                if (borderless_windowed_vulkan$depthAttachmentField == null) {
                    borderless_windowed_vulkan$depthAttachmentField = borderless_windowed_vulkan$findField(self.getClass(), name);
                }
                return borderless_windowed_vulkan$depthAttachmentField;
            }
            if ("extent2D".equals(name)) {
                if (borderless_windowed_vulkan$extent2DField == null) {
                    borderless_windowed_vulkan$extent2DField = borderless_windowed_vulkan$findField(self.getClass(), name);
                }
                return borderless_windowed_vulkan$extent2DField;
            }
            if ("width".equals(name)) {
                if (borderless_windowed_vulkan$widthField == null) {
                    borderless_windowed_vulkan$widthField = borderless_windowed_vulkan$findField(self.getClass(), name);
                }
                return borderless_windowed_vulkan$widthField;
            }
            if ("height".equals(name)) {
                if (borderless_windowed_vulkan$heightField == null) {
                    borderless_windowed_vulkan$heightField = borderless_windowed_vulkan$findField(self.getClass(), name);
                }
                return borderless_windowed_vulkan$heightField;
            }
        } catch (Throwable ignored) {
        }
        // Names other than the six above, and lookups that failed, end up here.
        return null;
    }

    // Searches the class and its superclasses for a declared field and makes it accessible.
    @Unique
    private static Field borderless_windowed_vulkan$findField(Class<?> type, String name) throws NoSuchFieldException {
        Class<?> current = type;
        // The loop ends when getSuperclass returns null above Object.
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    @Unique
    private static int borderless_windowed_vulkan$getExtentInt(Object extent, boolean width) {
        try {
            Method method;
            if (width) {
                // getMethod also finds inherited public methods; if width is inherited, its
                // declaring class never equals the runtime class, so the lookup runs again on
                // every call.
                if (borderless_windowed_vulkan$widthMethod == null || borderless_windowed_vulkan$widthMethod.getDeclaringClass() != extent.getClass()) {
                    borderless_windowed_vulkan$widthMethod = extent.getClass().getMethod("width");
                    borderless_windowed_vulkan$widthMethod.setAccessible(true);
                }
                method = borderless_windowed_vulkan$widthMethod;
            } else {
                if (borderless_windowed_vulkan$heightMethod == null || borderless_windowed_vulkan$heightMethod.getDeclaringClass() != extent.getClass()) {
                    borderless_windowed_vulkan$heightMethod = extent.getClass().getMethod("height");
                    borderless_windowed_vulkan$heightMethod.setAccessible(true);
                }
                method = borderless_windowed_vulkan$heightMethod;
            }

            Object value = method.invoke(extent);
            // Only a boxed Integer is accepted; a value of any other type, or null, gives 0.
            return value instanceof Integer integer ? integer : 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }
}
