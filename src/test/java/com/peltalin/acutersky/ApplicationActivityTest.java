/*
 * Checks the launcher's first-run flow under Robolectric. When the app's files directory has no
 * Settings.txt, launching shows a privacy dialog with Allow and Deny, and nothing starts until the
 * user answers. Allow starts QtActivity and finishes the launcher, while Deny finishes it without
 * starting anything. When that file already exists, the dialog is skipped and QtActivity starts at
 * once. The helpers share the activity field, so launchWithDialog or a direct build must run
 * before assertWentToQt.
 */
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

    private ApplicationActivity activity;

    private AlertDialog launchWithDialog() {
        // setup() drives create, start and resume, so the dialog must already be showing by the
        // time this returns.
        activity = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void assertWentToQt() {
        // If nothing was started, this is null and the next line throws, so a missing start fails
        // the test just as a wrong class would.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(QtActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstLaunchShowsThePrivacyDialogAndAllowStartsQt() {
        AlertDialog dialog = launchWithDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("Privacy policy", shadow.getTitle().toString());
        assertTrue(shadow.getMessage().toString().contains("privacy policy"));
        assertEquals("Allow", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Deny", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Nothing may start before the user has chosen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted to the main looper, so the start and the finish are
        // visible to the checks.
        ShadowLooper.idleMainLooper();
        assertWentToQt();
    }

    @Test
    public void denyFinishesWithoutStartingQt() {
        AlertDialog dialog = launchWithDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsFileSkipsTheDialog() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // createNewFile returns false when the file already exists, so this also checks that the
        // test began with an empty files directory.
        assertTrue(new File(context.getFilesDir(), "Settings.txt").createNewFile());
        activity = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        // A null latest dialog shows that no dialog was created at all during this test.
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertWentToQt();
    }
}
