/*
 * Serves a ViewPager two fixed pages: a text card at position 0 and an image-search card at
 * position 1. Both are built once in the constructor and reused for the adapter's lifetime.
 * instantiateItem attaches the stored card view itself and returns it as the page key. That is why
 * isViewFromObject can compare by identity and destroyItem only detaches the view.
 */
package com.miui.contentextension.text.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.miui.contentextension.text.cardview.ITaplusCardView;
import com.miui.contentextension.text.cardview.TaplusRecognitionExpandedImageCard;
import com.miui.contentextension.text.cardview.TaplusRecognitionExpandedTextCard;

public class TaplusRecognitionAdapter extends PagerAdapter {
    private final SparseArray<ITaplusCardView> mItems = new SparseArray<>();
    private Context mContext;

    public TaplusRecognitionAdapter(Context context) {
        this.mContext = context;
        mItems.put(0, new TaplusRecognitionExpandedTextCard(mContext));
        mItems.put(1, new TaplusRecognitionExpandedImageCard(mContext));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The card is cast to View, so each ITaplusCardView stored here must be a View subclass.
        View pagerItem = (View) mItems.get(position);
        container.addView(pagerItem);
        return pagerItem;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    public ITaplusCardView getItem(int position) {
        // Returns null for any position other than 0 or 1.
        return mItems.get(position, null);
    }

    @Override
    // 0: text view , 1: image search view
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
