package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.usb.HidUsbDevice;
import standin.usb.ShadowHidUsbDeviceConnection;
import standin.usb.ShadowHidUsbManager;
import standin.usb.ShadowHidUsbRequest;

/** USB devices plugged in from the start: each device page drives its own device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowHidUsbManager.class, ShadowHidUsbDeviceConnection.class, ShadowHidUsbRequest.class})
public class HomeUsbTest extends HomeTestBase {

	void start() {
		// an oMass was had before (the Pro page is owned): new device pages go into the pager; the
		// phone's USB OTG was seen working before
		RuntimeEnvironment.getApplication().getSharedPreferences("omassage", Context.MODE_PRIVATE).edit()
				.putBoolean("mbIsHaveOmassPro", true).putInt("mUsbOtgStatus", 1).commit();
		startHome();
	}

	/** The device, naming a page folder that the local server holds, is attached; its page opens. */
	FragmentOhaWebCtrl plugIn(HidUsbDevice device, String folder) {
		device.url = "http://www.vendor.example/OHA/OHA_API/" + folder;
		device.attach(home);
		HomeBleTest.pumpWithDownloads(() -> home.fragments.get(home.viewPager.getCurrentItem()) instanceof FragmentOhaWebCtrl
				&& device.model.equals(((FragmentOhaWebCtrl) home.fragments.get(home.viewPager.getCurrentItem())).pageKey), 30000);
		return (FragmentOhaWebCtrl) home.fragments.get(home.viewPager.getCurrentItem());
	}

	/** The page's own commands reach its device; pulled out, the device is taken off its page. */
	@Test
	public void pageDrivesItsDeviceAndIsToldWhenItIsPulled() throws Exception {
		start();
		HidUsbDevice device = new HidUsbDevice("/dev/bus/usb/001/002");
		FragmentOhaWebCtrl page = plugIn(device, "oMass");
		assertEquals("OK", fromPage(page, "omass://start"));
		pumpUntil(device::isRunning, 5000);
		assertEquals("OK", fromPage(page, "omass://stop"));
		pumpUntil(() -> !device.isRunning(), 5000);
		device.detach(home);
		pumpUntil(() -> "OHA_DevOff(1002)".equals(shadowOf(page.mainWebView).getLastEvaluatedJavascript()), 15000);
	}

	/** A second device gets the second device page, and that page's commands reach it. */
	@Test
	public void secondDevicePageDrivesItsDevice() throws Exception {
		start();
		HidUsbDevice omass = new HidUsbDevice("/dev/bus/usb/001/002");
		FragmentOhaWebCtrl first = plugIn(omass, "oMass");
		omass.detach(home);
		pump(500);
		HidUsbDevice pad = new HidUsbDevice("/dev/bus/usb/001/003");
		pad.model = "oPad";
		FragmentOhaWebCtrl second = plugIn(pad, "oPad");
		assertEquals(first.pageId2 + 1, second.pageId2);
		assertEquals("OK", fromPage(second, "omass://olaser:poweron"));
		pumpUntil(pad::isRunning, 5000);
	}
}
