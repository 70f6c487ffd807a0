/*
 * Holds one app entry for the list: a fixed package name and label, a mutable checked state shown
 * by the row's switch, and a PYInfo that stays null until setPyInfo is called. Its view type 11
 * makes the adapter build an app row for it.
 */
package com.miui.contentextension.setting.whitelist.model;

public class BlacklistBean extends BlacklistBaseBean {
    private final String packageName;
    private boolean isChecked;
    private final String label;
    private PYInfo pyInfo;

    public BlacklistBean(String packageName, boolean isChecked, String label) {
        this.packageName = packageName;
        this.isChecked = isChecked;
        this.label = label;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public String getLabel() {
        return label;
    }

    public PYInfo getPyInfo() {
        return pyInfo;
    }

    public void setPyInfo(PYInfo pyInfo) {
        this.pyInfo = pyInfo;
    }

    @Override
    public int getViewType() {
        return 11;
    }
}
