/*
 * A static publish/subscribe hub for text-recognition results. Listeners register for segment
 * results (a word list with a recommend flag) or detail results (a list of recommendation info),
 * and onSegmentReady or onDetailReady delivers each result to every listener still reachable.
 * Listeners are held by WeakReference, so registering does not keep a listener alive. Each list is
 * guarded by synchronizing on itself, and delivery runs under that lock on the caller's thread.
 */
package com.miui.contentextension.text;

import com.miui.contentextension.data.recognition.TextRecommendationInfo;
import com.miui.contentextension.data.recognition.WordBean;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class RecommendationMonitor {
    /**
     * Entries whose listener has been garbage-collected stay in the list. Delivery skips them
     * because get returns null.
     */
    private static ArrayList<WeakReference<OnSegmentReadyListener>> mSegmentReadyListener = new ArrayList();
    private static ArrayList<WeakReference<OnDetailReadyListener>> mDetailReadyListener = new ArrayList();

    public interface OnDetailReadyListener {
        void onDetailReady(ArrayList<TextRecommendationInfo> arrayList);
    }

    public interface OnSegmentReadyListener {
        void onSegmentReady(ArrayList<WordBean> list, boolean needRecommend);
    }

    public static void onSegmentReady(ArrayList<WordBean> list, boolean needRecommend) {
        synchronized (mSegmentReadyListener) {
            // Every listener receives the same copy, so later changes to the caller's list do not
            // reach them. A change one listener makes to the copy is seen by the listeners after
            // it.
            ArrayList<WordBean> temp = new ArrayList(list);
            Iterator it = mSegmentReadyListener.iterator();
            while (it.hasNext()) {
                OnSegmentReadyListener mSegmentReadyListener = (OnSegmentReadyListener) ((WeakReference) it.next()).get();
                if (mSegmentReadyListener != null) {
                    mSegmentReadyListener.onSegmentReady(temp, needRecommend);
                }
            }
        }
    }

    public static void addSegmentReadyListener(OnSegmentReadyListener listener) {
        synchronized (mSegmentReadyListener) {
            mSegmentReadyListener.add(new WeakReference(listener));
        }
    }

    /**
     * Matches by identity and removes only the first matching entry. The break is required:
     * removing through the list while its iterator is still in use would make the next iterator
     * step throw ConcurrentModificationException.
     */
    public static void removeSegmentReadyListener(OnSegmentReadyListener listener) {
        synchronized (mSegmentReadyListener) {
            Iterator it = mSegmentReadyListener.iterator();
            while (it.hasNext()) {
                WeakReference<OnSegmentReadyListener> ref = (WeakReference) it.next();
                if (ref.get() == listener) {
                    mSegmentReadyListener.remove(ref);
                    break;
                }
            }
        }
    }

    /**
     * Delivers the same way as onSegmentReady, but under the detail list's own lock.
     */
    public static void onDetailReady(ArrayList<TextRecommendationInfo> list) {
        synchronized (mDetailReadyListener) {
            ArrayList<TextRecommendationInfo> temp = new ArrayList(list);
            Iterator it = mDetailReadyListener.iterator();
            while (it.hasNext()) {
                OnDetailReadyListener mDetailReadyListener = (OnDetailReadyListener) ((WeakReference) it.next()).get();
                if (mDetailReadyListener != null) {
                    mDetailReadyListener.onDetailReady(temp);
                }
            }
        }
    }

    public static void addDetailReadyListener(OnDetailReadyListener listener) {
        synchronized (mDetailReadyListener) {
            mDetailReadyListener.add(new WeakReference(listener));
        }
    }

    /**
     * Uses the same identity match and single removal as removeSegmentReadyListener.
     */
    public static void removeDetailReadyListener(OnDetailReadyListener listener) {
        synchronized (mDetailReadyListener) {
            Iterator it = mDetailReadyListener.iterator();
            while (it.hasNext()) {
                WeakReference<OnDetailReadyListener> ref = (WeakReference) it.next();
                if (ref.get() == listener) {
                    mDetailReadyListener.remove(ref);
                    break;
                }
            }
        }
    }
}
