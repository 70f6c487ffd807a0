// Stand-in for the miuix animation engine's configuration (not served by any registry).
package miuix.animation.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miuix.animation.listener.TransitionListener;

public class AnimConfig {
    private final List<TransitionListener> mListeners = new ArrayList<>();

    /**
     * Ease and delay are ignored here, unlike miuix, where they shape the transition.
     */
    public AnimConfig setEase(int style, float... factors) {
        return this;
    }

    public AnimConfig setDelay(long delay) {
        return this;
    }

    public AnimConfig addListeners(TransitionListener... listeners) {
        mListeners.addAll(Arrays.asList(listeners));
        return this;
    }

    public List<TransitionListener> getListeners() {
        return mListeners;
    }
}
