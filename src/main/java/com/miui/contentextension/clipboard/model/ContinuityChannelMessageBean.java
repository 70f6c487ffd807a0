/*
 * Holds an NER type code and the clipboard text it goes with, set and read through plain accessors
 * with no checks. The type reads 0 and the text reads null until set.
 */
package com.miui.contentextension.clipboard.model;

public class ContinuityChannelMessageBean {
    private int nerType;
    private String clipboardData;

    public void setNerType(int nerType) {
        this.nerType = nerType;
    }

    public int getNerType() {
        return this.nerType;
    }

    public void setClipboardData(String clipboardData) {
        this.clipboardData = clipboardData;
    }

    public String getClipboardData() {
        return this.clipboardData;
    }
}
