/*
 * Bundles gravity, four margins, an expected size and optional ready-made FrameLayout params for
 * placing an ad view. Fields are public, and only the expected size has setters.
 */
package com.kwai.allin.ad;

import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * Where an in-place ad (banner, feed) goes on screen.
 */
public class Position {
    /**
     * By default the view sits at the bottom, centred horizontally.
     */
    public int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    /**
     * Defaults to true; nothing here reads it except isNeedFit.
     */
    public boolean needFit = true;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;
    public int expertWidth;
    public int expertHeight;
    /**
     * Null unless assigned directly.
     */
    public FrameLayout.LayoutParams params;

    public boolean isNeedFit() {
        return needFit;
    }

    public int getGravity() {
        return gravity;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public int getExpertWidth() {
        return expertWidth;
    }

    public void setExpertWidth(int expertWidth) {
        this.expertWidth = expertWidth;
    }

    public int getExpertHeight() {
        return expertHeight;
    }

    public void setExpertHeight(int expertHeight) {
        this.expertHeight = expertHeight;
    }

    public FrameLayout.LayoutParams getParams() {
        return params;
    }
}
