/*
 * Restarts the push service, with false passed as the second argument, after the device finishes
 * booting or the app package is replaced; any other broadcast is ignored.
 */
package buzz.linkx.linkx_flutter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.CallHelper;
import unnamed.PushBridge;

public final class LinkxBootReceiver extends BroadcastReceiver {
   @Override
   public final void onReceive(Context context, Intent intent) {
      // Calling getClass on each argument throws at once if either is null.
      context.getClass();
      intent.getClass();
      if (CallHelper.equal(intent.getAction(), "android.intent.action.BOOT_COMPLETED") || CallHelper.equal(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")) {
         PushBridge.startPushService(context, false);
      }

   }
}
