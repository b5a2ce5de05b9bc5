package com.syvimex.OHA.utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

public class PermissionUtil {

    /**
     * Fine or coarse location is granted (BLE scans need one of them).
     */
    public static boolean hasLocationPermission(Context context) {
        return granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Everything a BLE scan needs is granted: location, and from Android 12 on also
     * BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
     */
    public static boolean isGranted(Context context) {
        if (!hasLocationPermission(context)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 31) {
            return granted(context, Manifest.permission.BLUETOOTH_SCAN)
                    && granted(context, Manifest.permission.BLUETOOTH_CONNECT);
        }
        return true;
    }

    /**
     * Location services are switched on (a BLE scan finds nothing while they are off).
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            return manager.isLocationEnabled();
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
