/*
 * Declares an empty final class with no fields or methods.
 */
package com.miui.contentextension.utils;

public final class DisplayCaptureUtils$$ExternalSyntheticApiModelOutline0 {
}
