/*
 * Asks the system for READ_PHONE_STATE as soon as it is created, then passes the answer, with this
 * activity and the request code, to the PermissionRemindManager singleton and closes itself.
 * startActivityForRequestPermission is the way in; the activity keeps no state beyond its fixed
 * request code.
 */
package com.kwai.common.internal;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.kwai.common.permission.PermissionRemindManager;

/**
 * Requests READ_PHONE_STATE and hands the result to PermissionRemindManager, then finishes.
 */
public class AllInImeiPermissionRequestActivity extends Activity {
    private static final int REQUEST_CODE = 1001;

    public static void startActivityForRequestPermission(Activity activity) {
        activity.startActivity(new Intent(activity, AllInImeiPermissionRequestActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding before finish lets the manager use this activity while it is still alive.
        PermissionRemindManager.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        finish();
    }
}
