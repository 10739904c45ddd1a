package com.kwai.allin.ad.view;

import android.content.Context;

import com.kwai.allin.ad.base.ViewUtil;

/**
 * Resource texts looked up by name; "" when there is no such string.
 */
public class ResourceManager {
    public static String getString(Context context, String name) {
        int id = ViewUtil.getString(context, name);
        return id == 0 ? "" : context.getString(id);
    }
}
