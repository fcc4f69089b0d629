/*
 * Acts as a launch gate in front of the Qt activity: on create it reads this activity's manifest
 * meta-data and checks the app's private files directory, then either shows a privacy-policy
 * dialog or hands over to QtActivity at once. The dialog appears only when Settings.txt is absent
 * and the boolean meta-data flag is present and true. Accepting continues to QtActivity; declining
 * finishes this activity without starting it.
 */
package com.peltalin.acutersky;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;

import org.qtproject.qt5.android.bindings.QtActivity;

public class ApplicationActivity extends Activity {

    private ComponentInfo activityInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // GET_META_DATA is needed for metaData to be filled in. If the activity declares no
            // meta-data, that field is null, the check below throws, and the catch starts
            // QtActivity instead.
            activityInfo = getApplicationContext().getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            File settingsFile = new File(getApplicationContext().getFilesDir() + "/Settings.txt");
            if(!settingsFile.exists()
                    && activityInfo.metaData.containsKey("android.app.show_privacy_policy_dialog")
                    && activityInfo.metaData.getBoolean("android.app.show_privacy_policy_dialog"))
                showPrivacyPolicyDialog();
            else
                goToQtActivity();
        } catch (Exception e) {
            // Any failure, from the package lookup to reading meta-data, skips the dialog and goes
            // straight to the Qt screen.
            goToQtActivity();
        }
    }

    private void showPrivacyPolicyDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Not cancelable, so Back or a tap outside cannot dismiss it; the user must pick one of
        // the two buttons.
        alertDialogBuilder.setTitle(R.string.app_privacy_policy_title)
                .setMessage(R.string.app_privacy_policy_message)
                .setCancelable(false)
                .setPositiveButton(R.string.app_privacy_policy_allow,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                goToQtActivity();
                            }
                        })
                .setNegativeButton(R.string.app_privacy_policy_deny,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                exit();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void goToQtActivity() {
        Intent intent = new Intent(this, QtActivity.class);
        startActivity(intent);
        // Finishing removes this gate from the back stack, so Back from the Qt screen does not
        // return here.
        finish();
    }

    private void exit() {
        finish();
    }
}
