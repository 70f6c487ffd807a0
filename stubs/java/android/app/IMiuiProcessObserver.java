// Stand-in for the ROM's process observer base (a framework class of the ROM, not served by any
// registry), over the platform's process observer.
package android.app;

public abstract class IMiuiProcessObserver extends IProcessObserver.Stub {
}
