/*
 * Handles a view being attached to a window in one of two ways, chosen by which constructor built
 * the listener. Kind 0 reads the activity's window token and records it in a registry. Kind 1 adds
 * a one-shot draw listener to its target view. Both paths remove this listener on attach, so each
 * does its work once.
 */
package unnamed;

import android.app.Activity;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public final class AttachStateListener implements View.OnAttachStateChangeListener {

    // 0: registers the activity's window token on attach; 1: installs a draw listener on the target view.
    public final int kind;
    public final Object target;
    public final Object holder;

    public AttachStateListener(ActivityTokenRegistry entry, Activity activity) {
        this.kind = 0;
        this.target = entry;
        // A weak reference lets the activity be collected while this listener is still registered,
        // so the attach handler must allow for a null activity.
        this.holder = new WeakReference<>(activity);
    }

    private final void handleView(View view) {

    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        // Any kind other than 0 takes this path, and target is then the View given to the second
        // constructor.
        if (this.kind != 0) {
            View hierarchy = (View) this.target;
            ConnectTask connectTask = new ConnectTask(11, this);
            OneShotDrawListener listener = new OneShotDrawListener(hierarchy, connectTask);
            hierarchy.getViewTreeObserver().addOnDrawListener(listener);
            hierarchy.removeOnAttachStateChangeListener(this);
            return;
        }

        view.removeOnAttachStateChangeListener(this);
        Activity activity = (Activity) ((WeakReference) this.holder).get();


        // The token stays null unless the activity, its window and the window's layout params all
        // exist; if any of them is missing, registration is skipped.
        IBinder token = null;
        if (activity != null) {
            Window window = activity.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                if (layoutParams != null) {
                    token = layoutParams.token;
                }
            }
        }


        if (activity != null && token != null) {
            ActivityTokenRegistry registry = (ActivityTokenRegistry) this.target;
            registry.registerWindowToken(token, activity);
        }
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
    }

    public AttachStateListener(View view, io.flutter.plugin.platform.a owner) {
        this.kind = 1;
        this.target = view;
        this.holder = owner;
    }
}
