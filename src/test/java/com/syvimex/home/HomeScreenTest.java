/*
 * Drives Home's orientation listener and battery receiver directly and checks what Home does in
 * response. The first test feeds angles with auto-rotate on and pushes matching configuration
 * changes through the activity controller. It then checks that the page count survives both turns.
 * The second test shows that angles are ignored while the system auto-rotate setting is off. The
 * third sends two battery broadcasts: a healthy one raises no alarm, while a low, hot one puts
 * both alarm texts into Home's pending URL.
 */
package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends HomeTestBase {

	/** Turning the phone (auto-rotate on) turns the screen; Home keeps its pages through it. */
	@Test
	public void turningThePhoneTurnsTheScreen() {
		startHome();
		// Home registers itself with the running application, not a detached copy
		assertSame(home.getApplication(), oMassageApp.getInstance());
		// Auto-rotate is a system setting that Home reads, so each test sets it explicitly.
		Settings.System.putInt(home.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		int pages = home.fragments.size();

		// 272 degrees reads as lying on its side, so Home requests landscape. The test still has
		// to send the landscape configuration itself.
		home.orientationListener.onOrientationChanged(272);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, home.getRequestedOrientation());
		Configuration landscape = new Configuration(home.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		pump(300);

		// 45 degrees alone does not switch back, while 355 degrees, close to upright, does.
		home.orientationListener.onOrientationChanged(45);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, home.getRequestedOrientation());
		home.orientationListener.onOrientationChanged(355);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, home.getRequestedOrientation());
		Configuration portrait = new Configuration(landscape);
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(portrait);
		pump(300);
		// The page count taken before the first turn must be unchanged after both configuration
		// changes.
		assertEquals(pages, home.fragments.size());
		assertTrue(!home.isFinishing());
	}

	/** With auto-rotate off the sensor is ignored. */
	@Test
	public void autoRotateOffKeepsTheOrientation() {
		startHome();
		Settings.System.putInt(home.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		int before = home.getRequestedOrientation();
		home.orientationListener.onOrientationChanged(90);
		assertEquals(before, home.getRequestedOrientation());
	}

	/** The battery broadcast feeds the alarm check: a low level and a hot battery both alarm. */
	@Test
	public void batteryBroadcastRaisesTheAlarms() {
		startHome();
		boolean forGmp = com.syvimex.oha_api.bluetooth.AppPreferences.forGmp;
		// forGmp is a static flag that outlives this test, so it is saved first and restored in
		// the finally block.
		com.syvimex.oha_api.bluetooth.AppPreferences.forGmp = true;
		try {
			// Level 80 of 100 at 300, which is 30.0 degrees since the extra is in tenths of a
			// degree, raises no alarm. Level 2 at 700 (70.0 degrees) trips both the low-power
			// alarm and the temperature alarm.
			home.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
					.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
					.putExtra(BatteryManager.EXTRA_TEMPERATURE, 300));
			pump(100);
			assertTrue(!home.batteryAlarm);
			home.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
					.putExtra(BatteryManager.EXTRA_LEVEL, 2).putExtra(BatteryManager.EXTRA_SCALE, 100)
					.putExtra(BatteryManager.EXTRA_TEMPERATURE, 700));
			pump(100);
			assertTrue(home.batteryAlarm);
			assertTrue(home.pendingUrl, home.pendingUrl.contains(home.getString(com.oha.happydoit.R.string.BatteryLowPowAlarm)));
			assertTrue(home.pendingUrl, home.pendingUrl.contains(home.getString(com.oha.happydoit.R.string.BatteryTemperatureAlarm)));
		} finally {
			com.syvimex.oha_api.bluetooth.AppPreferences.forGmp = forGmp;
		}
	}
}
