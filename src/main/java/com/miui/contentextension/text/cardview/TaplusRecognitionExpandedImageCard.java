/*
 * Shows the bitmap held by TextContentExtensionService as a scaled, bordered preview with a save
 * button and three action buttons, or shows a placeholder with the actions dimmed when there is no
 * bitmap. refresh reads that shared bitmap and records its original width and height in fields
 * that the save paths and the tracking payloads read later. Each action button logs a G_CLICK
 * event, then passes the bitmap and a mode code to ThirdContentProvider.doImageScan and posts a
 * TaplusServiceCancelEvent. The save button either saves at once according to the stored save mode
 * or opens a popup that offers normal or super saving and can remember the choice.
 */
package com.miui.contentextension.text.cardview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.contentextension.App;
import com.miui.contentextension.R;
import com.miui.contentextension.analy.Analy;
import com.miui.contentextension.data.common.ThirdContentProvider;
import com.miui.contentextension.services.TextContentExtensionService;
import com.miui.contentextension.text.TaplusServiceCancelEvent;
import com.miui.contentextension.utils.BitmapUtils;
import com.miui.contentextension.utils.DeviceConfig;
import com.miui.contentextension.utils.FolderScreenUtils;
import com.miui.contentextension.utils.FolmeUtil;
import com.miui.contentextension.utils.LogUtils;
import com.miui.contentextension.utils.Network;
import com.miui.contentextension.utils.SaveImageUtils;
import com.miui.contentextension.utils.SuperImageUtils;
import com.miui.contentextension.utils.ToastUtils;
import com.miui.contentextension.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class TaplusRecognitionExpandedImageCard extends LinearLayout
        implements ITaplusCardView, View.OnClickListener {
    private static final String TAG = "Taplus.RecognitionImageCard";

    // 原始图片的宽高，只取一次值
    private int mBitmapHeight;
    /**
     * Written by refresh from the bitmap before it is scaled, so these hold the unscaled size;
     * zero means refresh has not yet seen a bitmap, and getBitmapWidth/getBitmapHeight then fall
     * back to the live bitmap.
     */
    private int mBitmapWidth;

    private RelativeLayout mImageGroup;
    private ImageView mCaptureImage;
    private TextView mShopping;
    private TextView mScanQR;
    private TextView mRecognizeObject;
    /**
     * Non-null only between createPopupMenu and dismissPopup; clearing it lets the next save click
     * build a new popup.
     */
    private PopupWindow mPopupWindow;
    private ImageView mEditImage;
    private TextView mCaptureImageNull;

    // for tracking

    private boolean mHasRecommend;
    /**
     * Reported as "removesend" by click tracking only; the expose and view tracking methods take
     * this value as an argument instead.
     */
    private boolean mMoveSend;
    private boolean mMiniScreen;

    /**
     * Set by the popup's remember checkbox listener and not reset when a new popup is built; the
     * popup item handlers read it to decide whether to persist the chosen save mode.
     */
    private boolean mIsRemember;

    public TaplusRecognitionExpandedImageCard(Context context) {
        this(context, null);
    }

    public TaplusRecognitionExpandedImageCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Order matters: the layout must be inflated before findViewById, updateLayout needs the three
     * buttons assigned, and refresh needs the image views, so refresh runs last.
     */
    public TaplusRecognitionExpandedImageCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.card_view_taplus_recognition_image_expanded, this);
        setOrientation(LinearLayout.VERTICAL);

        mShopping = findViewById(R.id.recognition_shopping);
        mShopping.setOnClickListener(this);
        mScanQR = findViewById(R.id.recognition_scan_qr);
        mScanQR.setOnClickListener(this);
        mRecognizeObject = findViewById(R.id.recognition_object);
        mRecognizeObject.setOnClickListener(this);
        updateLayout();
        FolmeUtil.doAlphas(mShopping, mScanQR, mRecognizeObject);

        mImageGroup = findViewById(R.id.capture_image_group);
        mCaptureImage = findViewById(R.id.capture_image);
        mCaptureImageNull = findViewById(R.id.capture_image_null);
        mEditImage = findViewById(R.id.edit_image);
        mEditImage.setOnClickListener(this);
        FolmeUtil.doTintScaleOnTouch(mEditImage);
        refresh();
    }

    public void updateLayout(){

        if (DeviceConfig.isLanguageInZH(getContext())) {
            mShopping.setText(getResources().getString(R.string.operation_shopping));
            mScanQR.setText(getResources().getString(R.string.operation_scan_qr));
            mRecognizeObject.setText(getResources().getString(R.string.operation_recognize_object));
        }

        // The small-screen and large-screen checks are independent; each posts its own end margin
        // (size_154 or size_300) to the shopping and scan buttons, while the object button keeps
        // its layout margins.
        if (FolderScreenUtils.isFolderSmallScreen(getContext())){
            int margin = getContext().getResources().getDimensionPixelSize(R.dimen.size_154);
            updateMargin(mShopping, margin);
            updateMargin(mScanQR, margin);
        }

        if (FolderScreenUtils.isFolderLargeScreen(getContext())){
            int margin = getContext().getResources().getDimensionPixelSize(R.dimen.size_300);
            updateMargin(mShopping, margin);
            updateMargin(mScanQR, margin);
        }

    }

    /**
     * Posted so it runs after a layout pass, when getWidth and getHeight return measured sizes;
     * run earlier, both would be 0 and the new params would give the view zero size. The new
     * params replace whatever margins or weights the layout set, keeping only the size and this
     * end margin.
     */
    private void updateMargin(View textView, int margin){
        textView.post(() -> {
            LayoutParams params = new LayoutParams(
                    textView.getWidth(),
                    textView.getHeight()
            );
            params.setMarginEnd(margin);
            textView.setLayoutParams(params);
        });
    }

    public void refresh() {
        // With no bitmap, the preview and save button are hidden, the placeholder is shown, and
        // all three actions are disabled and dimmed.
        if (TextContentExtensionService.getBitmap() == null) {
            mCaptureImage.setVisibility(GONE);
            mEditImage.setVisibility(GONE);
            mCaptureImageNull.setVisibility(VISIBLE);
            enableOperations(false);
        } else {
            enableOperations(true); // 如果有图片就设置为可以点击的
            mCaptureImage.setVisibility(VISIBLE);
            mEditImage.setVisibility(VISIBLE);
            mCaptureImageNull.setVisibility(GONE);
            mImageGroup.setBackgroundResource(R.drawable.card_bg_recognition_image);

            // 计算展示图片的大小
            int maxWith = DeviceConfig.getScreenWidth()
                    - getResources().getDimensionPixelSize(R.dimen.card_recognition_page_image_width_diff);
            // The preview is bounded by the screen width minus a fixed dimension and by a fixed
            // height; scaleBitmap receives both bounds.
            int maxHeight = getResources().getDimensionPixelSize(R.dimen.card_recognition_page_image_height);

            // The size is recorded before scaling so that saving and tracking use the original
            // dimensions, not the preview's; each call with a bitmap overwrites the previous
            // values.
            Bitmap originalBitmap = TextContentExtensionService.getBitmap();
            // 保存下来原始图的宽和高
            mBitmapHeight = originalBitmap.getHeight();
            mBitmapWidth = originalBitmap.getWidth();

            Bitmap bitmap = BitmapUtils.scaleBitmap(originalBitmap, maxWith, maxHeight);

            // 加边框
            float strokeWidth = 2f;
            int color = getResources().getColor(R.color.color_recognition_image_border);
            // The border is drawn with a stroke width of 2, the given border color and a radius
            // argument of 0.06, and the ImageView receives that bordered result.
            mCaptureImage.setImageBitmap(BitmapUtils.getBitmapWithBorderAndRadius(bitmap, 0.06f, strokeWidth, color));
            // The scaled intermediate is recycled once the bordered bitmap has been set; the
            // isRecycled check skips a bitmap that is already recycled.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Example: after refresh has seen a 1080 x 2400 bitmap, this returns 1080 even if the service
     * bitmap later changes or becomes null; before that, it returns the live width, or 0 with no
     * bitmap.
     */
    private int getBitmapWidth(){
        // 优先使用保存下来的宽
        if (mBitmapWidth != 0) {
            return mBitmapWidth;
        }

        if (TextContentExtensionService.getBitmap() == null) {
            return 0;
        }
        return TextContentExtensionService.getBitmap().getWidth();
    }

    private int getBitmapHeight(){
        // 优先使用保存下来的高
        if (mBitmapHeight != 0) {
            return mBitmapHeight;
        }

        if (TextContentExtensionService.getBitmap() == null) {
            return 0;
        }
        return TextContentExtensionService.getBitmap().getHeight();
    }

    public void enableOperations(boolean enable) {
        enableTextView(mShopping, enable);
        enableTextView(mScanQR, enable);
        enableTextView(mRecognizeObject, enable);
    }

    /**
     * Disabled buttons ignore clicks and are drawn at 40% alpha; enabled ones are fully opaque.
     */
    private void enableTextView(TextView textView, boolean enable) {
        float alpha = enable ? 1f : 0.4f;
        textView.setEnabled(enable);
        textView.setAlpha(alpha);
    }

    /**
     * This flag and the two setters below only feed the tracking maps and do not change the card's
     * behavior.
     */
    public void setHasRecommend(boolean hasRecommend) {
        mHasRecommend = hasRecommend;
    }

    public void setMoveSend(boolean move) {
        mMoveSend = move;
    }

    public void setMiniScreen(boolean miniScreen) {
        mMiniScreen = miniScreen;
    }

    @Override
    public void onClick(View v) {
        // Each branch logs the click before acting, so the event is recorded even when the action
        // then returns early. The scanner branches pass mode codes 3, 0 and 17, with the same
        // string used as click_type and as the cancel event's type.
        switch (v.getId()) {
            case R.id.edit_image:
                trackImageRecognitionCardClick("save_image");
                doSaveImage(v);
                break;
            case R.id.recognition_shopping:
                trackImageRecognitionCardClick("shopping");
                doSkipToXiaoMiScanner(3, "shopping");
                break;
            case R.id.recognition_scan_qr:
                trackImageRecognitionCardClick("qrcode");
                doSkipToXiaoMiScanner(0, "qrcode");
                break;
            case R.id.recognition_object:
                trackImageRecognitionCardClick("identify_items");
                doSkipToXiaoMiScanner(17, "identify_items");
                break;
            default:
                break;
        }
    }

    /**
     * Both save calls pass the recorded original size; the normal save uses this view's context,
     * and the super save uses the application instance. Any mode string other than the three cases
     * does nothing.
     */
    private void doSaveImage(View v) {
        // "0": 普通图片, "1": 超清图片, "2": 未选择，弹出选择框
        String saveMode = SuperImageUtils.getImageSaveMode(getContext());
        switch (saveMode) {
            case "0":
                SaveImageUtils.saveNormalImage(getContext(), mBitmapWidth, mBitmapHeight);
                break;
            case "1":
                SaveImageUtils.saveSuperImage(App.getInstance(), mBitmapWidth, mBitmapHeight);
                break;
            case "2":
                showPopupWindow(v);
                break;
        }
    }

    /**
     * Acts as a toggle: it creates and shows the popup when none exists and dismisses the current
     * one otherwise.
     */
    private void showPopupWindow(View anchor) {
        if (mPopupWindow == null) {
            createPopupMenu(anchor);
        } else {
            dismissPopup();
        }
    }

    @SuppressLint("NewApi")
    private void createPopupMenu(View v) {
        View contentView = initPopupWindowContent();
        PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置点击外部区域内容自动消失
        popupWindow.setOutsideTouchable(true);
        // 设置获取焦点
        popupWindow.setFocusable(true);
        // 设置触摸
        popupWindow.setTouchable(true);
        // Also covers closes from an outside touch or focus loss, which bypass dismissPopup: it
        // clears mPopupWindow and removes the mask added in createPopupMenu.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                dismissPopup();
                // 去掉遮罩
                try {
                    // The mask goes on this card's grandparent; the try block catches the
                    // exception thrown when either parent is null, such as when the card is
                    // detached, so the failure is only logged.
                    ViewParent parent = getParent().getParent();

                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent)
                                .setForeground(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "onDismiss: ", e);
                }
            }
        });
        mPopupWindow = popupWindow;
        // setOverlapAnchor needs API 23, which is why the method suppresses NewApi; with overlap
        // set, the y offset is measured from the card's top rather than its bottom.
        mPopupWindow.setOverlapAnchor(true);
        // 添加遮罩
        try {
            ViewParent parent = getParent().getParent();

            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).setForeground(getContext().getDrawable(R.drawable.card_bg_popup_window_mask));
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "createPopupMenu: ", e);
        }

        // 设置 popup window 弹出的位置,距离右下方的位置
        int popupWidth = getResources().getDimensionPixelSize(R.dimen.popup_window_item_width);
        int rightMargin = getResources().getDimensionPixelOffset(R.dimen.dp_16);
        // Example: a 1080 px wide display, a 500 px popup and a 48 px margin give an offset of
        // 532, which puts the popup's right edge 48 px from the screen edge when the card starts
        // at x = 0.
        int offsetX = getResources().getDisplayMetrics().widthPixels - popupWidth - rightMargin;
        int offsetY = 100;
        popupWindow.showAsDropDown(this, offsetX, offsetY);
    }

    @SuppressLint("NewApi")
    private View initPopupWindowContent() {
        // The live bitmap is read here only to build the two item descriptions and to decide
        // whether super saving is offered.
        Bitmap bitmap = TextContentExtensionService.getBitmap();
        if (bitmap == null) {
            LogUtils.w(TAG, "createPopupMenu: bitmap is null");
            return null;
        }
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.popup_window_image_save_layout, null);
        View itemNormal = contentView.findViewById(R.id.popup_window_item_1);
        ((TextView) itemNormal.findViewById(R.id.tv_title)).setText(R.string.popup_window_image_save_item_normal);
        ((TextView) itemNormal.findViewById(R.id.tv_desc)).setText(SuperImageUtils.getNormalImageDesc(bitmap));
        itemNormal.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
                // The popup closes first; "0" is persisted only when remember is checked, so later
                // save clicks skip the popup and save normally.
                if (mIsRemember) {
                    LogUtils.i(TAG, "onClick: save normal mode");
                    SuperImageUtils.setImageSaveMode(getContext(), "0");
                }
                SaveImageUtils.saveNormalImage(getContext(), mBitmapWidth, mBitmapHeight);
            }
        });

        View itemSuper = contentView.findViewById(R.id.popup_window_item_2);
        TextView superTitle = (TextView) itemSuper.findViewById(R.id.tv_title);
        superTitle.setText(R.string.popup_window_image_save_item_super);
        TextView superDesc = (TextView) itemSuper.findViewById(R.id.tv_desc);
        superDesc.setText(SuperImageUtils.getSuperImageDesc(bitmap, getContext()));
        // For an unsupported bitmap the super item is disabled, its listener is removed and its
        // text is greyed, so super mode cannot be chosen or remembered from here.
        if (!SuperImageUtils.isBitmapSupportSuperImage(bitmap)) {
            LogUtils.i(TAG, "initPopupWindowContent: not support super image");
            itemSuper.setEnabled(false);
            itemSuper.setOnClickListener(null);
            int color = getContext().getColor(R.color.color_recognition_null);
            superTitle.setTextColor(color);
            superDesc.setTextColor(color);
        } else {
            itemSuper.setEnabled(true);
            itemSuper.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissPopup();
                    // The super save starts before "1" is persisted, the reverse of the normal
                    // item's order.
                    SaveImageUtils.saveSuperImage(App.getInstance(), mBitmapWidth, mBitmapHeight);
                    if (mIsRemember) {
                        LogUtils.i(TAG, "onClick: save super mode");
                        SuperImageUtils.setImageSaveMode(getContext(), "1");
                    }
                }
            });
        }

        CheckBox checkBoxRemember = (CheckBox) contentView.findViewById(R.id.cb_remember);
        checkBoxRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mIsRemember = isChecked;
            }
        });

        return contentView;
    }

    /**
     * The null check makes repeated calls harmless, including the call from the dismiss listener.
     */
    private void dismissPopup() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
    }

    /**
     * Checks run in order: no bitmap returns silently, no network shows a toast, and a scanner
     * package that is missing or below the required version shows a different toast. Only when all
     * three pass is the task marked finished, the bitmap handed to doImageScan, and a cancel event
     * posted with this context's hash code, the type and "newimage".
     */
    private void doSkipToXiaoMiScanner(int mode, String type) {
        if (TextContentExtensionService.getBitmap() == null) {
            return;
        }

        if (!Network.isNetWorkConnected(getContext())) {
            ToastUtils.showToast(getContext(), R.string.network_error);
            return;
        }

        if (!Utilities.isInstalled(getContext(), "com.xiaomi.scanner") ||
                !Utilities.isSupportVersion(getContext(), "com.xiaomi.scanner",
                        "12.08.14")) {
            ToastUtils.showToast(getContext(), R.string.scanner_not_support);
            return;
        }

        TextContentExtensionService.setIsTaskFinished(true);

        ThirdContentProvider.doImageScan(getContext(), mode, TextContentExtensionService.getBitmap());
        EventBus.getDefault().post(new TaplusServiceCancelEvent(true, getContext().hashCode(),
                type, "newimage"));
    }

    // ------------------------------------------------tracking--------------------------------------------------------
    // G_EXPOSE
    public void trackImageRecognitionExpose(boolean isRemove) {
        // "image_length" carries the width and "image_width" the height; this method and
        // trackImageRecognitionView differ only in the tip value and the event name.
        Map<String, Object> params = new HashMap<>();
        params.put("image_length", getBitmapWidth());
        params.put("image_width", getBitmapHeight());
        params.put("removesend", isRemove);
        params.put("has_recommend", mHasRecommend);
        params.put("module_type", "newimage");
        params.put("page_type", "detail_floating");
        params.put("tip", "66.3.4.1.2564");
        Analy.track("G_EXPOSE", params);
    }

    // G_VIEW
    public void trackImageRecognitionView(boolean isRemove) {
        Map<String, Object> params = new HashMap<>();
        params.put("image_length", getBitmapWidth());
        params.put("image_width", getBitmapHeight());
        params.put("removesend", isRemove);
        params.put("has_recommend", mHasRecommend);
        params.put("module_type", "newimage");
        params.put("page_type", "detail_floating");
        params.put("tip", "66.3.4.1.2563");
        Analy.track("G_VIEW", params);
    }

    /**
     * Unlike expose and view, removesend comes from mMoveSend here, and screen_type is
     * "mini_screen" when mMiniScreen is set and "half_screen" otherwise.
     */
    private void trackImageRecognitionCardClick(String clickType) {
        Map<String, Object> params = new HashMap<>();
        params.put("click_type", clickType);
        params.put("has_recommend", mHasRecommend);
        params.put("module_type", "newimage");
        params.put("page_type", "detail_floating");
        params.put("image_length", getBitmapWidth());
        params.put("image_width", getBitmapHeight());

        // Only save clicks add whether super images are supported, so this key is absent from the
        // scanner click events.
        if (TextUtils.equals("save_image", clickType)){
            params.put("can_image_SR", SuperImageUtils.isSupportSuperImage());
        }

        params.put("removesend", mMoveSend);
        String screenType;
        if (mMiniScreen) {
            screenType = "mini_screen";
        } else {
            screenType = "half_screen";
        }
        params.put("screen_type", screenType);
        params.put("tip", "66.3.4.1.2565");
        Analy.track("G_CLICK", params);
    }
}
