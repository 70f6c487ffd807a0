/*
 * Holds one segmented word and its needBlank flag, filled by the constructor or by Gson from
 * server word lists.
 */
package com.miui.contentextension.data.recognition;

public class WordBean {
    private String word;
    private boolean needBlank;

    public WordBean(String word, boolean needBlank) {
        this.word = word;
        this.needBlank = needBlank;
    }

    /**
     * Never returns null: a missing word, for example from Gson, reads as an empty string.
     */
    public String getWord() {
        return word == null ? "" : word;
    }

    public boolean isNeedBlank() {
        return needBlank;
    }

    @Override
    public String toString() {
        return "WordBean{" +
                "word='" + word + '\'' +
                ", needBlank=" + needBlank +
                '}';
    }
}
