/*
 * Static relay between clipboard recognition work and the UI waiting for its results. A caller
 * registers one listener per kind (entity type, devices, copy recommendations), and a producer
 * later calls the matching on...Ready method. That method forwards the result only if the listener
 * is still registered and has not been garbage-collected. Listeners are held weakly, so
 * registering one does not keep an activity alive, and a new registration replaces the previous
 * one. The remove methods drop the reference entirely.
 */
package com.miui.contentextension.clipboard;

import com.miui.contentextension.clipboard.model.DeviceInfo;
import com.miui.contentextension.data.recognition.TextRecommendationInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ClipboardMonitor {

    /**
     * There is one slot per listener kind. A null field means nothing is registered, while a
     * cleared WeakReference means the listener was garbage-collected.
     */
    private static WeakReference<OnNerReadyListener> mNerListener;

    private static WeakReference<OnDeviceReadyListener> mDeviceListener;

    private static WeakReference<OnCopyRecommendReadyListener> mCopyRecommendListener;

    public static void setNerReadyListener(OnNerReadyListener listener) {
        mNerListener = new WeakReference<>(listener);
    }

    public static void removeNerReadyListener() {
        mNerListener= null;
    }

    public static void onNerReady(int nerType) {
        if (mNerListener == null) {
            return;
        }
        OnNerReadyListener listener = mNerListener.get();
        if (listener != null) {
            listener.onNerReady(nerType);
        }
    }

    public static void setDeviceReadyListener(OnDeviceReadyListener listener) {
        mDeviceListener= new WeakReference<>(listener);
    }

    public static void removeDeviceReadyListener() {
        mDeviceListener= null;
    }

    public static void onDeviceReady(List<DeviceInfo> list) {
        if (mDeviceListener == null) {
            return;
        }
        // The incoming list is copied before delivery, so the listener receives its own list,
        // separate from the producer's.
        List<DeviceInfo> resultList = new ArrayList<>(list);
        OnDeviceReadyListener listener = mDeviceListener.get();
        if (listener != null) {
            listener.onDeviceReady(resultList);
        }
    }

    public static void setCopyRecommendListener(OnCopyRecommendReadyListener listener) {
        mCopyRecommendListener= new WeakReference<>(listener);
    }

    public static void removeCopyRecommendListener() {
        mCopyRecommendListener= null;
    }

    public static void onCopyRecommendReady(List<TextRecommendationInfo> list) {
        if (mCopyRecommendListener== null) {
            return;
        }
        // Uses the same copy-then-deliver step as the device path, delivering through
        // onCopyRecommendDeviceReady.
        List<TextRecommendationInfo> resultList = new ArrayList<>(list);
        OnCopyRecommendReadyListener listener = mCopyRecommendListener.get();
        if (listener != null) {
            listener.onCopyRecommendDeviceReady(resultList);
        }
    }

    public interface OnNerReadyListener {
        void onNerReady(int nerType);
    }

    public interface OnDeviceReadyListener {
        void onDeviceReady(List<DeviceInfo> list);
    }

    public interface OnCopyRecommendReadyListener {
        void onCopyRecommendDeviceReady(List<TextRecommendationInfo> list);
    }
}
