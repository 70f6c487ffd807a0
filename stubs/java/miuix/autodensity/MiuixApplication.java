// Stand-in for the miuix UI library's application base class (not served by any registry).
package miuix.autodensity;

import android.app.Application;

public class MiuixApplication extends Application {
}
