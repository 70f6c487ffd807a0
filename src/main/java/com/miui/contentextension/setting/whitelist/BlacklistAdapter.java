/*
 * Feeds a card-style RecyclerView from a flat list of beans. Each bean's view type picks its
 * holder: 10 builds a header with a pluralized count, 11 builds an app row with icon, title,
 * optional summary and a sliding switch, and any other type gets an empty placeholder view. Each
 * app row's switch carries its adapter position as a tag. A switch flip or a tap on the row
 * reports that position and the new state to the one OnCheckChangeListener given at construction.
 * updateData replaces the whole list, while updateGroupName edits header counts in place.
 */
package com.miui.contentextension.setting.whitelist;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miui.contentextension.App;
import com.miui.contentextension.R;
import com.miui.contentextension.data.common.ContentExtensionConfig;
import com.miui.contentextension.setting.whitelist.model.BlacklistBaseBean;
import com.miui.contentextension.setting.whitelist.model.BlacklistBean;
import com.miui.contentextension.setting.whitelist.model.BlacklistHeaderBean;
import com.miui.contentextension.utils.AppInfoCaches;
import com.miui.contentextension.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import miuix.recyclerview.card.CardGroupAdapter;
import miuix.slidingwidget.widget.SlidingButton;

public class BlacklistAdapter extends CardGroupAdapter<BlacklistAdapter.BlacklistBaseHolder> {

    /**
     * Receives every switch change from both listeners below; what a position means is up to the
     * caller.
     */
    private final OnCheckChangeListener mListener;
    /**
     * Replaced wholesale by updateData; header beans inside it are edited in place by
     * updateGroupName.
     */
    private final List<BlacklistBaseBean> mData = new ArrayList<>();
    private final AppInfoCaches mAppInfoCaches;

    /**
     * Shared by all app rows and attached to each switch. It forwards only when the switch holds
     * an Integer tag, which bindData sets to the row's adapter position.
     */
    private final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Object tag = buttonView.getTag();
            if (tag instanceof Integer) {
                mListener.onCheckBoxChange((int) tag, isChecked);
            }
        }
    };

    /**
     * Set on the whole row view, so tapping anywhere on the row flips its switch. A disabled
     * switch, or one without an Integer tag, is left alone.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View slidingButton = v.findViewById(R.id.sliding_button);
            if (slidingButton instanceof CompoundButton && slidingButton.isEnabled()) {
                CompoundButton compoundButton = (CompoundButton) slidingButton;
                Object tag = compoundButton.getTag();
                if (tag instanceof Integer) {
                    // Flips the state first and then reports the value read back from the switch,
                    // so the listener sees the state after the toggle.
                    compoundButton.setChecked(!compoundButton.isChecked());
                    mListener.onCheckBoxChange((int) tag, compoundButton.isChecked());
                }
            }
        }
    };

    public BlacklistAdapter(OnCheckChangeListener onCheckBoxChangeListener, AppInfoCaches appInfoCaches) {
        this.mListener = onCheckBoxChangeListener;
        this.mAppInfoCaches = appInfoCaches;
    }

    @Override
    public void setHasStableIds() {
        // do nothing
    }

    // 头部视图单独成组
    @Override
    public int getItemViewGroup(int position) {
        // Headers get Integer.MIN_VALUE so each one forms its own group, while all other rows
        // share group 0. For example, the list [header, app, app] yields the groups MIN_VALUE, 0,
        // 0.
        return getItemViewType(position) == 10 ? Integer.MIN_VALUE : 0;
    }

    @Override
    public BlacklistBaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BlacklistBaseHolder blacklistBaseHolder;
        // View types come from the beans: 11 from BlacklistBean and 10 from BlacklistHeaderBean.
        switch (viewType) {
            case 11:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.whitelist_item, parent, false);
                blacklistBaseHolder = new ViewHolder(view, listener, mAppInfoCaches, onClickListener);
                break;
            case 10:
                View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_app_behavior_header, parent, false);
                blacklistBaseHolder = new HeaderHolder(header);
                break;
            default:
                // Unknown types get a bare View, whose inherited bindData only logs an error.
                blacklistBaseHolder = new BlacklistBaseHolder(new View(parent.getContext()));
                break;
        }
        return blacklistBaseHolder;
    }

    @Override
    public void onBindViewHolder(BlacklistBaseHolder holder, int position) {
        holder.bindData(mData.get(position));
    }

    //子项个数
    @Override
    public int getItemCount() {
        return mData.size();
    }

    //控制不同的item类型
    @Override
    public int getItemViewType(int position) {
        // Delegates to the bean, so both onCreateViewHolder and getItemViewGroup follow whatever
        // type the bean reports.
        return mData.get(position).getViewType();
    }

    public void updateData(List<? extends BlacklistBaseBean> list) {
        mData.clear();
        mData.addAll(list);
        // Full refresh, because the old and new lists are not compared.
        notifyDataSetChanged();
    }

    public BlacklistBean getPositionData(int position) {
        // Returns null for a position at or beyond the item count; otherwise the entry is cast to
        // BlacklistBean.
        return position < getItemCount() ? (BlacklistBean) mData.get(position) : null;
    }

    /**
     * Moves one unit of count between headers. Each header whose isChecked equals the argument
     * gains one, every other header loses one, and each header is redrawn. With headers (true, 3)
     * and (false, 5), updateGroupName(true) gives 4 and 4, so the total stays at 8.
     */
    public void updateGroupName(boolean isHeaderChecked) {
        for (int index = 0; index < getItemCount(); index++) {
            if (mData.get(index) instanceof BlacklistHeaderBean) {
                BlacklistHeaderBean headerBean = (BlacklistHeaderBean) mData.get(index);
                if (headerBean.isChecked == isHeaderChecked) {
                    headerBean.mCount += 1;
                } else {
                    headerBean.mCount -= 1;
                }
                notifyItemChanged(index);
            }
        }
    }

    public static class BlacklistBaseHolder extends RecyclerView.ViewHolder {

        public BlacklistBaseHolder(View itemView) {
            super(itemView);
        }

        /**
         * Fallback for holders that have no layout to fill.
         */
        public void bindData(BlacklistBaseBean bean) {
            LogUtils.e("Taplus.BlacklistBaseHolder", "should implementation BlacklistBaseHolder bindData method");
        }

    }

    public static class ViewHolder extends BlacklistBaseHolder {
        public ImageView imageView;
        public TextView titleView;
        public TextView summaryView;
        public SlidingButton slidingButton;
        private final AppInfoCaches appInfoCaches;

        public ViewHolder(View itemView, CompoundButton.OnCheckedChangeListener changeListener, AppInfoCaches appInfoCaches, View.OnClickListener clickListener) {
            super(itemView);
            itemView.setOnClickListener(clickListener);
            imageView = itemView.findViewById(R.id.icon);
            titleView = itemView.findViewById(R.id.title);
            summaryView = itemView.findViewById(R.id.summary);
            slidingButton = itemView.findViewById(R.id.sliding_button);
            this.appInfoCaches = appInfoCaches;
            // The shared change listener is attached once here and reused across every rebind of
            // this holder.
            slidingButton.setOnPerformCheckedChangeListener(changeListener);
        }

        @Override
        public void bindData(BlacklistBaseBean bean) {
            // Non-app beans are ignored, so a mismatched bind leaves the row as it was.
            if (!(bean instanceof BlacklistBean)) {
                return;
            }
            BlacklistBean item = (BlacklistBean) bean;
            titleView.setText(item.getLabel());
            // Stores the current position so both listeners can report which row changed. It is
            // refreshed on every bind because rows are recycled.
            slidingButton.setTag(getAdapterPosition());
            // This one config lookup decides three things below: title gravity, summary visibility
            // and row height.
            boolean needShowBottom = ContentExtensionConfig.getInstance(App.getInstance()).needShowBottomRemind(item.getPackageName());
            titleView.setGravity(needShowBottom ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL);
            summaryView.setVisibility(needShowBottom ? View.VISIBLE : View.GONE);
            // Icon loading is handed to the cache, with this ImageView as the target.
            appInfoCaches.loadAppInfoByThread(imageView, item.getPackageName());
            slidingButton.setChecked(item.isChecked());
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            // Uses the 76dp resource when the summary line shows and the 64dp resource otherwise.
            layoutParams.height = itemView.getContext().getResources().getDimensionPixelOffset(needShowBottom ? R.dimen.dp_76 : R.dimen.dp_64);
            itemView.setLayoutParams(layoutParams);
        }
    }

    public static class HeaderHolder extends BlacklistBaseHolder {

        private final TextView countTv;

        public HeaderHolder(View itemView) {
            super(itemView);
            countTv = itemView.findViewById(R.id.header_title);
        }

        @Override
        public void bindData(BlacklistBaseBean bean) {
            if (bean instanceof BlacklistHeaderBean) {
                BlacklistHeaderBean blacklistHeaderBean = (BlacklistHeaderBean) bean;
                // isChecked picks the added or not-added plural, and mCount is both the quantity
                // and the format argument. A header (true, 3) shows the added plural's form for 3.
                countTv.setText(getCountText(blacklistHeaderBean.isChecked, blacklistHeaderBean.mCount));
            }
        }

        private String getCountText(final boolean isChecked, int count) {
            return countTv.getContext().getResources().getQuantityString(isChecked ? R.plurals.settings_added_blacklist_title : R.plurals.settings_no_added_blacklist_title, count, count);
        }

    }

}
