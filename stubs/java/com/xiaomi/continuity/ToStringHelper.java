// Stand-in for the continuity SDK's toString helper: a StringBuilder that starts with the given text.
package com.xiaomi.continuity;

public final class ToStringHelper {
    public static StringBuilder start(String head) {
        return new StringBuilder(head);
    }

    public static StringBuilder newStringBuilder(String head) {
        return new StringBuilder(head);
    }
}
