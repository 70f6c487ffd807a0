/*
 * One check box row of the blacklist screen, drawn with its own layout. Each time it is bound, it
 * looks up its icon and title views and asks the shared AppInfoCaches to fill them for its
 * package.
 */
package com.miui.contentextension.setting.preference;

import android.content.Context;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

import com.miui.contentextension.R;
import com.miui.contentextension.utils.AppInfoCaches;
import com.miui.contentextension.view.RoundImageView;

public class BlacklistItemPreference extends CheckBoxPreference {
    public RoundImageView mIcon;
    public TextView mTitle;
    private String mPackageName;
    private AppInfoCaches mAppInfoCaches;
    public BlacklistItemPreference(Context context, AppInfoCaches appInfoCaches) {
        super(context);
        setLayoutResource(R.layout.blacklist_item_preference);
        mAppInfoCaches = appInfoCaches;
    }

    /**
     * Must be set before the row is bound, since onBindViewHolder passes it to the cache.
     */
    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Looked up on every bind, because the holder's views can change between binds.
        mIcon = (RoundImageView) holder.findViewById(R.id.icon);
        mIcon.setType("round_corner");
        mTitle = (TextView) holder.findViewById(R.id.title);
        mAppInfoCaches.loadAppInfoByThread(mIcon, mTitle, mPackageName);
    }
}
