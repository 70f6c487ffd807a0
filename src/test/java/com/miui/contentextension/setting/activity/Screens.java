/*
 * Opens settings activities through Robolectric controllers and finds their preferences by key
 * inside the PreferenceFragmentCompat held in android.R.id.content. It drives them as a user
 * would. Each lifecycle step and tap is followed by idling the main looper, so posted work,
 * dialogs and listeners finish before the caller asserts. Controllers are kept in opening order so
 * leave, comeBack and closeAll can act on the right one.
 */
package com.miui.contentextension.setting.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Opens settings screens and taps their entries the way the user does; closes them after a test. */
class Screens {
    /**
     * Every controller opened here, in opening order. controllerOf searches it, and closeAll walks
     * it backwards.
     */
    private final List<ActivityController<?>> mOpen = new ArrayList<>();

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup runs create, start, post-create, resume and makes the activity visible, so the
        // returned screen is fully shown.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        mOpen.add(controller);
        idle();
        return controller.get();
    }

    <T extends Activity> T open(Class<T> cls) {
        // A null intent lets Robolectric build a default intent for the class.
        return open(cls, null);
    }

    private ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> c : mOpen) {
            if (c.get() == activity) {
                return c;
            }
        }
        // Only activities opened through this helper can be left or brought back; any other
        // activity fails at once.
        throw new IllegalArgumentException("not opened here: " + activity);
    }

    /** Leaves the screen: pause and stop, as when the user goes home. */
    void leave(Activity activity) {
        controllerOf(activity).pause().stop();
        idle();
    }

    /** Comes back to a screen left with leave. */
    void comeBack(Activity activity) {
        controllerOf(activity).restart().resume();
        idle();
    }

    void closeAll() {
        // Destroys newest first and skips any activity already destroyed. The list is then
        // cleared, so a second call does nothing.
        for (int i = mOpen.size() - 1; i >= 0; i--) {
            ActivityController<?> c = mOpen.get(i);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        mOpen.clear();
        idle();
    }

    static PreferenceFragmentCompat fragment(FragmentActivity activity) {
        // Expects the screen's preference fragment in android.R.id.content; any other fragment
        // there causes a ClassCastException.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
    }

    static Preference pref(FragmentActivity activity, String key) {
        // Returns null when no preference has the key.
        return fragment(activity).findPreference(key);
    }

    /** Whether the entry is on the screen: visible, and it and its groups attached and visible. */
    static boolean shown(FragmentActivity activity, String key) {
        Preference p = pref(activity, key);
        if (p == null) {
            return false;
        }
        // Walks up from the entry through its groups. A hidden level, or a level its parent no
        // longer finds by key, makes the entry count as not shown.
        for (Preference q = p; q != null; q = q.getParent()) {
            if (!q.isVisible()) {
                return false;
            }
            PreferenceGroup parent = q.getParent();
            if (parent != null && parent.findPreference(q.getKey()) == null) {
                return false;
            }
        }
        return true;
    }

    /** Taps the entry's row. */
    static void tap(FragmentActivity activity, String key) {
        Preference p = pref(activity, key);
        // An unknown key gives a null preference, and the click then throws NullPointerException.
        p.performClick();
        idle();
    }

    /** The bound row view of an entry. */
    static View row(FragmentActivity activity, String key) {
        PreferenceFragmentCompat fragment = fragment(activity);
        RecyclerView list = fragment.getListView();
        // Scrolls to the key's adapter position, then measures and lays out the list at its
        // current size so a view holder is bound there. Without that pass,
        // findViewHolderForAdapterPosition can return null.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void idle() {
        // Runs only tasks already due on the main looper without moving the clock, so delayed work
        // such as a countdown needs idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
