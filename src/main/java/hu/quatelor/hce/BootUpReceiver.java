/*
 * Starts MyHostApduService for any broadcast it receives, without checking the intent's action.
 */
package hu.quatelor.hce;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent serviceIntent = new Intent(context, MyHostApduService.class);
        context.startService(serviceIntent);

    }

}
