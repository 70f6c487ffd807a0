package com.miui.contentextension.screenshot.partial;

/**
 * Where a touch went down on a shape: outside it, inside it, or on one of its edges or corners.
 * The flags say which edges a drag from that area moves.
 */
public enum TouchAreaEnum {
    OUT_OF_BOUNDS(false, false, false, false),
    INSIDE(false, false, false, false),
    LEFT(true, false, false, false),
    TOP(false, true, false, false),
    RIGHT(false, false, true, false),
    BOTTOM(false, false, false, true),
    LEFT_TOP(true, true, false, false),
    RIGHT_TOP(false, true, true, false),
    LEFT_BOTTOM(true, false, false, true),
    RIGHT_BOTTOM(false, false, true, true);

    final boolean left;
    final boolean top;
    final boolean right;
    final boolean bottom;

    TouchAreaEnum(boolean left, boolean top, boolean right, boolean bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
