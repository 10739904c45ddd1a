/*
 * Decides when the privacy-consent dialog appears and shows runtime-permission hint dialogs in a
 * single lazily created instance. setPrivacyRemind and setSdkIsInit can each open the consent
 * dialog, once reminders are on, the SDK is initialised and no consent is stored, so their call
 * order does not matter. Agreeing stores consent in shared preferences, asks for the phone-state
 * permission and calls the agree listeners; declining opens a confirmation that either reopens the
 * consent dialog or exits the app. Hint dialogs are kept in a map keyed by the joined permission
 * names until onRequestPermissionsResult removes and dismisses them.
 */
package com.kwai.common.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.kwai.common.ActivityLifeCycleListenerImpl;
import com.kwai.common.ActivityLifeCycleManager;
import com.kwai.common.GlobalData;
import com.kwai.common.KwaiGameSDK;
import com.kwai.common.dialog.RemindDialog;
import com.kwai.common.internal.AllInImeiPermissionRequestActivity;
import com.kwai.common.internal.log.Flog;
import com.kwai.common.internal.manager.ResourceManager;
import com.kwai.common.internal.report.Statics;
import com.kwai.common.permission.bean.PermissionBean;
import com.kwai.common.permission.model.PermissionModel;
import com.kwai.common.utils.DataUtil;
import com.kwai.common.utils.PermissionUtil;
import com.kwai.common.utils.ThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PermissionRemindManager {
    private static final String TAG = "PermissionRemindManager";
    /**
     * Callback run when privacy consent is given, or at once when none is needed.
     */
    public interface PermissionAgreeClickListener {
        void onAgree();
    }

    /**
     * Notified from setPrivacyRemind each time the reminder setting arrives, before any agree
     * listener runs.
     */
    public interface ConfigResultListener {
        void onCallBack();
    }
    /**
     * The holder class is loaded on first call, so the instance and its lifecycle registration are
     * created lazily.
     */
    public static PermissionRemindManager getInstance() {
        return PermissionRemindManagerHolder.INSTANCE;
    }

    /**
     * Shared-preference key whose value "true" (any case) records that the phone-state permission
     * was already requested.
     */
    private static final String REQUEST_PHONE_PERMISSION = "all_in_request_phone_permission";
    /**
     * Shared-preference key whose exact value "true" records stored privacy consent.
     */
    private static final String PRIVACY_AGREE = "all_in_privacy_agree";
    /**
     * Refreshed from GlobalData each time the consent dialog is built, and compared in the
     * onResume check.
     */
    private Activity mainActivity;
    /**
     * Listeners added by setPrivacyAgreeListener are kept for the life of the instance and are
     * only called from the agree button.
     */
    private List<PermissionAgreeClickListener> listenerList = new ArrayList<>();
    private PermissionAgreeClickListener allinPrivacyListener;
    private ConfigResultListener configResultListener;
    private RemindDialog remindDialog;
    /**
     * privacyRemind comes from setPrivacyRemind and sdkIsInit from setSdkIsInit; the consent
     * dialog needs both true.
     */
    private boolean privacyRemind, sdkIsInit;
    /**
     * Keys are the requested permission names joined with no separator, for example CAMERA then
     * RECORD_AUDIO gives "android.permission.CAMERAandroid.permission.RECORD_AUDIO".
     */
    private HashMap<String, PermissionHintDialog> permissionDialogs = new HashMap<>();

    /**
     * isConfigCallback turns true on the first setPrivacyRemind call and never goes back, which
     * decides whether setAllinPrivacyAgreeListener runs a listener at once or stores it.
     */
    private boolean delayRequestPhoneStatePermission, isConfigCallback;
    /**
     * While the remind dialog exists, resuming the main activity dismisses and re-shows it so it
     * stays on top. The dismiss and cancel listeners set in showPermissionRemindDialog unregister
     * this listener and null it unless the dialog is showing again, and only the constructor
     * registers it, so once the remind dialog closes it stays unregistered for the life of the
     * singleton.
     */
    private ActivityLifeCycleListenerImpl activityLifeCycleListener = new ActivityLifeCycleListenerImpl() {
        @Override
        public void onResume(Activity activity) {
            super.onResume(mainActivity);
            if (mainActivity == activity && remindDialog != null) {
                remindDialog.dismiss();
                remindDialog.show();
            }
        }
    };

    private static class PermissionRemindManagerHolder {
        private static PermissionRemindManager INSTANCE = new PermissionRemindManager();
    }

    /**
     * Shown after the consent dialog's decline button; agreeing here builds and shows a fresh
     * consent dialog, while declining exits the whole app, so there is no path that continues
     * without consent.
     */
    private void showConfirmDialog(Activity activity) {
        Dialog dialog = new RemindDialog(activity).setTitleText("提示").setPositiveText("去同意").setNegativeText("暂不").setDescText("您需要同意《隐私权限政策》才能继续使用我们的服务哦")
                .setTextScrollable(false).dialogNotCancelable().setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Statics.privacyDialogEvent("allin_sdk_privacy_policy_reconfirmation_agree", null);
                showPermissionRemindDialog();
            }
        }).setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Statics.privacyDialogEvent("allin_sdk_privacy_policy_reconfirmation_disagree", null);
                ActivityLifeCycleManager.getInstance().exitApp();
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Statics.privacyDialogEvent("allin_sdk_privacy_policy_reconfirmation", null);
            }
        });
        dialog.show();
    }

    /**
     * Only the exact lower-case string "true" counts; a missing value or any other text reads as
     * no consent.
     */
    public boolean getPrivacyAgreeState() {
        return "true".equals(DataUtil.getSPValue(PRIVACY_AGREE));
    }

    public boolean isPrivacyRemind() {
        return privacyRemind;
    }

    /**
     * Matches the result against the hint dialogs by rebuilding the same joined key, so the names
     * must arrive in the same order as in showPermissionHintDialog.
     */
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (permissions != null) {
            try {
                StringBuilder result = new StringBuilder();
                for (String item : permissions) {
                    result.append(item);
                }
                // Contains is checked on the joined string, so the flag is set whether phone state
                // was asked alone or together with other permissions.
                if (result.toString().contains(Manifest.permission.READ_PHONE_STATE) && !"true".equalsIgnoreCase(DataUtil.getSPValue(REQUEST_PHONE_PERMISSION))) {
                    DataUtil.saveSPValue(REQUEST_PHONE_PERMISSION, "true");
                }
                if (permissionDialogs.containsKey(result.toString())) {
                    permissionDialogs.remove(result.toString()).dismiss();
                }
                Flog.e(TAG, "onRequestPermissionsResult: " + result.toString());
                // An empty result array dismisses and drops every pending hint dialog except one
                // whose key is the phone-state permission alone.
                if (permissions.length == 0) {
                    Iterator<String> iterator = permissionDialogs.keySet().iterator();
                    while (iterator.hasNext()) {
                        String permission = iterator.next();
                        if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                            continue;
                        }
                        permissionDialogs.get(permission).dismiss();
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while walking the key set.
                        iterator.remove();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only shows the explanatory hint dialog; permissionType is not used here.
     */
    public void requestPermissions(Activity activity, String[] permissions, PermissionUtil.PermissionType permissionType) {
        showPermissionHintDialog(activity, permissions);
    }

    public void requestPermissionsInfo(String permissions, PermissionModel.PermissionInfoListener listener) {
        PermissionModel.getInstance().requestPermissionsInfo(permissions, listener);
    }

    /**
     * Nothing happens when the permission is already granted or the main activity is missing or
     * finishing.
     */
    public void requestPhoneStatePermission() {
        if (PermissionUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
            return;
        }
        Activity activity = GlobalData.getMainActivity();
        Flog.e(TAG, "requestPhoneStatePermission:" + activity);
        if (activity != null && !activity.isFinishing()) {
            boolean hasRequestPermission = "true".equalsIgnoreCase(DataUtil.getSPValue(REQUEST_PHONE_PERMISSION));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean shouldRequest = activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE);
                Flog.e(TAG, "requestPhoneStatePermission: hasRequestPhonePermission: " + hasRequestPermission + " shouldShowRequest:" + shouldRequest);
                // The request runs when the system says a rationale should be shown or it was
                // never asked before; after a permanent denial the rationale check is false and
                // the stored flag is true, so it is skipped. Below Android M nothing is requested.
                if (shouldRequest || !hasRequestPermission) {
                    AllInImeiPermissionRequestActivity.startActivityForRequestPermission(activity);
                }
            }
        }
    }

    /**
     * Once setPrivacyRemind has run with reminders off or consent stored, the listener is not
     * stored and is called on the UI thread at once. Otherwise it is kept for setPrivacyRemind or
     * the agree button to call. A later call replaces an earlier stored listener.
     */
    public void setAllinPrivacyAgreeListener(PermissionAgreeClickListener listener) {
        // Below this the listener runs through ThreadUtil.executeUI, which keeps the callback on
        // the UI thread even when called from elsewhere.
        if (isConfigCallback && (!privacyRemind || getPrivacyAgreeState())) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAgree();
                    }
                }
            });
        } else {
            allinPrivacyListener = listener;
        }
    }

    public void setConfigResultCallBackListener(ConfigResultListener listener) {
        this.configResultListener = listener;
    }

    public void setDelayRequestPhoneStatePermission(boolean delay) {
        this.delayRequestPhoneStatePermission = delay;
    }

    /**
     * Duplicates are not checked, so adding the same listener twice calls it twice on agree.
     */
    public void setPrivacyAgreeListener(PermissionAgreeClickListener listener) {
        listenerList.add(listener);
    }

    /**
     * Meant to be called once the remote config is known; the config listener fires before
     * isConfigCallback is set, so a setAllinPrivacyAgreeListener call made from inside it still
     * stores its listener and gets called just below.
     */
    public void setPrivacyRemind(boolean remind) {
        this.privacyRemind = remind;
        if (configResultListener != null) {
            configResultListener.onCallBack();
        }
        isConfigCallback = true;
        // No reminder or earlier consent means the app may proceed, so the stored listener is
        // called now on the UI thread.
        if (!remind || getPrivacyAgreeState()) {
            if (allinPrivacyListener != null) {
                ThreadUtil.executeUI(new Runnable() {
                    @Override
                    public void run() {
                        allinPrivacyListener.onAgree();
                    }
                });
            }
        }
        // If the SDK is not yet initialised the dialog is left for setSdkIsInit to show.
        if (remind && sdkIsInit && !getPrivacyAgreeState()) {
            showPermissionRemindDialog();
        } else {
            Flog.e(TAG, "setPrivacyRemind: delayRequestPhoneStatePermission:" + delayRequestPhoneStatePermission);
            // Without consent the agree button requests it instead.
            if (delayRequestPhoneStatePermission && (!remind || getPrivacyAgreeState())) {
                requestPhoneStatePermission();
            }
        }
    }

    /**
     * Covers the other call order: when reminders were already switched on by setPrivacyRemind,
     * finishing initialisation opens the consent dialog. Passing false only records the state.
     */
    public void setSdkIsInit(boolean sdkInit) {
        this.sdkIsInit = sdkInit;
        if (privacyRemind && sdkInit && !getPrivacyAgreeState()) {
            showPermissionRemindDialog();
        }
    }

    /**
     * All work is posted to the UI thread, because dialogs are created and the shared map is
     * touched here.
     */
    public void showPermissionHintDialog(Activity activity, String[] permissions) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (permissions != null && permissions.length > 0) {
                    int index = 0;
                    // First pass only records whether write-storage or fine-location is in the
                    // request, so the second pass can drop the read-storage or coarse-location
                    // hint whatever their order.
                    boolean hasStorage = false, hasLoc = false;
                    while (index < permissions.length) {
                        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[index])) {
                            hasStorage = true;
                        } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[index])) {
                            hasLoc = true;
                        }
                        index++;
                    }
                    StringBuilder stringBuilder = new StringBuilder(), key = new StringBuilder();
                    for (int i = 0; i < permissions.length; i++) {
                        // The key gets every name, skipped ones included, so it equals the key
                        // built in onRequestPermissionsResult.
                        key.append(permissions[i]);
                        // read storage / coarse location hints are covered by the write storage / fine location ones
                        if ((Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i]) && hasStorage) ||
                                (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i]) && hasLoc)) {
                            continue;
                        }
                        // Permissions without a configured hint add no text; if none has one, no
                        // dialog is made.
                        PermissionBean.PermissionsBean bean = PermissionModel.getInstance().findPermissionHint(permissions[i]);
                        if (bean != null) {
                            stringBuilder.append(bean.getDesc());
                            if (i != permissions.length - 1) {
                                stringBuilder.append("\n");
                            }
                        }
                    }
                    String message = stringBuilder.toString();
                    Flog.e(TAG, "showPermissionHintDialog: " + message + activity);
                    if (!TextUtils.isEmpty(message)) {
                        // A newline is added after every entry but the last by index, so when the
                        // last entry is skipped or has no hint a trailing newline is left; for
                        // example write storage then read storage gives "hint\n", trimmed here to
                        // "hint".
                        if (message.endsWith("\n")) {
                            message = message.substring(0, message.lastIndexOf("\n"));
                        }
                        final PermissionHintDialog dialog = new PermissionHintDialog(activity).setDescText(message);
                        // only show if the permission result has not arrived yet
                        ThreadUtil.executeUIDelay(new Runnable() {
                            @Override
                            public void run() {
                                if (permissionDialogs.containsKey(key.toString())) {
                                    dialog.show();
                                }
                            }
                        }, 500L);
                        // Stored right away while the show runs 500 ms later, so a result arriving
                        // within that time removes the key and the dialog is never shown; a new
                        // request with the same key replaces the older dialog in the map.
                        permissionDialogs.put(key.toString(), dialog);
                    }
                }
            }
        });
    }

    /**
     * Uses the current main activity from GlobalData; when it is missing or finishing only a log
     * line is written and nothing is retried.
     */
    public void showPermissionRemindDialog() {
        mainActivity = GlobalData.getMainActivity();
        Flog.e(TAG, "showPermissionRemindDialog: " + mainActivity);
        if (mainActivity != null && !mainActivity.isFinishing()) {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    // The resource string has a format placeholder that receives the two policy
                    // links; its blank lines become <br> since Html.fromHtml ignores plain
                    // newlines.
                    String content = String.format(ResourceManager.getString(mainActivity, "kwai_permission_remind").replaceAll("\n\n", "<br>"), "请您充分阅读并理解《" +
                                    "<a href=\"https://www" +
                                    ".sdk-portal.example/privacy?channel=" + DataUtil.getChannel() + "&appid=" + DataUtil.getAppId() + "\">"
                                    + "隐私权保护政策" + "</a>》和《" +
                                    "<a href=\"https://www.sdk-portal.example/policy?channel=" + DataUtil.getChannel() + "&appid=" + DataUtil.getAppId() + "\">"
                                    + "用户协议"
                                    + "</a>》");

                    // The dialog cannot be cancelled, so closing it takes one of the two buttons.
                    remindDialog = new RemindDialog(mainActivity).setTitleText("温馨提示").setPositiveText("同意").setNegativeText("不同意").dialogNotCancelable()
                                    .setDescText(Html.fromHtml(content))
                                    .setTextScrollable(true)
                                    .setPositiveListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Consent is saved before the phone-state request so
                                            // that later getPrivacyAgreeState checks in this run
                                            // see it.
                                            DataUtil.saveSPValue(PRIVACY_AGREE, "true");
                                            Statics.privacyDialogEvent("allin_sdk_privacy_policy_agree", null);
                                            requestPhoneStatePermission();
                                            // Posting to the view defers the listener calls until
                                            // after the click handling finishes.
                                            v.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (listenerList.size() > 0) {
                                                        if (allinPrivacyListener != null) {
                                                            allinPrivacyListener.onAgree();
                                                        }
                                                        for (PermissionAgreeClickListener listener : listenerList) {
                                                            listener.onAgree();
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }).setNegativeListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Statics.privacyDialogEvent("allin_sdk_privacy_policy_disagree", null);
                                    // Opens the confirmation dialog without closing this one.
                                    showConfirmDialog(mainActivity);
                                }
                            });
                    remindDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            Statics.privacyDialogEvent("allin_sdk_privacy_policy_show", null);
                        }
                    });
                    // Stops the onResume re-show once the dialog is closed by cancelling.
                    remindDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (activityLifeCycleListener != null) {
                                KwaiGameSDK.removeActivityLifeCycleListener(activityLifeCycleListener);
                                activityLifeCycleListener = null;
                            }
                        }
                    });
                    remindDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The onResume re-show has already shown it again when this runs.
                            if (activityLifeCycleListener != null && !((Dialog) dialog).isShowing()) {
                                KwaiGameSDK.removeActivityLifeCycleListener(activityLifeCycleListener);
                                activityLifeCycleListener = null;
                            }
                        }
                    });
                    remindDialog.show();
                }
            });
        } else {
            Flog.e(TAG, "activity is illegal...");
        }
    }

    /**
     * Private so getInstance is the only way in; registering here is the only place the lifecycle
     * listener is added.
     */
    private PermissionRemindManager() {
        KwaiGameSDK.addActivityLifeCycleListener(activityLifeCycleListener);
    }
}
