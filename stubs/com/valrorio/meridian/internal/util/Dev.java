// Stand-in for the maker's SDK class com.valrorio.meridian.internal.util.Dev: device capability checks.
package com.valrorio.meridian.internal.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public final class Dev {

    private Dev() {}

    /** True only when the device has a Bluetooth adapter and it is switched on. */
    public static boolean isBluetoothEnabled(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        try {
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }
}
