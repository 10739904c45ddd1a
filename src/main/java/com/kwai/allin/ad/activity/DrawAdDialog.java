/*
 * Shows a draw ad in a dialog over the activity. The constructor picks a full-screen or plain
 * dialog theme and installs an empty frame, and setAdView puts the given view into that frame to
 * fill it.
 */
package com.kwai.allin.ad.activity;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * Dialog that holds a draw ad view; full screen when asked.
 */
public class DrawAdDialog extends Dialog {
    private final FrameLayout mContainer;

    public DrawAdDialog(Activity activity, boolean fullScreen) {
        super(activity, fullScreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Dialog);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContainer = new FrameLayout(activity);
        setContentView(mContainer);
    }

    public void setAdView(View view) {
        // A view can have only one parent, so it is detached from any earlier container before
        // addView.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        mContainer.removeAllViews();
        mContainer.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
}
