// Stand-in for the miuix UI library's activity base (not served by any registry), on androidx's.
package miuix.appcompat.app;

public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
    public ActionBar getAppCompatActionBar() {
        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
