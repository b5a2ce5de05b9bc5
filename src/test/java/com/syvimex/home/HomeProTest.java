/*
 * Checks that the power button on Home's Pro page starts a plugged-in USB HID device and then
 * stops it, with a wake lock held only while it runs. Stored preferences mark the page as owned
 * and the phone's OTG host as working before Home starts.
 */
package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.oha.happydoit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.usb.HidUsbDevice;
import standin.usb.ShadowHidUsbDeviceConnection;
import standin.usb.ShadowHidUsbManager;
import standin.usb.ShadowHidUsbRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowHidUsbManager.class, ShadowHidUsbDeviceConnection.class, ShadowHidUsbRequest.class})
public class HomeProTest extends HomeTestBase {

	/**
	 * The oMass Pro page (owned, third tab) drives the USB oMass device: power on, power off. The
	 * phone's USB OTG was seen working before (status 1), else the app asks first.
	 */
	@Test
	public void proPagePowerButtonStartsAndStopsTheUsbDevice() {
		// commit() writes synchronously, so Home reads these values when startHome creates it.
		RuntimeEnvironment.getApplication().getSharedPreferences("omassage", Context.MODE_PRIVATE).edit()
				.putBoolean("mbIsHaveOmassPro", true).putInt("mnTabOmassProIndex", 2).putInt("mUsbOtgStatus", 1).commit();
		startHome();
		assertTrue(home.fragments.contains(home.homeManager.homeFragment));

		HidUsbDevice device = new HidUsbDevice("/dev/bus/usb/001/002");
		device.attach(home);
		// Waits up to 5 s for the manager to record this device's id before anything is clicked.
		pumpUntil(() -> home.homeManager.omassDeviceId == device.device.getDeviceId(), 5000);

		home.viewPager.setCurrentItem(home.fragments.indexOf(home.homeManager.homeFragment), true);
		pump(500);
		home.homeManager.homeFragment.getView().findViewById(R.id.powerbot).performClick();
		pumpUntil(device::isRunning, 3000);
		// The running flag and the wake lock are static. Stopping sets the wake-lock field back to
		// null rather than leaving a released lock in it.
		assertTrue(HomeManager.lockState.running);
		assertTrue(Home.wakeLock != null && Home.wakeLock.isHeld());

		home.homeManager.homeFragment.getView().findViewById(R.id.powerbot).performClick();
		pumpUntil(() -> !device.isRunning(), 3000);
		assertFalse(HomeManager.lockState.running);
		assertEquals(null, Home.wakeLock);
	}
}
