/*
 * Builds the list of share targets for an intent and pages them, five icons per page, into a
 * pager. reBuildList queries the package manager for a fixed set of preset activities first, then
 * for every activity matching the intent. It drops blacklisted, unexported or permission-guarded
 * targets and keeps the first entry per package and activity. instantiateItem and refreshItem bind
 * each page's cells to list slots, reusing pages released by destroyItem, while ResolveInfoLoader
 * fills icons and labels from its cache or an AsyncTask and discards results whose cell has since
 * been rebound. A cell click hands its ShareComponent to the listener, which release clears.
 */
package com.miui.contentextension.share;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.contentextension.R;
import com.miui.contentextension.share.sdk.ShareDelegate;
import com.miui.contentextension.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ResolverAdapter extends PagerAdapter {
    private static final String TAG = "ResolverAdapter";
    /**
     * Also the number of cells inflated per page and the divisor used by getCount and convertPos.
     */
    private static final int ITEMS_PER_PAGE = 5; // 每页展示的icon数量

    /**
     * Preset targets queried before the generic lookup; because deduplication keeps the first
     * match, these entries and their adjusted intents win over the same activity found
     * generically.
     */
    private static List<Component> defaultShareComponents = new ArrayList<>();
    /**
     * Packages whose activities filterShareComponentList removes even when they resolve.
     */
    private static Set<String> sBlackList;
    private ShareChooserLayout.OnIntentSelectedListener mListener;
    private Context mContext;
    private Intent mTarIntent;
    private Bundle mShareConfig;
    private List<ShareComponent> mShareComponents = new ArrayList<>();
    /**
     * Pages removed by destroyItem, held weakly so the cache does not keep views alive;
     * generatorChooserItem takes from the front.
     */
    private LinkedList<WeakReference<View>> mCachedViews = new LinkedList<>();
    private ResolveInfoLoader mLoader;

    static {
        defaultShareComponents.add(new Component("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", 0));
        defaultShareComponents.add(new Component("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI", 1));
        defaultShareComponents.add(new Component("com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity", 2));
        defaultShareComponents.add(new Component("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity", 3));
        defaultShareComponents.add(new Component("com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity", 4));

        sBlackList = new HashSet<>();
        sBlackList.add("com.android.bluetooth");
        sBlackList.add("com.xiaomi.midrop");
        sBlackList.add("com.autonavi.minimap");
        sBlackList.add("com.Qunar");
        sBlackList.add("com.ximalaya.ting.android");
        sBlackList.add("cn.wps.moffice_eng");
        sBlackList.add("com.linkedin.android");
    }

    ResolverAdapter(Context context, Intent intent) {
        this.mContext = context;
        this.mTarIntent = intent;
        mLoader = new ResolveInfoLoader();
        mShareConfig = ShareUtil.getShareConfig(context);

        // The list is built eagerly so getCount is valid as soon as the adapter exists;
        // mShareConfig must be set before this, since each ShareComponent reads it when
        // constructed.
        reBuildList();
    }

    /**
     * Two resolutions are the same target when package name and activity class both match; used by
     * deduplication and by ShareComponent.equals.
     */
    private static boolean isSameResolvedInfo(ResolveInfo r1, ResolveInfo r2) {
        return TextUtils.equals(r1.activityInfo.packageName, r2.activityInfo.packageName)
                && TextUtils.equals(r1.activityInfo.name, r2.activityInfo.name);
    }

    /**
     * Clearing the loader's view mapping means tasks still running find no match and their results
     * are not applied; dropping the listener makes later clicks do nothing.
     */
    public void release() {
        mLoader.release();
        mListener = null;
    }

    public void setOnIntentSelectedListener(ShareChooserLayout.OnIntentSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Reruns the whole query from an empty list; filtering and deduplication are skipped when
     * nothing resolved, and the deduplicated copy replaces mShareComponents at the end.
     */
    public void reBuildList() {
        mShareComponents.clear();
        long startTime = System.currentTimeMillis();
        queryIntentActivities(mContext, mTarIntent);
        if (mShareComponents.size() > 0) {
            filterShareComponentList(mShareComponents);
            List<ShareComponent> resultComponents = new ArrayList<>();
            deduplicateShareComponents(resultComponents, mShareComponents);
            mShareComponents = resultComponents;
        }
        long endTime = System.currentTimeMillis();
        LogUtils.i(TAG, "reBuildList cost %d ms", endTime - startTime);
    }

    private void queryIntentActivities(Context context, Intent tarIntent) {
        PackageManager pm = context.getPackageManager();
        for (Component component : defaultShareComponents) {
            // Each preset gets its own copy of the caller's intent so the type changes below do
            // not leak into the generic query.
            Intent targetIntent = new Intent(tarIntent);
            // For this one package the share goes out as plain text with the stream extra removed;
            // every other preset is queried as an image share.
            if (TextUtils.equals(component.mPackageName, "com.tencent.mobileqq")) {
                targetIntent.setType("text/plain");
                targetIntent.removeExtra(Intent.EXTRA_STREAM);
            } else {
                targetIntent.setType("image/*");
            }

            // Naming the class makes the query explicit, so it returns at most that one activity,
            // or an empty list when it is not installed or does not match.
            targetIntent.setClassName(component.mPackageName, component.mClassName);
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(targetIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resolveInfos) {
                mShareComponents.add(new ShareComponent(targetIntent, resolveInfo));
            }
        }

        // Removes the stream extra from the caller's own intent object, not a copy, before the
        // generic query; a later reBuildList therefore starts from an intent without it.
        tarIntent.removeExtra(Intent.EXTRA_STREAM);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(tarIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resolveInfos) {
            // Generic matches are appended after the presets, which fixes their order in the
            // pager.
            mShareComponents.add(new ShareComponent(tarIntent, resolveInfo));
        }
    }

    private void filterShareComponentList(List<ShareComponent> list) {
        if (list == null) {
            return;
        }

        // Removing at i shifts the next element into slot i, so i is stepped back to check it;
        // removing index 2 of 6 moves the old index 3 to 2, which is visited next.
        for (int i = 0; i < list.size(); i++) {
            ResolveInfo resolveInfo = list.get(i).getResolveInfo();
            if (sBlackList.contains(resolveInfo.activityInfo.packageName)) {
                list.remove(i);
                --i;
            } else if (!resolveInfo.activityInfo.exported) {
                // 未导出的组件不展示在列表中
                list.remove(i);
                --i;
            } else {
                // A target that declares a permission stays only if this process holds that
                // permission.
                String permission = resolveInfo.activityInfo.permission;
                if (permission != null) {
                    if (mContext.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                        list.remove(i);
                        --i;
                    }
                }
            }
        }
    }

    /**
     * Keeps the first ShareComponent for each package and activity pair, preserving order: [A
     * preset, B, A generic] becomes [A preset, B]. The scan compares each entry against every kept
     * one.
     */
    private void deduplicateShareComponents(List<ShareComponent> result, List<ShareComponent> list) {
        for (int i = 0; i < list.size(); i++) {
            ResolveInfo info1 = list.get(i).getResolveInfo();
            boolean exists = false;
            for (int j = 0; j < result.size(); j++) {
                ResolveInfo info2 = result.get(j).getResolveInfo();
                if (isSameResolvedInfo(info1, info2)) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                result.add(list.get(i));
            }
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page comes from the cache when a live one remains, otherwise it is inflated fresh;
        // either way refreshItem rebinds all of its cells to this position before it is added.
        View itemView = generatorChooserItem(container);
        refreshItem(itemView, position);
        container.addView(itemView);

        return itemView;
    }

    private View generatorChooserItem(ViewGroup container) {
        // Entries whose view was already collected are discarded until a live one is found or the
        // queue is empty.
        while (!mCachedViews.isEmpty()) {
            WeakReference<View> ref = mCachedViews.remove();
            View v = ref != null ? ref.get() : null;
            if (v != null) {
                return v;
            }
        }

        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // attachToRoot is false because instantiateItem adds the page to the container itself
        // after binding it.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.share_chooser_page, container, false);
        // Every page gets the full set of cells; refreshItem hides those that fall past the end of
        // the list.
        for (int i = 0; i < ITEMS_PER_PAGE; i++) {
            View view = inflater.inflate(R.layout.share_chooser_item_view, rootView, false);
            rootView.addView(view);
        }

        return rootView;
    }

    @Override
    public void refreshItem(Object obj, int position) {
        ViewGroup rootView = (ViewGroup) obj;
        int childCount = rootView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = rootView.getChildAt(i);
            // The holder is created once per cell and kept in its tag, so recycled pages skip the
            // view lookups.
            CellHolder holder = (CellHolder) child.getTag();
            if (holder == null) {
                holder = new CellHolder();
                holder.mIcon = child.findViewById(R.id.chooser_dialog_cell_icon);
                holder.mText = child.findViewById(R.id.chooser_dialog_cell_text);
                child.setTag(holder);
            }

            int pos = convertPos(position, i);
            // With 12 targets, page 2 covers indexes 10 to 14, so cells 0 and 1 show and cells 2
            // to 4 become invisible with no click handler; INVISIBLE rather than GONE keeps the
            // shown cells in their slots.
            if (pos >= 0 && pos < mShareComponents.size()) {
                ShareComponent info = mShareComponents.get(pos);
                // Icon and label reload only when the cell now shows a different target or has no
                // drawable yet; otherwise just the holder's reference is updated.
                if (holder.needRefresh(info)) {
                    holder.mInfo = info;
                    mLoader.loadInfo(rootView.getContext(), holder.mIcon, holder.mText, holder.mInfo.getResolveInfo(), true);
                } else {
                    holder.mInfo = info;
                }
                // The holder itself is the click handler and reports whichever component it last
                // bound.
                child.setOnClickListener(holder);
                child.setVisibility(View.VISIBLE);
            } else {
                child.setOnClickListener(null);
                child.setVisibility(View.INVISIBLE);
            }
        }
        // getItemPosition reads this page index back.
        rootView.setTag(R.id.key_page_index, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // The removed page is queued for reuse by a later instantiateItem.
        mCachedViews.add(new WeakReference<>(view));
    }

    @Override
    public int getCount() {
        int count = mShareComponents.size();
        // Ceiling division: 12 targets give 12 / 5 + 1 = 3 pages, 10 give exactly 2, and none give
        // 0.
        int page = count % ITEMS_PER_PAGE == 0 ? count / ITEMS_PER_PAGE : (count / ITEMS_PER_PAGE + 1);
        return page;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getItemPosition(Object object) {
        View view = (View) object;
        // Reads the index refreshItem stored; a page whose index is still below the page count
        // gets -3, one past it after the list shrank gets -2, e.g. with 2 pages left the page
        // tagged 2 gets -2.
        int pageIndex = (int) view.getTag(R.id.key_page_index);
        if (pageIndex < getCount()) {
            return -3;
        } else {
            return -2;
        }
    }

    private int convertPos(int position, int i) {
        // Flat list index of cell i on a page: page 2, cell 3 is 2 * 5 + 3 = 13.
        return position * ITEMS_PER_PAGE + i;
    }

    /**
     * Pairs a resolved activity with the intent that launches it and the delegate that performs
     * the share; equality and hash follow the package and activity name, and it reads the
     * adapter's context and config, which is why it is an inner class.
     */
    public class ShareComponent {
        private ResolveInfo mResolveInfo;
        private Intent mShareIntent;
        private ShareDelegate mShareDelegate;

        public ShareComponent(Intent intent, ResolveInfo resolveInfo) {
            mResolveInfo = resolveInfo;
            // The copy gets an explicit component, so the query intent stays unchanged and the
            // share is addressed only to this activity.
            mShareIntent = new Intent(intent);
            ActivityInfo activityInfo = mResolveInfo.activityInfo;
            ComponentName componentName = new ComponentName(
                    activityInfo.applicationInfo.packageName, activityInfo.name);
            mShareIntent.setComponent(componentName);

            mShareDelegate = ShareUtil.getShareDelegate(mContext, mResolveInfo, mShareConfig);
        }

        public void startShare() {
            mShareDelegate.share(mShareIntent);
        }

        public ResolveInfo getResolveInfo() {
            return mResolveInfo;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            if (obj instanceof ShareComponent) {
                return ResolverAdapter.isSameResolvedInfo(getResolveInfo(), ((ShareComponent) obj).getResolveInfo());
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same package and class pair that equals compares, keeping the two
            // consistent.
            ActivityInfo activityInfo = mResolveInfo.activityInfo;
            return (activityInfo.packageName + activityInfo.name).hashCode();
        }
    }

    /**
     * A preset target: the package and activity class to query explicitly; equality compares those
     * two fields.
     */
    private static class Component {
        String mPackageName;
        String mClassName;
        int order;

        Component(String pkgName, String className, int order) {
            init(pkgName, className);
            this.order = order;
        }

        private void init(String pkgName, String className) {
            this.mPackageName = pkgName;
            this.mClassName = className;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Component) {
                Component component = (Component) obj;
                return mPackageName.equals(component.mPackageName) && mClassName.equals(component.mClassName);
            } else {
                return false;
            }
        }
    }


    /**
     * Per-cell view holder stored in the cell's tag; it also serves as the cell's click handler.
     */
    private class CellHolder implements View.OnClickListener {
        public ImageView mIcon;
        public TextView mText;
        public ShareComponent mInfo;

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The listener is read at click time, so clicks after release reach nobody.
                mListener.onIntentSelected(mInfo);
            }
        }

        public boolean needRefresh(ShareComponent info) {
            // On first bind mInfo is null and info.equals(null) is false, so a fresh cell always
            // loads; an empty icon also forces a load, e.g. when an earlier load produced no
            // drawable.
            return !info.equals(mInfo) || mIcon.getDrawable() == null;
        }
    }

    /**
     * Loads cell icons and labels off the main thread and caches them per target. mCacheKey maps
     * each icon view's hash to the target it was last asked to show, and a finished load is
     * applied only if that mapping still names its target, so a cell rebound mid-load never shows
     * the older result.
     */
    private static class ResolveInfoLoader {
        private Map<Integer, String> mCacheKey = Collections.synchronizedMap(
                new HashMap<Integer, String>());
        /**
         * Results by target key; unlike mCacheKey it is not synchronized, and only loadInfo, the
         * result path and release touch it, never the background step.
         */
        private Map<String, LoadResult> mCacheResult = new HashMap<>();

        // key 由包名 和 类名拼接而成，唯一标识ResolveInfo
        private static String generateKey(ResolveInfo info) {
            StringBuilder builder = new StringBuilder();
            if (info != null) {
                builder.append(info.activityInfo.packageName);
                builder.append("#");
                builder.append(info.activityInfo.name);
            }

            return builder.toString();
        }

        public void release() {
            try {
                mCacheKey.clear();
                mCacheResult.clear();
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void loadInfo(Context context, ImageView imgIcon, TextView textView, ResolveInfo info, boolean useCustomIcon) {
            if (info == null) {
                return;
            }

            final String key = generateKey(info);
            // The view mapping is written before the cache lookup, so a load still running for
            // this view's previous target will fail the match in needApplyResult.
            LoadingInfo loadingInfo = new LoadingInfo(imgIcon, textView, info, useCustomIcon);
            mCacheKey.put(loadingInfo.getViewId(), key);
            LoadResult result = mCacheResult.get(key);
            if (result != null) {
                // A cached result is pointed at the new views before being applied; the one result
                // object is shared by every cell showing that target.
                result.setLoadingInfo(loadingInfo);
                setResult(result);
                LogUtils.d(TAG, "load from cache");
            } else {
                LogUtils.d(TAG, "load from file");
                submit(context, loadingInfo);
            }
        }

        private void submit(Context context, LoadingInfo info) {
            LogUtils.debugData(TAG, "info = " + info);

            // Each cache miss starts its own AsyncTask; two requests for the same uncached key
            // each run a load, and the later result replaces the cache entry.
            new LoadTask(context).execute(info);
        }

        private void setResult(LoadResult result) {
            if (needApplyResult(result)) {
                ImageView icon = result.mLoadingInfo.getIconView();
                if (icon != null) {
                    if (icon instanceof CircleImageView) {
                        // Bundled drawables fill the circle as they are, while icons loaded from
                        // the app are drawn with an inset of -10.
                        int inset = result.mIsCustomIcon ? 0 : -10;
                        ((CircleImageView) icon).setDrawableInset(inset, false);
                    }
                    icon.setImageDrawable(result.mIcon);
                }

                TextView label = result.mLoadingInfo.getLabelView();
                if (label != null) {
                    label.setText(result.mLabel);
                }

                // The mapping is removed once applied, so a later result for this view has nothing
                // to match unless loadInfo maps the view again.
                mCacheKey.remove(result.mLoadingInfo.getViewId());
            }
        }

        private boolean needApplyResult(LoadResult result) {
            if (result == null || result.mLoadingInfo == null) {
                return false;
            } else {
                // Every finished result is cached, even one about to be rejected, so rebinding a
                // cell to that target later hits the cache.
                mCacheResult.put(generateKey(result.mLoadingInfo.mResolve), result);

                // Example: a cell asked for A, then for B; A finishes and is cached, but the
                // mapping for that cell now holds B, so A is not shown.
                return TextUtils.equals(generateKey(result.mLoadingInfo.mResolve), mCacheKey.get(result.mLoadingInfo.getViewId()));
            }
        }

        private class LoadTask extends AsyncTask<LoadingInfo, Void, LoadResult> {
            /**
             * The context is held weakly so a pending task does not keep it alive; once it is gone
             * the loads yield null icon and label.
             */
            private WeakReference<Context> mContextRef;

            LoadTask(Context context) {
                mContextRef = new WeakReference<>(context);
            }

            @Override
            protected LoadResult doInBackground(LoadingInfo... loadingInfos) {
                LoadingInfo info = loadingInfos[0];
                LoadResult result = null;
                if (info != null) {
                    IconResult iconResult = loadIcon(info);
                    CharSequence label = loadLabel(info.mResolve);
                    // loadIcon always returns an IconResult, though its drawable may be null.
                    result = new LoadResult(iconResult.drawable, label, iconResult.isCustomIcon);
                    result.setLoadingInfo(info);
                }

                return result;
            }

            @Override
            protected void onPostExecute(LoadResult result) {
                // onPostExecute runs on the main thread, where the views may be touched.
                setResult(result);
            }

            private IconResult loadIcon(LoadingInfo info) {
                // Starts true, so a failed or context-less load reports a custom icon with a null
                // drawable; only the default branch clears it.
                boolean useCustomIcon = true;
                Drawable icon = null;
                try {
                    ResolveInfo resolveInfo = info.mResolve;
                    Context context = mContextRef.get();
                    if (context != null) {
                        String className = resolveInfo.activityInfo.name;
                        String pkgName = resolveInfo.activityInfo.packageName;
                        // Known preset activities use bundled drawables; any other activity gets
                        // its own icon from the package manager.
                        switch (className) {
                            case "com.tencent.mm.ui.tools.ShareImgUI":
                                icon = context.getDrawable(R.drawable.ic_share_wechat);
                                break;
                            case "com.tencent.mm.ui.tools.ShareToTimeLineUI":
                                icon = context.getDrawable(R.drawable.ic_share_wechat_moments);
                                break;
                            case "com.tencent.mobileqq.activity.JumpActivity":
                                // The bundled drawable is used only for this package; another
                                // package with this class name leaves the icon null.
                                if (TextUtils.equals(pkgName, "com.tencent.mobileqq")) {
                                    icon = context.getDrawable(R.drawable.ic_share_qq);
                                }
                                break;
                            case "com.sina.weibo.composerinde.ComposerDispatchActivity":
                                icon = context.getDrawable(R.drawable.ic_share_weibo);
                                break;
                            case "com.qzone":
                                icon = context.getDrawable(R.drawable.ic_share_qzone);
                                break;
                            default:
                                PackageManager pm = context.getPackageManager();
                                useCustomIcon = false;
                                icon = resolveInfo.loadIcon(pm);
                                break;
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "loadIcon", e);
                }
                return new IconResult(icon, useCustomIcon);
            }

            private CharSequence loadLabel(ResolveInfo resolveInfo) {
                Context context = mContextRef.get();
                if (context != null) {
                    try {
                        Resources res = context.getResources();
                        // Looks for a string resource in this app named after the package and
                        // activity joined by an underscore, so the app can override a target's
                        // label; if none exists or the lookup throws, the system label is used.
                        String labelName = resolveInfo.activityInfo.packageName + "_" + resolveInfo.activityInfo.name;
                        int id = res.getIdentifier(labelName, "string", context.getPackageName());
                        LogUtils.debugData(TAG, "loadLabel, id = " + id);
                        if (id != 0) {
                            return res.getString(id);
                        }
                    }catch (Exception e) {
                        // do nothing
                    }

                    PackageManager pm = context.getPackageManager();
                    return resolveInfo.loadLabel(pm);
                } else {
                    return null;
                }
            }
        }

        private static class LoadResult {
            final Drawable mIcon;
            final CharSequence mLabel;
            final boolean mIsCustomIcon;
            /**
             * Not final: a cached result is pointed at new views each time it is reused.
             */
            LoadingInfo mLoadingInfo;

            public LoadResult(Drawable icon, CharSequence label, boolean useCustomIcon) {
                mIcon = icon;
                mLabel = label;
                mIsCustomIcon = useCustomIcon;
            }

            LoadResult setLoadingInfo(LoadingInfo info) {
                mLoadingInfo = info;
                return this;
            }
        }

        private class IconResult {
            final Drawable drawable;
            final boolean isCustomIcon;

            public IconResult(Drawable drawable, boolean isCustomIcon) {
                this.drawable = drawable;
                this.isCustomIcon = isCustomIcon;
            }
        }

        /**
         * One load request; the views are held weakly so a queued load does not keep a recycled
         * page alive.
         */
        private static class LoadingInfo {
            final WeakReference<ImageView> mIcon;
            final WeakReference<TextView> mLabel;
            final ResolveInfo mResolve;
            final boolean mUseCustomIcon;

            public LoadingInfo(ImageView icon, TextView label, ResolveInfo resolve, boolean useCustomIcon) {
                mIcon = new WeakReference<>(icon);
                mLabel = new WeakReference<>(label);
                mResolve = resolve;
                mUseCustomIcon = useCustomIcon;
            }

            public int getViewId() {
                ImageView icon = getIconView();
                // The icon view's hash is the view key in mCacheKey; a collected view yields 0.
                return icon != null ? icon.hashCode() : 0;
            }

            public ImageView getIconView() {
                return mIcon.get();
            }

            public TextView getLabelView() {
                return mLabel.get();
            }

            @Override
            public String toString() {
                return "LoadingInfo{" +
                        "mIcon=" + mIcon +
                        ", mLabel=" + mLabel +
                        ", mResolve=" + mResolve +
                        ", mUseCustomIcon=" + mUseCustomIcon +
                        '}';
            }
        }
    }
}
