package com.sysalin.synscanapppro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class QtServiceBroadcastReceiver extends BroadcastReceiver
{
    // Logging is disabled.
    private static void log(String data)
    {
    }


    public static final String RESTART = "com.sysalin.synscanapppro.RESTART";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        log("onReceive: enter");

        // Only boot completion and the RESTART broadcast sent by QtAndroidService start the
        // service; other actions are ignored.
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())// after boot completed
                || RESTART.equals(intent.getAction())) // or our restart event
        {
            log("onReceive: match action");

            log("onReceive: api >= 26 (Android 8)");

            try
            {
                // Any exception from starting the foreground service is caught and only passed to
                // log, which does nothing.
                context.startForegroundService(new Intent(context, QtAndroidService.class));
                log("onReceive: called startForegroundService");
            }
            catch (Exception e)
            {
                log( e.toString() );
            }

        }

        log("onReceive: exit");
    }
}
