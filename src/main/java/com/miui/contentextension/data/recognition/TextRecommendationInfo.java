/*
 * Model of one recommendation card. Gson fills it from the server's "cards" array by field name,
 * through the no-argument constructor. The setters record position, exposure, reselection and
 * app-open state on the same object. SubTitle holds one line of subtitle text with its light and
 * dark colour strings.
 */
package com.miui.contentextension.data.recognition;

import java.util.ArrayList;
import java.util.List;

public class TextRecommendationInfo {
    private int position;
    /**
     * These defaults also hold for cards built by Gson, since Gson runs the initializers when it
     * creates the object through the no-argument constructor.
     */
    private boolean isExposed = false;
    private boolean canOpenWithApp = false;
    private boolean isReselected = false;
    private String reselectedWay = "";

    private String title;
    private List<SubTitle> subTitle;
    private String packageName;
    private String mid;
    private String detailUrl;
    private String sourceIcon;
    private String intent;
    /**
     * Read and written through getCategory and setCategory; default Gson matches this field name
     * itself against the JSON.
     */
    private String cat;
    private boolean commercialize;
    private String deviceType;
    private String commercializePackage;

    public TextRecommendationInfo() {
        // for gson init
    }

    /**
     * Builds a card from only an intent and a detail URL; every other field keeps its default or
     * null.
     */
    public TextRecommendationInfo(String intent, String detailUrl) {
        this.intent = intent;
        this.detailUrl = detailUrl;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isExposed() {
        return isExposed;
    }

    public void setExposed(boolean exposed) {
        this.isExposed = exposed;
    }

    public boolean isCanOpenWithApp() {
        return canOpenWithApp;
    }

    public void setCanOpenWithApp(boolean canOpenWithApp) {
        this.canOpenWithApp = canOpenWithApp;
    }

    public boolean isReselected() {
        return isReselected;
    }

    public void setReselected(boolean reselected) {
        isReselected = reselected;
    }

    public String getReselectedWay() {
        return reselectedWay;
    }

    public void setReselectedWay(String reselectedWay) {
        this.reselectedWay = reselectedWay;
    }

    public String getTitle() {
        return title;
    }

    public List<SubTitle> getSubTitle() {
        // A missing list yields a fresh empty list that is not stored, so adding to it leaves the
        // card unchanged.
        return subTitle == null ? new ArrayList<>() : subTitle;
    }

    public String getSubTitleDesc() {
        // Returns the first subtitle's title, or an empty string when the list is null or empty or
        // its first element is null.
        if (subTitle != null && subTitle.size() > 0 && subTitle.get(0) != null) {
            return subTitle.get(0).getTitle();
        }
        return "";
    }

    public String getSourceIcon() {
        return sourceIcon;
    }

    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    public String getIntent() {
        return intent;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getMid() {
        return mid;
    }

    public String getCategory() {
        return cat;
    }

    public void setCategory(String category) {
        this.cat = category;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public boolean getCommercialize() {
        return commercialize;
    }

    public String getCommercializePackage() {
        return commercializePackage;
    }

    public void setCommercializePackage(String commercializePackage) {
        this.commercializePackage = commercializePackage;
    }

    public static class SubTitle {
        private String title;
        private String color;
        private String darkColor;

        public String getTitle() {
            return title;
        }

        public String getColor() {
            return color;
        }

        public String getDarkColor() {
            return darkColor;
        }
    }
}
