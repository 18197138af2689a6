/*
 * Runs a task once, on the first draw of a view, and then takes itself off the view's tree
 * observer.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs task on the view's first draw. A draw listener may not be removed while it draws, so the
 * removal is posted and runs as this listener's run().
 */
public final class OneShotDrawListener implements ViewTreeObserver.OnDrawListener, Runnable {
    public final View view;
    public final Runnable task;
    /**
     * Guards draws that happen before the posted removal runs, so task never runs twice.
     */
    public boolean drawn;

    public OneShotDrawListener(View view, Runnable task) {
        this.view = view;
        this.task = task;
    }

    @Override
    public void onDraw() {
        if (drawn) {
            return;
        }
        drawn = true;
        // The removal is posted before the task runs, so it is queued even if task throws.
        view.post(this);
        task.run();
    }

    @Override
    public void run() {
        view.getViewTreeObserver().removeOnDrawListener(this);
    }
}
