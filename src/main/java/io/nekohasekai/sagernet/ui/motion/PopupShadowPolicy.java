/*
 * Supplies fixed shadow parameters for light and dark popups, plus small geometry helpers for
 * placing and sizing them.
 */
package io.nekohasekai.sagernet.ui.motion;

import kotlin.ranges.RangesKt;

public final class PopupShadowPolicy {
    public static final PopupShadowPolicy INSTANCE = new PopupShadowPolicy();
    private static final PopupShadowSpec LIGHT_SPEC = new PopupShadowSpec(14f, 7.5f, 1.5f, 22, 2.5f, 0.5f, 14);
    private static final PopupShadowSpec DARK_SPEC = new PopupShadowSpec(14f, 8f, 1.5f, 71, 2.5f, 0.5f, 46);

    private PopupShadowPolicy() {
    }

    public static PopupShadowSpec forTheme(boolean dark) {
        return dark ? DARK_SPEC : LIGHT_SPEC;
    }

    /**
     * Gives the source position as a fraction of the padded host width, clamped to
     * minRatio..maxRatio. For example, center 250, size 100, host 300 and padding 10 give (250 -
     * 90) / 320 = 0.5. Negative padding counts as 0 and host size as at least 1, so the divisor is
     * never zero.
     */
    public static float hostPivotRatio(float sourceCenter, int sourceSize, int hostSize, int horizontalPadding, float minRatio, float maxRatio) {
        int padding = Math.max(0, horizontalPadding);
        int contentWidth = padding * 2 + Math.max(1, hostSize);
        float hostX = sourceCenter - (sourceSize - padding);
        return RangesKt.coerceIn(hostX / contentWidth, minRatio, maxRatio);
    }

    public static float maxBottomReachDp(PopupShadowSpec spec) {
        float ambientEnd = spec.getAmbientOffsetYDp() + spec.getAmbientBlurDp() * 1.4f;
        return ambientEnd;
    }
}
