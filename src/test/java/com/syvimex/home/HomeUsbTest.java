package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.WebBridge;
import com.syvimex.oha_api.API.ItemRecord;
import com.syvimex.oha_api.bluetooth.AppPreferences;
import com.syvimex.oha_api.utility.DeviceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.FutureTask;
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
		FreshStores.newStorageClient();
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

	/** An oMass gets its page and is pulled, then the oPad gets its own: the two device pages. */
	FragmentOhaWebCtrl[] omassThenPadPages(HidUsbDevice pad) throws Exception {
		startHome();
		HidUsbDevice omass = new HidUsbDevice("/dev/bus/usb/001/002");
		FragmentOhaWebCtrl first = plugIn(omass, "oMass");
		omass.detach(home);
		pump(500);
		pad.model = "oPad";
		return new FragmentOhaWebCtrl[]{first, plugIn(pad, "oPad")};
	}

	/** A second device gets the second device page, and that page's commands reach it. */
	@Test
	public void secondDevicePageDrivesItsDevice() throws Exception {
		HidUsbDevice pad = new HidUsbDevice("/dev/bus/usb/001/003");
		FragmentOhaWebCtrl[] pages = omassThenPadPages(pad);
		FragmentOhaWebCtrl first = pages[0], second = pages[1];
		assertEquals(first.pageId2 + 1, second.pageId2);
		assertEquals("OK", fromPage(second, "omass://olaser:poweron"));
		pumpUntil(pad::isRunning, 5000);
	}

	/** The page's raw write goes to its USB device as one report; its raw reads give the device's text bytes. */
	@Test
	public void pageWritesAndReadsItsUsbDeviceRaw() throws Exception {
		startHome();
		HidUsbDevice device = new HidUsbDevice("/dev/bus/usb/001/002");
		FragmentOhaWebCtrl page = plugIn(device, "oMass");
		int id = device.device.getDeviceId();
		WebBridge bridge = (WebBridge) shadowOf(page.mainWebView).getJavascriptInterface("OhaJsInterface");
		FutureTask<String> calls = new FutureTask<>(() -> {
			bridge.OHA_CMDW(id, new byte[]{0x19, 0x0B, 0x50, 0x60, 0x70});
			return bridge.OHA_CMDR(id, (byte) 1, (byte) 6, 20) + " " + bridge.OHA_CMDR(id, (byte) 1, (byte) 3, 64);
		});
		new Thread(calls).start();
		pumpUntil(calls::isDone, 5000);
		assertTrue(device.receivedHex().contains("190B506070000000"));
		// the model, then the URL (several reports), each with its ending 0x00
		StringBuilder url = new StringBuilder();
		for (byte b : device.url.getBytes()) url.append(Integer.toHexString(b)).append(':');
		assertEquals("6f:4d:61:73:73:0 " + url + "0", calls.get());
	}

	/** Once the first device page is deleted, the other page's start and stop run its device and mark that page. */
	@Test
	public void otherPageStartsAndStopsItsDeviceAfterTheFirstPageIsDeleted() throws Exception {
		HidUsbDevice pad = new HidUsbDevice("/dev/bus/usb/001/003");
		FragmentOhaWebCtrl[] pages = omassThenPadPages(pad);
		FragmentOhaWebCtrl first = pages[0];
		int padPage = pages[1].pageId2;
		// the device manager's delete on the first page's row
		for (int row = 0; row < home.homeManager.allPages.size(); row++)
			if (home.homeManager.allPages.get(row).ohaPageIndex == first.pageId2) new HomeListener(home).onItemDeleted(row);
		pumpUntil(() -> home.homeManager.pageProvider.getPageIdxByPageId(first.pageId2) == -1, 5000);
		pump(500);
		ItemRecord record = home.homeManager.pageProvider.getPageList().get(home.homeManager.pageProvider.getPageIdxByPageId(padPage));
		FragmentOhaWebCtrl page = null;
		for (int i = 0; i < home.fragments.size(); i++)
			if (home.fragments.get(i) instanceof FragmentOhaWebCtrl && ((FragmentOhaWebCtrl) home.fragments.get(i)).pageId2 == padPage) {
				page = (FragmentOhaWebCtrl) home.fragments.get(i);
				home.viewPager.setCurrentItem(i);
			}
		FragmentOhaWebCtrl shown = page;
		pumpUntil(() -> shown.mainWebView != null, 5000);
		assertEquals("OK", fromPage(page, "omass://start"));
		pumpUntil(pad::isRunning, 5000);
		assertTrue(record.selected);
		assertEquals("OK", fromPage(page, "omass://stop"));
		pumpUntil(() -> !pad.isRunning(), 5000);
		assertFalse(record.selected);
	}
}
