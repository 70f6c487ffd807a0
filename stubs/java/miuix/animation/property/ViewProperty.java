// Stand-in for the miuix animation engine's view properties (not served by any registry).
package miuix.animation.property;

import android.view.View;

public abstract class ViewProperty {
    public static final ViewProperty TRANSLATION_Y = new ViewProperty() {
        @Override
        public void setValue(View view, float value) {
            view.setTranslationY(value);
        }
    };
    public static final ViewProperty ALPHA = new ViewProperty() {
        @Override
        public void setValue(View view, float value) {
            view.setAlpha(value);
        }
    };

    public abstract void setValue(View view, float value);
}
