// Stand-in for the Flutter engine's platform-view class that waits for a view's first draw; run()
// is the work it then does.
package io.flutter.plugin.platform;

public class a implements Runnable {
    public final Runnable work;

    public a(Runnable work) {
        this.work = work;
    }

    @Override
    public void run() {
        work.run();
    }
}
