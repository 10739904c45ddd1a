package com.kwai.common.permission;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

/**
 * Plain dialog showing why permissions are asked, while the system permission request is open.
 */
public class PermissionHintDialog extends Dialog {
    private final TextView descView;

    public PermissionHintDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        descView = new TextView(context);
        setContentView(descView);
    }

    public PermissionHintDialog setDescText(String desc) {
        descView.setText(desc);
        return this;
    }
}
