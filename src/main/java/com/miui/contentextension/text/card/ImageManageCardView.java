/*
 * Card that previews an image cached as tmp.jpg in the app cache directory and offers save, search
 * and shopping buttons. loadImage reloads the preview through Glide. onClick records a statistics
 * event for each button and then runs its action. saveImageFile copies the cached file to storage
 * on an IO thread and shows a toast with the result on the main thread. mSaved and mSaving
 * together allow one save at a time and skip the copy once the current image is saved.
 */
package com.miui.contentextension.text.card;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.miui.contentextension.R;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.utils.FileUtils;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.MiStatUtils;
import com.miui.contentextension.utils.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class ImageManageCardView extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "ImageManageCardView";

    private ImageView mImageContainer;
    private TextView mImageStoreView;
    private TextView mImageSearchView;
    private TextView mImageShoppingView;
    private TextContentExtensionService mService;
    /**
     * True once the currently shown image has been saved. loadImage resets it, so a newly loaded
     * image can be saved again.
     */
    private boolean mSaved = false;
    /**
     * True while a save is running. Further taps on save are ignored until the result reaches the
     * main thread.
     */
    private boolean mSaving = false;

    private OnImageManageScreenListener mImageManageScreenListener;
    private Context mContext;

    public ImageManageCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context.getApplicationContext();
    }

    public ImageManageCardView(Context context) {
        this(context, null);
    }

    public ImageManageCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mImageContainer = findViewById(R.id.iv_image_container);
        mImageSearchView = (TextView) findViewById(R.id.tv_image_search);
        mImageStoreView = (TextView) findViewById(R.id.tv_image_store);
        mImageShoppingView = (TextView) findViewById(R.id.tv_image_shopping);
        mImageStoreView.setOnClickListener(this);
        mImageSearchView.setOnClickListener(this);
        mImageShoppingView.setOnClickListener(this);
    }

    public void loadImage() {
        LogUtils.debugView(TAG, "load image");
        mSaved = false;
        // The path is the same fixed cache file on every call, while its content may change
        // between calls.
        DrawableRequestBuilder<File> req = Glide.with(getContext()).load(new File(getContext().getCacheDir(), "tmp.jpg"));
        // A signature made from the current time gives each call a new cache key, so Glide reads
        // the file again instead of reusing what it cached for the same path.
        req.signature(new StringSignature(String.valueOf(System.currentTimeMillis())));
        req.into(mImageContainer);
    }

    public void setService(TextContentExtensionService service) {
        mService = service;
    }

    @Override
    public void onClick(View v) {
        // Each button first records its statistics event and then runs its action.
        switch (v.getId()) {
            case R.id.tv_image_search:
                MiStatUtils.recordImageManageSearchClick(mContext);
                similarSearch();
                break;
            case R.id.tv_image_shopping:
                MiStatUtils.recordImageManageShoppingClick(mContext);
                imageShopping();
                break;
            case R.id.tv_image_store:
                MiStatUtils.recordImageManageSaveClick(mContext);
                saveImageFile();
                break;
            default:
                break;
        }
    }

    private void saveImageFile() {
        if (mSaving) {
            return;
        }
        mSaving = true;
        // Snapshot of mSaved taken on the main thread. The IO-thread map reads this snapshot
        // rather than the field.
        final boolean saved = mSaved;
        Observable.just(new File(getContext().getCacheDir(), "tmp.jpg"))
                .subscribeOn(Schedulers.io())
                .map(new Function<File, Boolean>() {
                    @Override
                    public Boolean apply(File file) throws Exception {
                        // Short-circuits once the image is saved: the copy is skipped and the
                        // result is true, so a repeat tap shows the success toast without copying
                        // again.
                        return saved || FileUtils.saveFileToStorage(mContext, file);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean result) throws Exception {
                        // Runs on the main thread, so both flags are written only from there.
                        mSaving = false;
                        if (result) {
                            mSaved = true;
                        }
                        // The toast text follows the boolean result: the store-ok string for true
                        // and the store-failed string for false.
                        ToastUtils.showToast(getContext(), result ? R.string.image_store_ok : R.string.image_store_failed);
                    }
                });
    }

    public void setOnImageManageScreenClickListener(OnImageManageScreenListener listener) {
        mImageManageScreenListener = listener;
    }

    private void similarSearch() {

    }

    private void imageShopping() {

    }

    public interface OnImageManageScreenListener {
    }
}
