package com.peltalin.acutersky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;


import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ApplicationActivityTest {

    private AlertDialog launchWithDialog(ApplicationActivity[] activity) {
        activity[0] = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void firstLaunchShowsThePrivacyDialogAndAllowStartsQt() {
        ApplicationActivity[] activity = new ApplicationActivity[1];
        AlertDialog dialog = launchWithDialog(activity);
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("Privacy policy", shadow.getTitle().toString());
        assertTrue(shadow.getMessage().toString().contains("privacy policy"));
        assertEquals("Allow", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Deny", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertNull(shadowOf(activity[0]).getNextStartedActivity());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(activity[0]).getNextStartedActivity();
        assertEquals(QtActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity[0].isFinishing());
    }

    @Test
    public void denyFinishesWithoutStartingQt() {
        ApplicationActivity[] activity = new ApplicationActivity[1];
        AlertDialog dialog = launchWithDialog(activity);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity[0]).getNextStartedActivity());
        assertTrue(activity[0].isFinishing());
    }

    @Test
    public void settingsFileSkipsTheDialog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(new File(context.getFilesDir(), "Settings.txt").createNewFile());
        ApplicationActivity activity = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestDialog());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(QtActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
