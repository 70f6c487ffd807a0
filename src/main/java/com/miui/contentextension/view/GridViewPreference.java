/*
 * Shows a fixed grid of image-recognition categories inside a preference screen, each cell pairing
 * an icon with a name. Each call to onCreateView reloads both resource arrays through initData and
 * then attaches a new adapter to the grid in the inflated layout. The adapter reads the two array
 * fields directly, so they must be filled before the grid asks for its count. Every cell is
 * display only.
 */
package com.miui.contentextension.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.contentextension.R;

public class GridViewPreference extends Preference {
    /**
     * Sets the number of grid cells; the icon array is sized from it.
     */
    private String[] mCategoryNameArray;
    /**
     * Holds the icon resource ids, where index i belongs to the name at index i.
     */
    private int[] mCategoryIconArray;

    public GridViewPreference(Context context) {
        super(context);
    }

    public GridViewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewPreference(Context context, AttributeSet attrs, int
            defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);

        // Must run before the adapter is attached, because getCount reads mCategoryNameArray;
        // calling it on every view creation reloads the arrays from resources each time.
        initData();

        LayoutInflater inflater = LayoutInflater
                .from(getContext());
        // Inflated with no parent, so the layout's root layout attributes are not resolved against
        // the list that hosts the preference.
        View rootView = inflater.inflate(R.layout.preference_grid_view, null, false);
        CustomGridView gridView = (CustomGridView) rootView.findViewById(R.id.grid_view);
        gridView.setAdapter(new GridViewAdapter());
        return rootView;
    }

    private void initData() {
        mCategoryNameArray = getContext().getResources().getStringArray(R.array
                .setting_image_recognize_category_text);
        // Sized by the names array, so the loop reads exactly one icon per name, and an icon entry
        // with no resource reference yields 0.
        mCategoryIconArray = new int[mCategoryNameArray.length];
        TypedArray typedArray = getContext().getResources().obtainTypedArray(R.array
                .setting_image_recognize_category_icon);
        for (int i = 0; i < mCategoryIconArray.length; i++) {
            mCategoryIconArray[i] = typedArray.getResourceId(i, 0);
        }
        // The typed array has to be released once the ids are copied out, which is why the ids are
        // first copied into a plain int array.
        typedArray.recycle();
    }

    private class GridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mCategoryNameArray.length;
        }

        @Override
        public Object getItem(int position) {
            return mCategoryNameArray[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only inflates when the grid has no recycled cell to offer; reused cells are simply
            // rebound to the new position.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout
                        .preference_grid_view_item, parent, false);
            }
            ImageView categoryIcon = (ImageView) convertView.findViewById(R.id.iv_category);
            TextView categoryName = (TextView) convertView.findViewById(R.id.tv_category);
            categoryIcon.setImageResource(mCategoryIconArray[position]);
            categoryName.setText(mCategoryNameArray[position]);
            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every cell reports itself disabled, so cells are not selectable or clickable.
            return false;
        }
    }
}
