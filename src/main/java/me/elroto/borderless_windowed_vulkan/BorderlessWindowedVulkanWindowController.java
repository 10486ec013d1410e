/*
 * Keeps a GLFW game window borderless and sized to its monitor while both the config flag and the
 * game's fullscreen option are on, and returns it to a decorated window when either is off. The
 * per-tick entry point works out the desired mode and compares it with the previous one. It acts
 * only once the window is focused and not iconified, its framebuffer size has held steady, and the
 * settle and cooldown counters have run out. All state sits in static fields that persist across
 * ticks and are reset when the window handle changes. Decorated bounds are saved before going
 * borderless so they can be put back later. On Wayland, where getWindowRect yields null, separate
 * size-only paths are used.
 */
package me.elroto.borderless_windowed_vulkan;

import com.mojang.blaze3d.platform.Window;

import java.lang.reflect.Method;
import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;
import org.lwjgl.system.MemoryStack;

/**
 * Has only static members and a private constructor, so one shared set of fields tracks whichever
 * window handle tick last saw.
 */
public final class BorderlessWindowedVulkanWindowController {

    /**
     * Target state worked out on each tick; BORDERLESS_FULLSCREEN is chosen only when the config
     * is enabled and the fullscreen option is true.
     */
    private enum Mode {
        NORMAL,
        BORDERLESS_FULLSCREEN
    }

    /**
     * Platform code compared with the result of glfwGetPlatform in isWayland.
     */
    private static final int GLFW_PLATFORM_WAYLAND_VALUE = 0x00060003;

    /**
     * Consecutive ticks with an unchanged, positive framebuffer size needed before any change; the
     * counter saturates at this value.
     */
    private static final int STABLE_FRAME_TICKS = 2;
    /**
     * Ticks to wait after the window regains focus before touching it.
     */
    private static final int FOCUS_SETTLE_TICKS = 6;
    /**
     * Hold-off applied after a framebuffer, mode or focus change, after a handle reset, and after
     * each successful apply or restore.
     */
    private static final int OPERATION_COOLDOWN_TICKS = 3;
    /**
     * Interval between re-checks of an already managed borderless window; it counts down only on
     * ticks that reach the borderless branch.
     */
    private static final int SLOW_RECHECK_TICKS = 80;

    /**
     * Per-value pixel slack when comparing the window with the monitor, so a 1917-wide window
     * still matches a 1920-wide monitor.
     */
    private static final int RECT_TOLERANCE = 3;
    private static final int SIZE_TOLERANCE = 3;

    /**
     * Set once bounds are captured and never cleared here, so each later capture simply overwrites
     * the previous values.
     */
    private static boolean saved = false;
    private static int savedX;
    private static int savedY;
    private static int savedW;
    private static int savedH;

    /**
     * True from a successful applyBorderless until a successful restoreNormal or a handle reset;
     * it tells tick whether there is borderless state to undo.
     */
    private static boolean managedBorderless = false;

    private static Mode lastDesiredMode = Mode.NORMAL;
    /**
     * Starts at 0, so the first real handle always differs and triggers resetForHandle.
     */
    private static long lastHandle = 0L;
    private static boolean lastFocused = true;

    private static int focusSettleTicks = 0;
    private static int operationCooldownTicks = 0;
    private static int slowRecheckTicks = 0;

    /**
     * Exactly one of these is set on each mode transition, and both are cleared when an apply or
     * restore succeeds; a failed attempt leaves them set so it is retried.
     */
    private static boolean pendingBorderlessApply = false;
    private static boolean pendingNormalRestore = false;

    /**
     * -1 can never equal a positive size, so the first measured size counts as a change.
     */
    private static int lastFramebufferW = -1;
    private static int lastFramebufferH = -1;
    private static int stableFramebufferTicks = 0;

    /**
     * Cached platform result; null until isWayland first runs.
     */
    private static Boolean wayland = null;

    private BorderlessWindowedVulkanWindowController() {
    }

    public static void tick(Minecraft client) {
        if (client == null) {
            return;
        }

        Window window = client.getWindow();
        if (window == null) {
            return;
        }

        long handle = window.handle();
        if (handle == 0L) {
            return;
        }

        // A new handle invalidates every per-window field; saved bounds are deliberately kept.
        if (handle != lastHandle) {
            resetForHandle(handle);
        }

        FramebufferSize framebufferSize = getFramebufferSize(handle);
        // A zero or negative framebuffer, for example while minimized, resets stability, so two
        // fresh steady ticks are needed afterwards.
        if (framebufferSize == null || framebufferSize.w <= 0 || framebufferSize.h <= 0) {
            stableFramebufferTicks = 0;
            return;
        }

        // Example: if the framebuffer is 1920x1080 on ticks 1, 2 and 3, tick 1 is a change
        // (counter 0, cooldown 3), tick 2 gives 1, and tick 3 reaches STABLE_FRAME_TICKS.
        if (framebufferSize.w == lastFramebufferW && framebufferSize.h == lastFramebufferH) {
            stableFramebufferTicks = Math.min(STABLE_FRAME_TICKS, stableFramebufferTicks + 1);
        } else {
            lastFramebufferW = framebufferSize.w;
            lastFramebufferH = framebufferSize.h;
            stableFramebufferTicks = 0;
            // Math.max keeps any longer cooldown already pending instead of shortening it.
            operationCooldownTicks = Math.max(operationCooldownTicks, OPERATION_COOLDOWN_TICKS);
        }

        BorderlessWindowedVulkanConfig cfg = BorderlessWindowedVulkanConfig.get();

        Options options = client.options;
        // Null options count as fullscreen off, which makes the desired mode NORMAL.
        boolean fullscreenOption = options != null && options.fullscreen().get();

        Mode desired = cfg.enabled && fullscreenOption
                ? Mode.BORDERLESS_FULLSCREEN
                : Mode.NORMAL;

        // Only a transition raises a pending flag, and zeroing slowRecheckTicks makes the next
        // eligible tick act at once.
        if (desired != lastDesiredMode) {
            lastDesiredMode = desired;
            pendingBorderlessApply = desired == Mode.BORDERLESS_FULLSCREEN;
            pendingNormalRestore = desired == Mode.NORMAL;
            operationCooldownTicks = Math.max(operationCooldownTicks, OPERATION_COOLDOWN_TICKS);
            slowRecheckTicks = 0;
        }

        boolean focused = GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_FOCUSED) == GLFW.GLFW_TRUE;
        boolean iconified = GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_ICONIFIED) == GLFW.GLFW_TRUE;

        if (focused != lastFocused) {
            lastFocused = focused;
            // Losing focus clears the settle wait, while regaining it starts a six-tick wait.
            focusSettleTicks = focused ? FOCUS_SETTLE_TICKS : 0;
            operationCooldownTicks = Math.max(operationCooldownTicks, OPERATION_COOLDOWN_TICKS);
            slowRecheckTicks = 0;
        }

        if (focusSettleTicks > 0) {
            focusSettleTicks--;
        }

        // The decrement runs after the value may have been set this tick. A cooldown of 3 set on
        // tick T becomes 2 here and blocks; it hits 0 on tick T+2, the first tick that can act.
        if (operationCooldownTicks > 0) {
            operationCooldownTicks--;
        }

        // Any window change is attempted only under all of these conditions, so geometry is never
        // changed while the window is hidden, unfocused or still resizing.
        if (iconified || !focused || focusSettleTicks > 0 || operationCooldownTicks > 0 || stableFramebufferTicks < STABLE_FRAME_TICKS) {
            return;
        }

        if (desired == Mode.BORDERLESS_FULLSCREEN) {
            // Captures the decorated bounds before the first borderless change. saveBoundsIfSane
            // refuses windows that are undecorated or already monitor-sized, so saved may stay
            // false.
            if (!saved) {
                saveBoundsIfSane(handle);
            }

            if (slowRecheckTicks > 0) {
                slowRecheckTicks--;
            }

            // A pending request or an unmanaged window is applied at once; otherwise the state is
            // only re-verified when the slow timer has expired.
            boolean shouldApply = pendingBorderlessApply || !managedBorderless;

            // Example: after an apply the timer is 80, and each eligible tick lowers it. At 0 the
            // state is checked and the timer goes back to 80, whether or not a reapply follows.
            if (!shouldApply && slowRecheckTicks <= 0) {
                shouldApply = !isAcceptableBorderlessState(handle);
                slowRecheckTicks = SLOW_RECHECK_TICKS;
            }

            if (shouldApply) {
                // On failure the flags stay unchanged, so the next eligible tick tries again.
                if (applyBorderless(handle)) {
                    managedBorderless = true;
                    pendingBorderlessApply = false;
                    pendingNormalRestore = false;
                    operationCooldownTicks = OPERATION_COOLDOWN_TICKS;
                    slowRecheckTicks = SLOW_RECHECK_TICKS;
                }
            }

            return;
        }

        // In normal mode with nothing to undo, the saved bounds are refreshed while the config is
        // enabled, so a later restore uses the latest user size.
        if (!managedBorderless && !pendingNormalRestore) {
            if (cfg.enabled) {
                updateSavedBoundsIfSane(handle);
            }
            return;
        }

        // restoreNormal fails when the window is iconified or unfocused, or when no monitor or
        // video mode is found; pendingNormalRestore then stays set for a retry.
        if (restoreNormal(handle)) {
            managedBorderless = false;
            pendingBorderlessApply = false;
            pendingNormalRestore = false;
            operationCooldownTicks = OPERATION_COOLDOWN_TICKS;
            slowRecheckTicks = 0;
        }
    }

    /**
     * Sets lastDesiredMode to NORMAL, so a fullscreen request on the next tick counts as a
     * transition and sets pendingBorderlessApply. The initial cooldown and the -1 sizes delay any
     * change by at least two ticks.
     */
    private static void resetForHandle(long handle) {
        lastHandle = handle;
        managedBorderless = false;
        lastDesiredMode = Mode.NORMAL;
        lastFocused = GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_FOCUSED) == GLFW.GLFW_TRUE;
        focusSettleTicks = 0;
        operationCooldownTicks = OPERATION_COOLDOWN_TICKS;
        slowRecheckTicks = 0;
        pendingBorderlessApply = false;
        pendingNormalRestore = false;
        lastFramebufferW = -1;
        lastFramebufferH = -1;
        stableFramebufferTicks = 0;
    }

    /**
     * Returns true once the changes are issued; it does not confirm them, which
     * isAcceptableBorderlessState does later.
     */
    private static boolean applyBorderless(long handle) {
        if (GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_ICONIFIED) == GLFW.GLFW_TRUE) {
            return false;
        }

        if (GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_FOCUSED) != GLFW.GLFW_TRUE) {
            return false;
        }

        if (isWayland()) {
            return applyWaylandBorderless(handle);
        }

        long monitor = resolveTargetMonitor(handle);
        if (monitor == 0L) {
            return false;
        }

        MonitorRect rect = getMonitorRect(monitor);
        if (rect == null) {
            return false;
        }

        // Un-maximizes first so that the explicit size and position below apply to a normal
        // window.
        if (GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_MAXIMIZED) == GLFW.GLFW_TRUE) {
            GLFW.glfwRestoreWindow(handle);
        }

        // Attributes are set both before and after the geometry change. setAttrib writes only on a
        // difference, so the second pass acts only if the change altered them.
        setAttrib(handle, GLFW.GLFW_FLOATING, false);
        setAttrib(handle, GLFW.GLFW_AUTO_ICONIFY, false);
        setAttrib(handle, GLFW.GLFW_DECORATED, false);

        // For an exclusive-fullscreen window, monitor 0 leaves fullscreen and places it on the
        // monitor rect in one call; the refresh rate is left as GLFW_DONT_CARE.
        if (GLFW.glfwGetWindowMonitor(handle) != 0L) {
            GLFW.glfwSetWindowMonitor(handle, 0L, rect.x, rect.y, rect.w, rect.h, GLFW.GLFW_DONT_CARE);
        } else {
            WindowRect current = getWindowRect(handle);
            // Skips the resize when the window is already within tolerance of the monitor rect,
            // avoiding a redundant resize.
            if (current == null || !matchesRect(current, rect)) {
                GLFW.glfwSetWindowSize(handle, rect.w, rect.h);
                GLFW.glfwSetWindowPos(handle, rect.x, rect.y);
            }
        }

        setAttrib(handle, GLFW.GLFW_FLOATING, false);
        setAttrib(handle, GLFW.GLFW_AUTO_ICONIFY, false);
        setAttrib(handle, GLFW.GLFW_DECORATED, false);
        return true;
    }

    /**
     * The window position is never set here. The window is sized to the monitor's video mode and
     * then maximized; getMonitorRect reports origin 0,0 on Wayland.
     */
    private static boolean applyWaylandBorderless(long handle) {
        long monitor = resolveTargetMonitor(handle);
        if (monitor == 0L) {
            return false;
        }

        MonitorRect rect = getMonitorRect(monitor);
        if (rect == null) {
            return false;
        }

        if (GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_MAXIMIZED) == GLFW.GLFW_TRUE) {
            GLFW.glfwRestoreWindow(handle);
        }

        setAttrib(handle, GLFW.GLFW_FLOATING, false);
        setAttrib(handle, GLFW.GLFW_AUTO_ICONIFY, false);
        setAttrib(handle, GLFW.GLFW_DECORATED, false);

        WindowSize current = getWindowSize(handle);
        if (current == null || !matchesSize(current, rect)) {
            GLFW.glfwSetWindowSize(handle, rect.w, rect.h);
        }

        // Maximizing is always done, and isAcceptableBorderlessState treats a maximized
        // undecorated window as enough on Wayland.
        GLFW.glfwMaximizeWindow(handle);

        setAttrib(handle, GLFW.GLFW_FLOATING, false);
        setAttrib(handle, GLFW.GLFW_AUTO_ICONIFY, false);
        setAttrib(handle, GLFW.GLFW_DECORATED, false);
        return true;
    }

    private static boolean restoreNormal(long handle) {
        if (GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_ICONIFIED) == GLFW.GLFW_TRUE) {
            return false;
        }

        if (GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_FOCUSED) != GLFW.GLFW_TRUE) {
            return false;
        }

        if (isWayland()) {
            return restoreWaylandNormal(handle);
        }

        long monitor = resolveTargetMonitor(handle);
        if (monitor == 0L) {
            return false;
        }

        MonitorRect monitorRect = getMonitorRect(monitor);
        if (monitorRect == null) {
            return false;
        }

        int rx;
        int ry;
        int rw;
        int rh;

        // Saved bounds are used only if they fit the monitor and are not monitor-sized; otherwise
        // a centred fallback window is built.
        if (saved && isSaneSaved(monitorRect.w, monitorRect.h)) {
            rx = savedX;
            ry = savedY;
            rw = savedW;
            rh = savedH;
        } else {
            // Example: on a 1920x1080 monitor, rw = min(1280, max(640, 1720)) = 1280 and rh =
            // min(720, max(480, 880)) = 720, centred at x+320, y+180. On 800x600 this gives
            // 640x480.
            rw = Math.min(1280, Math.max(640, monitorRect.w - 200));
            rh = Math.min(720, Math.max(480, monitorRect.h - 200));
            rx = monitorRect.x + (monitorRect.w - rw) / 2;
            ry = monitorRect.y + (monitorRect.h - rh) / 2;
        }

        setAttrib(handle, GLFW.GLFW_FLOATING, false);
        setAttrib(handle, GLFW.GLFW_AUTO_ICONIFY, true);
        setAttrib(handle, GLFW.GLFW_DECORATED, true);

        // Leaving exclusive fullscreen and placing the window need one call; a windowed window is
        // resized before it is moved.
        if (GLFW.glfwGetWindowMonitor(handle) != 0L) {
            GLFW.glfwSetWindowMonitor(handle, 0L, rx, ry, rw, rh, GLFW.GLFW_DONT_CARE);
        } else {
            GLFW.glfwSetWindowSize(handle, rw, rh);
            GLFW.glfwSetWindowPos(handle, rx, ry);
        }

        // Clears a maximized state that would otherwise override the size just set.
        GLFW.glfwRestoreWindow(handle);

        setAttrib(handle, GLFW.GLFW_FLOATING, false);
        setAttrib(handle, GLFW.GLFW_AUTO_ICONIFY, true);
        setAttrib(handle, GLFW.GLFW_DECORATED, true);

        // Pulls the window back inside the monitor in case the saved position falls partly off it.
        clampToMonitor(handle);
        return true;
    }

    /**
     * Only the size is restored, since no position is tracked on Wayland. The window is restored
     * before resizing, so the new size is not applied while it is still maximized.
     */
    private static boolean restoreWaylandNormal(long handle) {
        long monitor = resolveTargetMonitor(handle);
        if (monitor == 0L) {
            return false;
        }

        MonitorRect monitorRect = getMonitorRect(monitor);
        if (monitorRect == null) {
            return false;
        }

        int rw;
        int rh;

        if (saved && isSaneSaved(monitorRect.w, monitorRect.h)) {
            rw = savedW;
            rh = savedH;
        } else {
            rw = Math.min(1280, Math.max(640, monitorRect.w - 200));
            rh = Math.min(720, Math.max(480, monitorRect.h - 200));
        }

        setAttrib(handle, GLFW.GLFW_FLOATING, false);
        setAttrib(handle, GLFW.GLFW_AUTO_ICONIFY, true);
        setAttrib(handle, GLFW.GLFW_DECORATED, true);
        GLFW.glfwRestoreWindow(handle);
        GLFW.glfwSetWindowSize(handle, rw, rh);
        setAttrib(handle, GLFW.GLFW_FLOATING, false);
        setAttrib(handle, GLFW.GLFW_AUTO_ICONIFY, true);
        setAttrib(handle, GLFW.GLFW_DECORATED, true);

        return true;
    }

    /**
     * Any false result makes tick reapply borderless. The window must be windowed, undecorated and
     * not floating, and must cover the resolved monitor.
     */
    private static boolean isAcceptableBorderlessState(long handle) {
        if (GLFW.glfwGetWindowMonitor(handle) != 0L) {
            return false;
        }

        if (GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_DECORATED) == GLFW.GLFW_TRUE) {
            return false;
        }

        if (GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_FLOATING) == GLFW.GLFW_TRUE) {
            return false;
        }

        long monitor = resolveTargetMonitor(handle);
        if (monitor == 0L) {
            return false;
        }

        MonitorRect monitorRect = getMonitorRect(monitor);
        if (monitorRect == null) {
            return false;
        }

        // On Wayland, maximized counts as covering the monitor; otherwise the size must be within
        // tolerance, since position is unavailable.
        if (isWayland()) {
            if (GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_MAXIMIZED) == GLFW.GLFW_TRUE) {
                return true;
            }

            WindowSize current = getWindowSize(handle);
            return current != null && matchesSize(current, monitorRect);
        }

        WindowRect current = getWindowRect(handle);
        return current != null && matchesRect(current, monitorRect);
    }

    /**
     * Records only a windowed, decorated, non-maximized, non-iconified rect that is not already
     * monitor-sized. This keeps borderless or fullscreen geometry from replacing the user's window
     * bounds.
     */
    private static void saveBoundsIfSane(long handle) {
        if (isWayland()) {
            saveSizeIfSane(handle);
            return;
        }

        WindowRect rect = getWindowRect(handle);
        if (rect == null) {
            return;
        }

        if (GLFW.glfwGetWindowMonitor(handle) != 0L) {
            return;
        }

        if (GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_DECORATED) != GLFW.GLFW_TRUE) {
            return;
        }

        if (GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_MAXIMIZED) == GLFW.GLFW_TRUE) {
            return;
        }

        if (GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_ICONIFIED) == GLFW.GLFW_TRUE) {
            return;
        }

        long monitor = resolveTargetMonitor(handle);
        if (monitor == 0L) {
            return;
        }

        MonitorRect monitorRect = getMonitorRect(monitor);
        if (monitorRect == null) {
            return;
        }

        if (matchesRect(rect, monitorRect)) {
            return;
        }

        savedX = rect.x;
        savedY = rect.y;
        savedW = rect.w;
        savedH = rect.h;
        saved = true;
    }

    private static void updateSavedBoundsIfSane(long handle) {
        saveBoundsIfSane(handle);
    }

    /**
     * Wayland counterpart of saveBoundsIfSane. The position is stored as 0,0 because it cannot be
     * read, and the Wayland restore uses only width and height.
     */
    private static void saveSizeIfSane(long handle) {
        WindowSize size = getWindowSize(handle);
        if (size == null) {
            return;
        }

        if (GLFW.glfwGetWindowMonitor(handle) != 0L) {
            return;
        }

        if (GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_DECORATED) != GLFW.GLFW_TRUE) {
            return;
        }

        if (GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_MAXIMIZED) == GLFW.GLFW_TRUE) {
            return;
        }

        if (GLFW.glfwGetWindowAttrib(handle, GLFW.GLFW_ICONIFIED) == GLFW.GLFW_TRUE) {
            return;
        }

        long monitor = resolveTargetMonitor(handle);
        if (monitor == 0L) {
            return;
        }

        MonitorRect monitorRect = getMonitorRect(monitor);
        if (monitorRect == null) {
            return;
        }

        if (matchesSize(size, monitorRect)) {
            return;
        }

        savedX = 0;
        savedY = 0;
        savedW = size.w;
        savedH = size.h;
        saved = true;
    }

    /**
     * Example for a 1920x1080 monitor: 1280x720 passes, 2000x720 fails the fit check, 1919x1079
     * fails the full-size check, and 1920x900 passes because only one dimension is full.
     */
    private static boolean isSaneSaved(int mw, int mh) {
        if (savedW <= 1 || savedH <= 1) {
            return false;
        }

        if (savedW > mw || savedH > mh) {
            return false;
        }

        if (savedW >= mw - 1 && savedH >= mh - 1) {
            return false;
        }

        return true;
    }

    /**
     * Shrinks the window to at most the monitor size, then clamps its position. Example: a monitor
     * at 0,0 of 1920x1080 with a 1280x720 window at 1000,500 gives maxX 640 and maxY 360, so the
     * window moves to 640,360.
     */
    private static void clampToMonitor(long handle) {
        if (isWayland()) {
            return;
        }

        long monitor = resolveTargetMonitor(handle);
        if (monitor == 0L) {
            return;
        }

        MonitorRect mr = getMonitorRect(monitor);
        WindowRect wr = getWindowRect(handle);
        if (mr == null || wr == null) {
            return;
        }

        // Math.max(1, ...) keeps a non-positive monitor dimension from yielding a zero size.
        int newW = Math.min(wr.w, Math.max(1, mr.w));
        int newH = Math.min(wr.h, Math.max(1, mr.h));

        int minX = mr.x;
        int minY = mr.y;
        int maxX = mr.x + mr.w - newW;
        int maxY = mr.y + mr.h - newH;

        int newX = clamp(wr.x, minX, maxX);
        int newY = clamp(wr.y, minY, maxY);

        if (newW != wr.w || newH != wr.h) {
            GLFW.glfwSetWindowSize(handle, newW, newH);
        }

        if (newX != wr.x || newY != wr.y) {
            GLFW.glfwSetWindowPos(handle, newX, newY);
        }
    }

    /**
     * Returns lo when the range is empty, which here happens only if the monitor is narrower than
     * the clamped window, that is, a monitor size of 0 or less.
     */
    private static int clamp(int v, int lo, int hi) {
        if (hi < lo) {
            return lo;
        }
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Reads before writing, so unchanged attributes cause no set call.
     */
    private static void setAttrib(long handle, int attrib, boolean enabled) {
        int want = enabled ? GLFW.GLFW_TRUE : GLFW.GLFW_FALSE;
        if (GLFW.glfwGetWindowAttrib(handle, attrib) != want) {
            GLFW.glfwSetWindowAttrib(handle, attrib, want);
        }
    }

    /**
     * Tries the attached fullscreen monitor first, then the primary on Wayland, where the window
     * position is unknown. Next comes the monitor containing the window's centre, then the
     * primary. A result of 0 makes every caller give up.
     */
    private static long resolveTargetMonitor(long handle) {
        long attached = GLFW.glfwGetWindowMonitor(handle);
        if (attached != 0L) {
            return attached;
        }

        if (isWayland()) {
            return GLFW.glfwGetPrimaryMonitor();
        }

        long best = findBestMonitor(handle);
        if (best != 0L) {
            return best;
        }

        return GLFW.glfwGetPrimaryMonitor();
    }

    /**
     * Example: a window at 100,100 of 800x600 has its centre at 500,400. The bounds are half-open,
     * so a centre on a shared edge such as x = 1920 belongs to the monitor that starts there.
     */
    private static long findBestMonitor(long handle) {
        WindowRect wr = getWindowRect(handle);
        if (wr == null) {
            return 0L;
        }

        int cx = wr.x + Math.max(0, wr.w) / 2;
        int cy = wr.y + Math.max(0, wr.h) / 2;

        PointerBuffer monitors = GLFW.glfwGetMonitors();
        if (monitors == null) {
            return 0L;
        }

        for (int i = 0; i < monitors.limit(); i++) {
            long monitor = monitors.get(i);
            MonitorRect mr = getMonitorRect(monitor);
            if (mr == null) {
                continue;
            }

            if (cx >= mr.x && cx < mr.x + mr.w && cy >= mr.y && cy < mr.y + mr.h) {
                return monitor;
            }
        }

        return 0L;
    }

    /**
     * Uses the monitor's current video mode size, not its work area; on Wayland the origin is
     * fixed at 0,0.
     */
    private static MonitorRect getMonitorRect(long monitor) {
        GLFWVidMode mode = GLFW.glfwGetVideoMode(monitor);
        if (mode == null) {
            return null;
        }

        if (isWayland()) {
            return new MonitorRect(
                    0,
                    0,
                    mode.width(),
                    mode.height()
            );
        }

        // The stack frame is popped when the try block exits, so the values are copied into the
        // record first.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer x = stack.mallocInt(1);
            IntBuffer y = stack.mallocInt(1);
            GLFW.glfwGetMonitorPos(monitor, x, y);

            return new MonitorRect(
                    x.get(0),
                    y.get(0),
                    mode.width(),
                    mode.height()
            );
        }
    }

    /**
     * Returns null on Wayland, which sends callers to their size-only branch or makes them skip
     * the step.
     */
    private static WindowRect getWindowRect(long handle) {
        if (isWayland()) {
            return null;
        }

        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer x = stack.mallocInt(1);
            IntBuffer y = stack.mallocInt(1);
            IntBuffer w = stack.mallocInt(1);
            IntBuffer h = stack.mallocInt(1);
            GLFW.glfwGetWindowPos(handle, x, y);
            GLFW.glfwGetWindowSize(handle, w, h);

            // Sizes are floored at 1; the position is kept as reported.
            return new WindowRect(
                    x.get(0),
                    y.get(0),
                    Math.max(1, w.get(0)),
                    Math.max(1, h.get(0))
            );
        }
    }

    private static WindowSize getWindowSize(long handle) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer w = stack.mallocInt(1);
            IntBuffer h = stack.mallocInt(1);
            GLFW.glfwGetWindowSize(handle, w, h);

            return new WindowSize(
                    Math.max(1, w.get(0)),
                    Math.max(1, h.get(0))
            );
        }
    }

    /**
     * Unlike the window size, this is not floored, so tick can see a zero framebuffer and treat it
     * as unstable.
     */
    private static FramebufferSize getFramebufferSize(long handle) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer w = stack.mallocInt(1);
            IntBuffer h = stack.mallocInt(1);
            GLFW.glfwGetFramebufferSize(handle, w, h);

            return new FramebufferSize(w.get(0), h.get(0));
        }
    }

    private static boolean matchesRect(WindowRect window, MonitorRect monitor) {
        return close(window.x, monitor.x, RECT_TOLERANCE)
                && close(window.y, monitor.y, RECT_TOLERANCE)
                && close(window.w, monitor.w, RECT_TOLERANCE)
                && close(window.h, monitor.h, RECT_TOLERANCE);
    }

    private static boolean matchesSize(WindowSize window, MonitorRect monitor) {
        return close(window.w, monitor.w, SIZE_TOLERANCE)
                && close(window.h, monitor.h, SIZE_TOLERANCE);
    }

    /**
     * Inclusive, so 1917 against 1920 with a tolerance of 3 counts as close.
     */
    private static boolean close(int a, int b, int tolerance) {
        return Math.abs(a - b) <= tolerance;
    }

    /**
     * The result, including the fallback false, is cached after the first call and never
     * re-evaluated.
     */
    private static boolean isWayland() {
        if (wayland != null) {
            return wayland;
        }

        // glfwGetPlatform is looked up reflectively; if it is unavailable, assume not Wayland
        try {
            Method method = GLFW.class.getMethod("glfwGetPlatform");
            Object value = method.invoke(null);
            // A result that is not an Integer counts as not Wayland.
            wayland = value instanceof Integer platform && platform == GLFW_PLATFORM_WAYLAND_VALUE;
        } catch (Throwable ignored) {
            wayland = false;
        }

        return wayland;
    }

    /**
     * Monitor bounds taken from the video mode, and from the monitor position except on Wayland.
     */
    private record MonitorRect(int x, int y, int w, int h) {
    }

    /**
     * Window position and size as reported by GLFW, with the size floored at 1.
     */
    private record WindowRect(int x, int y, int w, int h) {
    }

    private record WindowSize(int w, int h) {
    }

    private record FramebufferSize(int w, int h) {
    }
}
