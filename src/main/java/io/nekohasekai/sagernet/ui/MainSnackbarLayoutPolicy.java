/*
 * Computes how far above the container's bottom edge a snackbar anchor should sit so that it
 * clears a floating action button and a main button. The occupied height of each present control
 * is measured, and the taller one plus ctaGap wins. When neither control occupies any space, the
 * default margin plus preferredGap is used instead.
 */
package io.nekohasekai.sagernet.ui;

import kotlin.ranges.RangesKt;

public final class MainSnackbarLayoutPolicy {
    public static final MainSnackbarLayoutPolicy INSTANCE = new MainSnackbarLayoutPolicy();

    private MainSnackbarLayoutPolicy() {
    }

    private final int occupiedHeightFromBottom(int parentHeight, Integer childIndex, int childHeight, int childMargin) {
        int marginBottom;
        // A childIndex inside 0 until parentHeight is treated as a position from the top, so the
        // occupied height is the distance down to the bottom: parent 1000 and index 850 give 150.
        if (parentHeight > 0 && childIndex != null && RangesKt.until(0, parentHeight).contains(childIndex.intValue())) {
            int anchoredOffset = parentHeight - childIndex.intValue();
            return anchoredOffset >= 0 ? anchoredOffset : 0;
        }
        // Without a usable index, height and margin are clamped at zero and added, so 56 plus 16
        // gives 72.
        int effectiveHeight = childHeight < 0 ? 0 : childHeight;
        if (childMargin < 0) {
            marginBottom = 0;
        } else {
            marginBottom = childMargin;
        }
        return marginBottom + effectiveHeight;
    }

    public final int anchorBottomMarginPx(int containerHeight, boolean hasFab, Integer fabIndex, int fabHeight, int fabMarginBottom, boolean hasMain, Integer mainIndex, int mainHeight, int mainMarginBottom, int defaultMargin, int ctaGap, int preferredGap) {
        int defaultMarginBottom;
        int ctaExtra;
        int ctaExtra2;
        int mainBottomGap;
        int i = 0;
        int fabOccupied = hasFab ? occupiedHeightFromBottom(containerHeight, fabIndex, fabHeight, fabMarginBottom) : 0;
        int mainOccupied = hasMain ? occupiedHeightFromBottom(containerHeight, mainIndex, mainHeight, mainMarginBottom) : 0;
        int ctaOccupied = Math.max(fabOccupied, mainOccupied);
        if (ctaOccupied > 0) {
            if (ctaGap < 0) {
                ctaExtra2 = 0;
            } else {
                ctaExtra2 = ctaGap;
            }
            // For example, fab 72, main 150 and ctaGap 8 give 158.
            mainBottomGap = ctaOccupied + ctaExtra2;
        } else {
            if (defaultMargin < 0) {
                defaultMarginBottom = 0;
            } else {
                defaultMarginBottom = defaultMargin;
            }
            if (preferredGap < 0) {
                ctaExtra = 0;
            } else {
                ctaExtra = preferredGap;
            }
            mainBottomGap = defaultMarginBottom + ctaExtra;
        }
        // Both addends are clamped to zero or more, so a negative sum can only come from int
        // overflow, which returns 0.
        if (mainBottomGap >= 0) {
            return mainBottomGap;
        }
        return i;
    }
}
