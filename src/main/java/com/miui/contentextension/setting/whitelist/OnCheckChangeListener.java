package com.miui.contentextension.setting.whitelist;

/**
 * Called for both slider flips and whole-row taps, with the adapter position the row was bound at.
 */
public interface OnCheckChangeListener {
    /**
     * CheckBox checkChange listener
     *
     * @param position 当前的位置
     * @param isChecked 白名单状态
     */
    void onCheckBoxChange(int position, boolean isChecked);
}
