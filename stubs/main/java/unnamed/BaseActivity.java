// Stand-in for the Flutter engine's host activity. It runs no Dart: it gives the activity a
// messenger whose other end (messenger.other) is where a Dart side would answer, and calls the
// engine's configure and clean-up hooks where the engine would.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {
    public final PigeonMessenger messenger = new PigeonMessenger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FlutterActivity passes a FlutterEngine here; this stub passes only its messenger.
        configureFlutterEngine(messenger);
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine();
        super.onDestroy();
    }

    public void configureFlutterEngine(PigeonMessenger messenger) {
    }

    public void cleanUpFlutterEngine() {
    }
}
