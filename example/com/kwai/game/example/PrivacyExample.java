/*
 * Walks through the SDK's privacy flow under Robolectric. After init, the privacy reminder is
 * switched on and the SDK marked as initialised, and the latest dialog is taken as the reminder
 * and clicked through by finding the text view with the agree label. Then it reads the agree
 * state, asks for a permission description, requests a permission, and after 500 ms checks for a
 * hint dialog. Last it sends a granted result to see whether the hint closes. Main-looper idling
 * between steps lets posted UI work run, and every observation is added to the returned log.
 */
package com.kwai.game.example;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kwai.common.KwaiGameSDK;
import com.kwai.common.permission.PermissionRemindManager;
import com.kwai.common.utils.PermissionUtil;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * A game's privacy calls: init, privacy reminder, the player pressing "同意", permission hints.
 */
public class PrivacyExample {

    public static String run(Activity activity) {
        StringBuilder out = new StringBuilder();
        KwaiGameSDK.init(activity, "example-app", "example-channel");
        PermissionRemindManager manager = PermissionRemindManager.getInstance();
        manager.setPrivacyAgreeListener(() -> out.append("onAgree called\n"));
        manager.setPrivacyRemind(true);
        manager.setSdkIsInit(true);
        // The most recently created dialog, or null when none was shown.
        Dialog remind = ShadowDialog.getLatestDialog();
        out.append("remind dialog showing: ").append(remind != null && remind.isShowing()).append('\n');
        // the player presses "同意"
        if (remind != null) {
            // Idling first lets posted layout and setup work finish before the dialog's views are
            // searched.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            click(remind.getWindow().getDecorView(), "同意");
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        out.append("getPrivacyAgreeState: ").append(manager.getPrivacyAgreeState()).append('\n');
        // The listener logs the first entry's description, or "none" for an empty list.
        manager.requestPermissionsInfo(Manifest.permission.CAMERA, infos ->
                out.append("requestPermissionsInfo: ").append(infos.isEmpty() ? "none" : infos.get(0).getDesc()).append('\n'));
        String[] perms = {Manifest.permission.RECORD_AUDIO};
        manager.requestPermissions(activity, perms, PermissionUtil.PermissionType.PHONE);
        // Moves the main-looper clock forward 500 ms, so a delayed hint dialog has been posted
        // before the latest dialog is read.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog hint = ShadowDialog.getLatestDialog();
        // Comparing with remind checks that a new dialog appeared and the reminder is not simply
        // still the latest one.
        out.append("hint dialog showing after 500 ms: ").append(hint != remind && hint.isShowing()).append('\n');
        // Request code 1 with result 0, which is PackageManager.PERMISSION_GRANTED, for the single
        // permission requested.
        manager.onRequestPermissionsResult(activity, 1, perms, new int[]{0});
        out.append("hint dialog showing after result: ").append(hint.isShowing());
        return out.toString();
    }

    /**
     * Searches depth-first from view for a TextView whose text exactly equals text and returns
     * performClick's result for it. A true from any child ends the search. A match whose click
     * returns false lets the search go on to later siblings, and no match gives false.
     */
    private static boolean click(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
