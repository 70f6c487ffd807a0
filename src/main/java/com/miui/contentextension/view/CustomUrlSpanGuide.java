/*
 * A clickable text span that opens its URL in a browser and is drawn without the usual underline.
 * It can be written to and read from a Parcel, so it can travel with parceled styled text.
 */
package com.miui.contentextension.view;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.miui.contentextension.utils.AppsUtils;

public class CustomUrlSpanGuide extends ClickableSpan implements Parcelable {

    private Context mContext;
    private String mUrl;

    @Override
    public void onClick(View widget) {
        // A null or empty URL makes the click do nothing.
        if(TextUtils.isEmpty(mUrl)){
            return;
        }
        // Falls back to the clicked view's context when no context is held, which is the case
        // after unparceling.
        AppsUtils.openInBrowser(mContext != null ? mContext : widget.getContext(), mUrl);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        if (ds != null) {
            ds.setUnderlineText(false);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the URL, and the Parcel constructor reads it back in the same order; the
        // context is not carried.
        dest.writeString(this.mUrl);
    }

    protected CustomUrlSpanGuide(Parcel in) {
        this.mUrl = in.readString();
    }

    public static final Creator<CustomUrlSpanGuide> CREATOR = new Creator<CustomUrlSpanGuide>() {
        @Override
        public CustomUrlSpanGuide createFromParcel(Parcel source) {
            return new CustomUrlSpanGuide(source);
        }

        @Override
        public CustomUrlSpanGuide[] newArray(int size) {
            return new CustomUrlSpanGuide[size];
        }
    };
}
