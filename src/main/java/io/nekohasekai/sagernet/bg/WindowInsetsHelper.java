/*
 * Wraps single platform calls in static methods so callers reach them through one place.
 * setSystemBarsAppearance(appearance, mask) changes only the bits set in mask. For example, (16,
 * 16) sets bit 16 and (0, 16) clears it, leaving other appearance bits untouched.
 */
package io.nekohasekai.sagernet.bg;

public abstract class WindowInsetsHelper {
    public static void setAppearanceBits16(android.view.WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(16, 16);
    }

    public static void clearAppearanceBits16(android.view.WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, 16);
    }

    public static void clearAppearance(android.view.WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, 0);
    }

    public static void clearAppearanceBits8(android.view.WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, 8);
    }

    /**
     * A null package name selects the calling app's own package, and 0 for both pid and maximum
     * count returns every recorded exit reason.
     */
    public static java.util.List getHistoricalExitReasons(android.app.ActivityManager activityManager) {
        return activityManager.getHistoricalProcessExitReasons(null, 0, 0);
    }

    public static void setAppearanceBits8(android.view.WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(8, 8);
    }
}
