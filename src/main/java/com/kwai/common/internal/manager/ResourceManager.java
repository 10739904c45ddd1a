package com.kwai.common.internal.manager;

import android.content.Context;

/**
 * Looks resources up by name, as the SDK's resources are merged into the host app's package.
 */
public class ResourceManager {

    public static String getString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getString(id);
    }
}
