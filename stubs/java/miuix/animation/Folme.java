// Stand-in for the miuix animation engine (not served by any registry): each animation ends at
// once in the state it is given, and its listeners are told it began and completed.
package miuix.animation;

import android.view.View;

import miuix.animation.base.AnimConfig;
import miuix.animation.listener.TransitionListener;
import miuix.animation.property.ViewProperty;

public class Folme {
    public static IFolme useAt(View... views) {
        return new IFolme(views);
    }

    public static class IFolme {
        private final View[] mViews;

        IFolme(View[] views) {
            mViews = views;
        }

        public IStateStyle state() {
            return new IStateStyle(mViews);
        }
    }

    public static class IStateStyle {
        private final View[] mViews;

        IStateStyle(View[] views) {
            mViews = views;
        }

        public IStateStyle setTo(Object... propertyAndValues) {
            apply(propertyAndValues);
            return this;
        }

        public IStateStyle to(Object... propertyAndValues) {
            AnimConfig config = null;
            for (Object o : propertyAndValues) {
                if (o instanceof AnimConfig) {
                    config = (AnimConfig) o;
                }
            }
            if (config != null) {
                for (TransitionListener listener : config.getListeners()) {
                    listener.onBegin(null);
                }
            }
            apply(propertyAndValues);
            if (config != null) {
                for (TransitionListener listener : config.getListeners()) {
                    listener.onComplete(null);
                }
            }
            return this;
        }

        /**
         * The config is dropped in this stub, unlike miuix, where it applies to the transitions
         * that follow. Here only an AnimConfig passed inside to() reaches its listeners.
         */
        public IStateStyle setConfig(AnimConfig config) {
            return this;
        }

        private void apply(Object[] propertyAndValues) {
            for (int i = 0; i + 1 < propertyAndValues.length; i++) {
                if (propertyAndValues[i] instanceof ViewProperty && propertyAndValues[i + 1] instanceof Number) {
                    for (View view : mViews) {
                        ((ViewProperty) propertyAndValues[i]).setValue(view,
                                ((Number) propertyAndValues[i + 1]).floatValue());
                    }
                }
            }
        }
    }
}
