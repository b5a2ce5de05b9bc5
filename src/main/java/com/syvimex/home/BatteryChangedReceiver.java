/*
 * Handles battery-changed broadcasts. onReceive reads the status, level, scale, plug and
 * temperature extras, turns the level into a whole percentage and the temperature into degrees
 * Celsius, and passes both to the listener. The plug-type and status helpers turn raw
 * BatteryManager constants into display strings for a local text block. Code in the same package
 * must assign the listener field before the first battery broadcast arrives, because onReceive
 * calls it without a check.
 */
package com.syvimex.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;

public class BatteryChangedReceiver extends BroadcastReceiver {

    /**
     * Receives the integer percentage computed in onReceive and the temperature in degrees
     * Celsius.
     */
    public interface BatteryListener{
        void onBatteryChanged(int nSoc,float nTemperature);
    }

    BatteryListener listener;

    /**
     * Only AC and USB map to a label. Any other plug value, including 0 for running on battery,
     * yields an empty string.
     */
    private String getPlugTypeString(int plugged) {
        String plugTypeString = "";
        switch (plugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                plugTypeString = "AC";
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                plugTypeString = "USB";
                break;
        }
        return plugTypeString;
    }

    /**
     * Maps the five BatteryManager status constants to fixed labels. Any other value yields an
     * empty string.
     */
    private String getStatusString(int status) {
        String statusString = "";
        switch (status) {
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                statusString = "不知道";
                break;
            case BatteryManager.BATTERY_STATUS_CHARGING:
                statusString = "充電中";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                statusString = "耗電中";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                statusString = "沒電了";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                statusString = "充飽了";
                break;
        }
        return statusString;
    }

    @Override
    public void onReceive(Context context, Intent batteryStatusIntent) {

        int currentAvg = 0;
        int nStatus = 0;
        String strBatteryTech = "";
        boolean bBatteryPresent = false;
        String extrasText = "";
        int nScale = 0;
        int iCurrent_Level = 0;

        String action = batteryStatusIntent.getAction();

        // Other actions delivered to this receiver are ignored, and the listener is not called.
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            nStatus = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            int level = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int plugged = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            strBatteryTech = batteryStatusIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            int nCurrent = batteryStatusIntent.getIntExtra("current", 2);
            String strStatus = getStatusString(nStatus);
            String strPlugType = getPlugTypeString(plugged);

            String tableData = " 電量 - " + strStatus + "\n";
            tableData += "電力 - " + level + "\n";
            tableData += "來源 - " + strPlugType + "\n";
            tableData += "電池 - " + strBatteryTech + "\n";
            bBatteryPresent = batteryStatusIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
            Bundle bundle = batteryStatusIntent.getExtras();
            extrasText = bundle.toString();
            nScale = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

            // Integer arithmetic truncates: level 45 with scale 50 gives 90, and level 1 with
            // scale 3 gives 33. When the scale extra is absent it defaults to 100, so the level
            // passes through unchanged.
            iCurrent_Level = level * 100 / nScale;

            // The temperature extra is in tenths of a degree Celsius, so 315 becomes 31.5.
            // Dividing by 10f keeps the fraction.
            float temperature = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)/10f;
            listener.onBatteryChanged(iCurrent_Level,temperature);

            int voltage = bundle.getInt(BatteryManager.EXTRA_VOLTAGE);
            currentAvg = bundle.getInt("current_avg");
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        }
    }
}
