/*
 * The run test sets two system flags and builds MainSettingsActivity from the app's launch intent.
 * It lets the main looper settle for about a second, then walks the preference tree of the
 * fragment in android.R.id.content and prints it. Finally it draws the decor view into a bitmap
 * and writes it out as a PNG. The server rule runs before run(), so the staging setting is already
 * on when the activity first loads app code.
 */
package com.miui.contentextension;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import com.miui.contentextension.setting.activity.MainSettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the server stand-in with the staging setting on, starts the app
 * under Robolectric, opens the launcher screen, prints
 * what it shows and saves a picture of the window as target/main-settings.png. Run by name only:
 * mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
public class Launcher {
    /**
     * A JUnit rule's before() runs ahead of each test, so the proxy and staging setting are in
     * place before the activity is built.
     */
    @Rule
    public TestServer server = new TestServer();

    @Test
    public void run() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // A phone whose content catcher offers the clipboard and the two-finger gesture.
        Settings.System.putInt(app.getContentResolver(), "support_clipboard_mode", 1);
        Settings.System.putInt(app.getContentResolver(), "support_double_press_mode", 1);

        // Robolectric builds the class passed to buildActivity; the launch intent only supplies
        // the extras and action the activity sees.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainSettingsActivity activity = Robolectric.buildActivity(MainSettingsActivity.class, launch)
                .setup().get();
        // Twenty rounds of idling plus a 50 ms sleep give background work about a second to post
        // its results back to the main thread before anything is read.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        System.out.println("== " + activity.getTitle());
        // This assumes the screen's fragment sits in android.R.id.content and is a
        // PreferenceFragmentCompat; otherwise the cast throws.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        print(((PreferenceFragmentCompat) fragment).getPreferenceScreen(), "");

        View decor = activity.getWindow().getDecorView();
        // The decor size comes from layout under the w400dp-h860dp-xhdpi qualifiers; at xhdpi's
        // factor of 2, for example, 400dp gives an 800-pixel width.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path is resolved against the working directory, which under Maven's test
        // runner is the module root, so the file lands in target/.
        File png = new File("target/main-settings.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window saved to " + png.getAbsolutePath());
    }

    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (!p.isVisible()) {
                continue;
            }
            // An untitled preference prints its key in brackets instead; for example, key "k"
            // prints as "[k]".
            StringBuilder line = new StringBuilder(indent).append(p.getTitle() == null ? "[" + p.getKey() + "]" : p.getTitle());
            if (p instanceof TwoStatePreference) {
                line.append(((TwoStatePreference) p).isChecked() ? "  [on]" : "  [off]");
            }
            if (p.getSummary() != null) {
                line.append("  (").append(p.getSummary()).append(")");
            }
            // Only leaf preferences get the disabled mark; groups never do.
            if (!p.isEnabled() && !(p instanceof PreferenceGroup)) {
                line.append("  disabled");
            }
            System.out.println(line);
            // Each nested group is printed two spaces deeper, so a category's items appear
            // indented under it.
            if (p instanceof PreferenceGroup) {
                print((PreferenceGroup) p, indent + "  ");
            }
        }
    }
}
