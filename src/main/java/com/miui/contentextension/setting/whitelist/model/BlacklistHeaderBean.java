/*
 * Header entry: isChecked picks its title text, mCount is changed in place by the adapter, and
 * view type 10 gives it its own card group.
 */
package com.miui.contentextension.setting.whitelist.model;

public class BlacklistHeaderBean extends BlacklistBaseBean {

    public boolean isChecked;
    public int mCount;

    public BlacklistHeaderBean(boolean isChecked, int count) {
        this.isChecked = isChecked;
        this.mCount = count;
    }

    @Override
    public int getViewType() {
        return 10;
    }
}
