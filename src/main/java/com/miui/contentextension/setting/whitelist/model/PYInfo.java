/*
 * Pair of string buffers, py and pyFirst, both empty on creation and filled in place.
 */
package com.miui.contentextension.setting.whitelist.model;

public class PYInfo {
    public StringBuffer py = new StringBuffer();
    public StringBuffer pyFirst = new StringBuffer();
}
