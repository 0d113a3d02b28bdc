// Stand-in for the maker's SDK class com.valrorio.meridian.internal.util.Dev: device capability checks.
package com.valrorio.meridian.internal.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.valrorio.meridian.log.MeridianLogger;

public final class Dev {

    private static final MeridianLogger LOG = MeridianLogger.forTag("Dev");

    private Dev() {}

    /**
     * True only when the device has a Bluetooth adapter and it is switched on. No Bluetooth service,
     * no adapter, or a refused permission all give false.
     */
    public static boolean isBluetoothEnabled(Context context) {
        if (context == null) {
            return false;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return false;
        }
        BluetoothAdapter adapter = manager.getAdapter();
        if (adapter == null) {
            return false;
        }
        try {
            return adapter.isEnabled();
        } catch (SecurityException e) {
            LOG.w("Not allowed to read the Bluetooth state", e);
            return false;
        }
    }
}
