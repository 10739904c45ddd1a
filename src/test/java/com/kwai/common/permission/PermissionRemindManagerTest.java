/*
 * Exercises PermissionRemindManager on a Robolectric activity. It covers the privacy remind
 * dialog, which appears once both setSdkIsInit(true) and setPrivacyRemind(true) have been called
 * in either order, and its agree and disagree paths. It also covers the permission hint dialog
 * that requestPermissions shows after 500 ms unless a result arrives first. setUp installs a fresh
 * manager so state does not carry between tests. Dialogs come from ShadowDialog, and buttons are
 * found by exact text through the helpers at the end.
 */
package com.kwai.common.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.kwai.common.KwaiGameSDK;
import com.kwai.common.dialog.RemindDialog;
import com.kwai.common.internal.AllInImeiPermissionRequestActivity;
import com.kwai.common.permission.bean.PermissionBean;
import com.kwai.common.utils.DataUtil;
import com.kwai.common.utils.PermissionUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionRemindManagerTest {
    /**
     * The two storage permissions requested together. Tests answer with both of them or with only
     * the second.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private ActivityController<Activity> controller;
    private Activity activity;
    private PermissionRemindManager manager;
    /**
     * Listener calls in the order they happen, compared as the list's string form.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        KwaiGameSDK.init(activity, "app1", "ch1");
        // the singleton outlives a test, so each test gets a fresh one
        Constructor<PermissionRemindManager> c = PermissionRemindManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        manager = c.newInstance();
        // Replaces the holder's static INSTANCE with the manager just built through the private
        // constructor.
        Field f = Class.forName(PermissionRemindManager.class.getName() + "$PermissionRemindManagerHolder").getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, manager);
    }

    @Test
    public void initThenRemindShowsDialog() {
        manager.setSdkIsInit(true);
        manager.setPrivacyRemind(true);
        assertTrue(latest() instanceof RemindDialog && latest().isShowing());
    }

    @Test
    public void remindThenInitShowsDialog() {
        manager.setPrivacyRemind(true);
        // Remind alone shows nothing; the dialog appears only after init below.
        assertNull(latest());
        manager.setSdkIsInit(true);
        assertTrue(latest() instanceof RemindDialog && latest().isShowing());
    }

    @Test
    public void agreeSavesConsentNotifiesAndRequestsPhoneState() {
        manager.setPrivacyAgreeListener(() -> calls.add("agree"));
        manager.setAllinPrivacyAgreeListener(() -> calls.add("allin"));
        manager.setSdkIsInit(true);
        manager.setPrivacyRemind(true);
        // Tapping agree saves consent and calls the internal listener before the app's own. It
        // also starts the phone-state permission activity, all checked after the looper is idled.
        click(latest(), "同意");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.getPrivacyAgreeState());
        assertEquals("[allin, agree]", calls.toString());
        assertEquals(AllInImeiPermissionRequestActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void beforeConsentNeitherNotifiesNorRequestsPhoneState() {
        manager.setPrivacyAgreeListener(() -> calls.add("agree"));
        // With the phone-state request delayed and no consent yet, neither listener is called and
        // no activity starts, even after idling.
        manager.setDelayRequestPhoneStatePermission(true);
        manager.setPrivacyRemind(true);
        manager.setAllinPrivacyAgreeListener(() -> calls.add("allin"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", calls.toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        manager.setSdkIsInit(true);
        // Agreeing later delivers both calls in the same order as in the previous test and starts
        // the request activity.
        click(latest(), "同意");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[allin, agree]", calls.toString());
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void everyResumeReshowsOpenRemindDialog() {
        manager.setSdkIsInit(true);
        manager.setPrivacyRemind(true);
        for (int i = 0; i < 2; i++) {
            // Each pause and resume reshows the open dialog and logs one more policy show. Two
            // cycles plus the first show give the 3 lines counted below.
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(latest().isShowing());
        assertEquals(3, ShadowLog.getLogsForTag("Statics").stream().filter(l -> l.msg.contains("policy_show ")).count());
    }

    @Test
    public void disagreeThenReAgreeReopensRemindDialog() {
        manager.setSdkIsInit(true);
        manager.setPrivacyRemind(true);
        Dialog first = latest();
        // Disagree opens a second dialog with a go-to-agree button. Tapping it brings back a new
        // remind dialog that has the disagree button again, and consent stays unsaved.
        click(first, "不同意");
        assertNotNull(find(latest(), "去同意"));
        click(latest(), "去同意");
        assertTrue(latest() != first && latest().isShowing() && find(latest(), "不同意") != null);
        assertFalse(manager.getPrivacyAgreeState());
    }

    @Test
    public void disagreeThenNotNowExitsApp() {
        manager.setSdkIsInit(true);
        manager.setPrivacyRemind(true);
        click(latest(), "不同意");
        // Choosing not now after disagreeing finishes the activity and kills the process.
        click(latest(), "暂不");
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void storedConsentNotifiesWithoutDialog() {
        // A stored true under the consent key counts as agreement: the internal listener is called
        // and no dialog opens.
        DataUtil.saveSPValue("all_in_privacy_agree", "true");
        manager.setAllinPrivacyAgreeListener(() -> calls.add("allin"));
        manager.setSdkIsInit(true);
        manager.setPrivacyRemind(true);
        assertEquals("[allin]", calls.toString());
        assertNull(latest());
    }

    @Test
    public void remindOffNotifiesWithoutDialog() {
        manager.setAllinPrivacyAgreeListener(() -> calls.add("allin"));
        manager.setSdkIsInit(true);
        // With remind off, the internal listener is called at once and no dialog opens.
        manager.setPrivacyRemind(false);
        assertEquals("[allin]", calls.toString());
        assertNull(latest());
    }

    @Test
    public void hintDialogShownAfter500ms() {
        manager.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, PermissionUtil.PermissionType.PHONE);
        // The hint appears 500 ms after the request: nothing shows at 499 ms, and one more
        // millisecond shows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertNull(latest());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(latest() instanceof PermissionHintDialog && latest().isShowing());
    }

    @Test
    public void resultBefore500msSkipsHintDialog() {
        String[] perms = {Manifest.permission.CAMERA};
        manager.requestPermissions(activity, perms, PermissionUtil.PermissionType.PHONE);
        // A result before the delay ends means no hint dialog appears, even a full second later.
        manager.onRequestPermissionsResult(activity, 1, perms, new int[]{0});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(latest());
    }

    @Test
    public void requestPermissionsInfoDeliversHints() {
        List<PermissionBean.PermissionsBean> got = new ArrayList<>();
        // Names are comma-separated. The unknown one yields no entry, so a single bean comes back,
        // for the camera.
        manager.requestPermissionsInfo(Manifest.permission.CAMERA + ",android.permission.UNKNOWN", got::addAll);
        assertEquals(1, got.size());
        assertTrue(got.get(0).getDesc().startsWith("相机权限"));
    }

    @Test
    public void resultWithSameKeyDismissesShownHint() {
        manager.requestPermissions(activity, STORAGE, PermissionUtil.PermissionType.STORAGE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog hint = latest();
        assertTrue(hint.isShowing());
        // A result naming only the second storage permission leaves the hint up. The full array,
        // matching the request, dismisses it.
        manager.onRequestPermissionsResult(activity, 1, new String[]{STORAGE[1]}, new int[]{0});
        assertTrue(hint.isShowing());
        manager.onRequestPermissionsResult(activity, 1, STORAGE, new int[]{0, 0});
        assertFalse(hint.isShowing());
    }

    @Test
    public void skippedLastHintLeavesNoTrailingNewline() {
        manager.requestPermissions(activity, STORAGE, PermissionUtil.PermissionType.STORAGE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The first non-empty text in the hint must begin with the storage description and carry
        // no trailing newline.
        String text = texts(latest()).get(0);
        assertFalse(text.endsWith("\n"));
        assertTrue(text.startsWith("存储权限"));
    }

    private static Dialog latest() {
        // The most recently shown dialog, or null when none has been shown.
        return ShadowDialog.getLatestDialog();
    }

    private static void click(Dialog dialog, String text) {
        // lets the shown dialog's window attach, as it has when a user taps
        shadowOf(Looper.getMainLooper()).idle();
        // Throws NullPointerException when no view has the text, which fails the test.
        find(dialog, text).performClick();
    }

    /**
     * Depth-first search of the dialog's decor view for the first TextView, buttons included,
     * whose text equals the given text exactly. Returns null if there is none.
     */
    private static View find(Dialog dialog, String text) {
        List<TextView> all = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), all);
        for (TextView view : all) {
            if (text.equals(view.getText().toString())) {
                return view;
            }
        }
        return null;
    }

    /**
     * Non-empty texts of the dialog's TextViews in the same depth-first order, so index 0 is the
     * first non-empty text in the tree.
     */
    private static List<String> texts(Dialog dialog) {
        List<TextView> all = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), all);
        List<String> result = new ArrayList<>();
        for (TextView view : all) {
            if (view.getText().length() > 0) {
                result.add(view.getText().toString());
            }
        }
        return result;
    }

    /**
     * Adds TextViews, which include Buttons since Button extends TextView, and recurses into each
     * ViewGroup child. Other views are skipped.
     */
    private static void collect(View view, List<TextView> out) {
        if (view instanceof TextView) {
            out.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
