/*
 * Returns the build fingerprint string taken from Build.FINGERPRINT.
 */
package com.kuaishou.dfp.collect;

import android.os.Build;

class DeviceProps {

    static String getK14() {
        return Build.FINGERPRINT;
    }
}
