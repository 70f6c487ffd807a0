// Stand-in for the miuix animation engine's listener (not served by any registry).
package miuix.animation.listener;

public class TransitionListener {
    public void onBegin(Object toTag) {
    }

    public void onComplete(Object toTag) {
    }
}
