package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.osc.othe.ohaAliyunOssCtrlNew;
import com.syvimex.oha_api.utility.DeviceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BooleanSupplier;

import standin.usb.HidUsbDevice;
import standin.usb.ShadowHidUsbDeviceConnection;
import standin.usb.ShadowHidUsbManager;
import standin.usb.ShadowHidUsbRequest;

/** USB devices on a fresh install: plug-in, the OTG report, re-plug, the device log; each device page drives its own device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowHidUsbManager.class, ShadowHidUsbDeviceConnection.class, ShadowHidUsbRequest.class})
public class HomeUsbTest extends HomeTestBase {

	@Before
	public void newStorageClient() throws Exception {
		// the OSS client is built once per process with the storage stand-in of that moment
		Field client = ohaAliyunOssCtrlNew.class.getDeclaredField("ossClient");
		client.setAccessible(true);
		client.set(null, null);
	}

	/** Runs the main looper until done or about ms of real time went by (uploads wait 10 s). */
	static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
		for (long t = 0; t < ms && !done.getAsBoolean(); t += 100) {
			pump(50);
			Thread.sleep(90);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The stored objects of the storage stand-in under omass-data2/folder whose text has all parts. */
	String stored(String folder, String... parts) throws Exception {
		File[] files = new File(server.getStoreDir(), "omass-data2/" + folder).listFiles();
		if (files != null) for (File f : files) {
			String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
			boolean all = true;
			for (String p : parts) all &= text.contains(p);
			if (all) return f.getName();
		}
		return null;
	}

	HidUsbDevice attachOmass() throws Exception {
		startHome();
		HidUsbDevice device = new HidUsbDevice("/dev/bus/usb/001/002");
		device.attach(home);
		waitFor(() -> home.homeManager.currentDeviceId == device.device.getDeviceId(), 5000);
		return device;
	}

	@Test
	public void firstPlugInAsksForPermissionSavesTheOtgStateAndReportsThePhoneOnReplugItPlugsInAgain() throws Exception {
		HidUsbDevice device = attachOmass();
		assertEquals(1, device.permissionRequests());
		assertEquals("oMass", home.homeManager.currentModelName);
		assertEquals(1, home.getSharedPreferences("omassage", Context.MODE_PRIVATE).getInt("mUsbOtgStatus", 0));
		// the phone goes to the storage as one whose USB OTG works
		waitFor(() -> {
			File[] ok = new File(server.getStoreDir(), "omass-data2/AndroidOkDevice_otg").listFiles();
			return ok != null && ok.length == 1 && ok[0].getName().startsWith("android$" + DeviceUtils.getSerialNumber(home) + "$");
		}, 15000);

		for (int i = 2; i <= 3; i++) {
			device.detach(home);
			waitFor(() -> home.homeManager.currentDeviceId == -1, 3000);
			pump(2000);
			device.attach(home);
			waitFor(() -> home.homeManager.currentDeviceId == device.device.getDeviceId(), 5000);
			assertEquals(i, device.permissionRequests());
		}
	}

	@Test
	public void runsFromAPageAndFromTheProScreenAreLoggedAndSentToTheLogStorage() throws Exception {
		HidUsbDevice device = attachOmass();
		int id = device.device.getDeviceId();
		// the log starts with the phone's location (the local sample answer)
		waitFor(() -> "12.5".equals(AppPreferences.lat), 5000);
		pump(500);

		// the page's buttons: start, strength 3, stop
		assertEquals("OK", home.homeManager.pageProvider.runUrlCmd(id, -1, "omass://start_direct"));
		assertEquals("OK", home.homeManager.pageProvider.runUrlCmd(id, -1, "omass://str_3"));
		assertEquals("OK", home.homeManager.pageProvider.runUrlCmd(id, -1, "omass://stop"));
		// the Pro screen's power button, on and off
		home.homeManager.startRun();
		waitFor(device::isRunning, 3000);
		Thread.sleep(1100);
		home.homeManager.stopOmass(true);
		controller.pause();

		String serial = DeviceUtils.getSerialNumber(home);
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		waitFor(() -> {
			try {
				return stored("UserBehavior/" + day, "00030102LON45.25LAT12.5") != null
						&& stored("device_info/" + day, "MN=oMass\n", "A_EVEN=HomeManager.startRun(") != null;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 15000);
		assertTrue(stored("UserBehavior/" + day, "00030102LON45.25LAT12.5").startsWith("android_" + serial + "_"));
		assertTrue(stored("device_info/" + day, "MN=oMass\n").startsWith("android_" + serial + "_OTG_"));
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
		startHome();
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
		startHome();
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
