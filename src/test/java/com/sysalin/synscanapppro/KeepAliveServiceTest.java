/*
 * Checks the keep-alive pair. QtServiceBroadcastReceiver starts QtAndroidService on boot completed
 * or on its own RESTART action and ignores other actions. The service goes to the foreground,
 * returns START_STICKY and refuses binding. When destroyed, it broadcasts RESTART, which brings it
 * back through the receiver.
 */
package com.sysalin.synscanapppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent startedBy(String action) {
        // The receiver is called directly rather than through a broadcast, so only its own
        // handling of the action is tested.
        new QtServiceBroadcastReceiver().onReceive(app, new Intent(action));
        // getNextStartedService removes the intent it returns, so each call sees only what this
        // action started, or null.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootAndRestartStartTheServiceOtherActionsDoNot() {
        assertEquals(QtAndroidService.class.getName(),
                startedBy(Intent.ACTION_BOOT_COMPLETED).getComponent().getClassName());
        assertEquals(QtAndroidService.class.getName(),
                startedBy(QtServiceBroadcastReceiver.RESTART).getComponent().getClassName());
        assertNull(startedBy(Intent.ACTION_SCREEN_ON));
    }

    @Test
    public void serviceGoesForegroundIsStickyBindsNothingAndRestartsAfterDestroy() {
        ServiceController<QtAndroidService> controller = Robolectric.buildService(QtAndroidService.class).create();
        // Passes flags 0 and start id 1.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(new Intent(), 0, 1));
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        assertNull(controller.get().onBind(new Intent()));

        controller.destroy();
        // The first broadcast the application recorded must be the restart.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(QtServiceBroadcastReceiver.RESTART, broadcast.getAction());
        // The receiver declared in the manifest hears it and starts the service again.
        ShadowLooper.idleMainLooper();
        assertEquals(QtAndroidService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
