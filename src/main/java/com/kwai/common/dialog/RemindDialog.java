/*
 * Builds a no-title dialog in code: a vertical layout holding a title text, a description text and
 * a row with the negative button placed before the positive one. Each setter returns the dialog,
 * so calls can be chained before show. Both buttons always hold a wrapped listener, installed with
 * null in the constructor, so a click dismisses the dialog even when no listener was set.
 */
package com.kwai.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Plain dialog with a title, a text and two buttons. A button click runs its listener, then
 * dismisses the dialog.
 */
public class RemindDialog extends Dialog {
    private final TextView titleView, descView;
    private final Button positiveButton, negativeButton;

    public RemindDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(context);
        descView = new TextView(context);
        LinearLayout buttons = new LinearLayout(context);
        negativeButton = new Button(context);
        positiveButton = new Button(context);
        buttons.addView(negativeButton);
        buttons.addView(positiveButton);
        root.addView(titleView);
        root.addView(descView);
        root.addView(buttons);
        setContentView(root);
        // Installing the wrapped null listeners here makes both buttons dismiss the dialog from
        // the start; a later set call replaces the wrapper rather than adding a second one.
        setPositiveListener(null);
        setNegativeListener(null);
    }

    public RemindDialog setTitleText(CharSequence title) {
        titleView.setText(title);
        return this;
    }

    public RemindDialog setDescText(CharSequence desc) {
        descView.setText(desc);
        return this;
    }

    public RemindDialog setPositiveText(CharSequence text) {
        positiveButton.setText(text);
        return this;
    }

    public RemindDialog setNegativeText(CharSequence text) {
        negativeButton.setText(text);
        return this;
    }

    /** Scrollable text also gets clickable links. */
    public RemindDialog setTextScrollable(boolean scrollable) {
        // Passing null removes the movement method again, so false turns off both scrolling and
        // link clicks.
        descView.setMovementMethod(scrollable ? LinkMovementMethod.getInstance() : null);
        return this;
    }

    /**
     * Turns off cancelling by the back key and by a touch outside the window, so the dialog closes
     * through its buttons or a dismiss call.
     */
    public RemindDialog dialogNotCancelable() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        return this;
    }

    public RemindDialog setPositiveListener(View.OnClickListener listener) {
        positiveButton.setOnClickListener(wrap(listener));
        return this;
    }

    public RemindDialog setNegativeListener(View.OnClickListener listener) {
        negativeButton.setOnClickListener(wrap(listener));
        return this;
    }

    // The listener runs while the view is still attached, so its View.post calls still run.
    private View.OnClickListener wrap(final View.OnClickListener listener) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                // Dismiss comes after the listener, so the listener still runs while the dialog is
                // showing; it runs whether or not a listener was given.
                dismiss();
            }
        };
    }
}
