/*
 * Shows a dialog whose two seek bars and check box write straight through to the ring volume, the
 * system screen brightness and the automatic brightness mode as the user moves them. show2 stores
 * the context and views in static fields that the listeners and helpers read, so each call
 * replaces the previous dialog's references. Writing system settings can raise SecurityException
 * without the write-settings permission; the code catches it and prints the stack trace instead of
 * failing.
 */
package com.syvimex.oha_api.API;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import app.bluetooth.control.IdRes;
import app.bluetooth.control.LayoutRes;
import app.bluetooth.control.StringRes;

/**
 * Settings dialog for ring volume and screen brightness.
 */
public class SettingsDialog {
    private static CheckBox autoBrightnessBox;
    private static Context context;
    private static AudioManager audio;
    private static ContentResolver resolver;
    private static SeekBar brightnessBar;

    /**
     * Returns false when the write is refused, but callers ignore the result, so the slider moves
     * even when the brightness does not change.
     */
    private static boolean setScreenBrightness(int brightness) {
        android.content.ContentResolver resolver = context.getContentResolver();
        try {
            return android.provider.Settings.System.putInt(resolver, "screen_brightness", brightness);
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * FLAG_ALLOW_RINGER_MODES lets a volume of 0 change the ringer mode as well.
     */
    private static void setVolume(int volume) {
        audio.setStreamVolume(AudioManager.STREAM_RING, volume, AudioManager.FLAG_ALLOW_RINGER_MODES);
    }

    public static void show2(Context context0) {
        context = context0;
        LayoutInflater inflater = LayoutInflater.from(context0);
        View view = inflater.inflate(LayoutRes.oha_settings, null);

        final SeekBar seekBarVolume = (SeekBar) view.findViewById(IdRes.seekBar1);
        brightnessBar = (SeekBar) view.findViewById(IdRes.seekBar2);
        autoBrightnessBox = (CheckBox) view.findViewById(IdRes.checkBox1);

        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The bar spans 0 to the ring stream's maximum, so each progress value is a volume index.
        int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
        seekBarVolume.setMax(maxVolume);
        seekBarVolume.setProgress(currentVolume);
        // The listener is set after setProgress, so opening the dialog writes no volume.
        seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setVolume(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        // light bar
        resolver = context.getContentResolver();
        // 255 matches the range of the system screen_brightness value.
        brightnessBar.setMax(255);
        int brightness = 0;
        int autoBrightness = 0;
        // If the brightness key is missing, both values stay 0 and the bar stays at its start. If
        // only the mode key is missing, setProgress is skipped too, because it comes after that
        // read.
        try {
            brightness = android.provider.Settings.System.getInt(resolver, "screen_brightness");
            autoBrightness = Settings.System.getInt(resolver, "screen_brightness_mode");
            // Only mode 1 counts as automatic; any other value is treated as manual.
            autoBrightness = autoBrightness == 1 ? 1 : 0;
            brightnessBar.setProgress(brightness);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        // Registered after the initial setProgress, so opening the dialog writes no brightness.
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setScreenBrightness(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        autoBrightnessBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                try {
                    if (isChecked) {
                        // Setting the box inside its own listener does not recurse, because a
                        // CompoundButton only notifies when its state actually changes.
                        autoBrightnessBox.setChecked(true);
                        brightnessBar.setEnabled(false);
                        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
                    } else {
                        autoBrightnessBox.setChecked(false);
                        brightnessBar.setEnabled(true);
                        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        });

        // Runs after the check box listener is set, so restoring automatic mode triggers that
        // listener and writes mode 1 again.
        if (autoBrightness != 0) {
            autoBrightnessBox.setChecked(true);
            brightnessBar.setEnabled(false);
        }

        // The neutral button only closes the dialog, since every change was already applied while
        // sliding.
        new AlertDialog.Builder(context0).setView(view).setTitle(context.getString(StringRes.media_setting_title))
                .setNeutralButton(context.getString(StringRes.backMsg),
                        (dialog, which) -> {
                        })
                .setCancelable(true).create().show();
    }

}
