package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.oha.happydoit.R;
import com.syvimex.OHA.OhaDownloadService;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.ble.OmassBleDevice;

@RunWith(RobolectricTestRunner.class)
public class HomeBleTest extends HomeTestBase {

	static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/**
	 * Runs the main looper until done; meanwhile runs the downloads (the page's icon) that the app
	 * hands to OhaDownloadService, as Android would run the started service.
	 */
	static void pumpWithDownloads(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			pump(50);
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (started != null && OhaDownloadService.class.getName().equals(started.getComponent().getClassName())) {
				Robolectric.buildIntentService(OhaDownloadService.class, started).create().startCommand(0, 1);
			}
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Bluetooth button, the device in the list, connect: the device plugs in. */
	void connect(OmassBleDevice device) {
		tap(home.floatActionButton);
		pump(300);
		device.advertise(adapter);
		pump(300);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = popup.getContentView().findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).findViewById(R.id.pic_connect).performClick();
		// the controller connects in real time (its connect loop sleeps a second)
		pumpUntil(() -> home.homeManager.currentDeviceId != -1, 60000);
	}

	/** Waits for the device page to be loaded, then ends the load as the page would. */
	void finishLoad(FragmentOhaWebCtrl page) {
		assertEquals("oMass", page.pageKey);
		pumpUntil(() -> "http://www.vendor.example/OHA/OHA_API/oMass/".equals(shadowOf(page.mainWebView).getLastLoadedUrl()), 5000);
		shadowOf(page.mainWebView).getWebViewClient().onPageFinished(page.mainWebView, shadowOf(page.mainWebView).getLastLoadedUrl());
		pump(1000);
	}

	FragmentOhaWebCtrl shownPage() {
		return (FragmentOhaWebCtrl) home.fragments.get(home.viewPager.getCurrentItem());
	}

	/** A new user (nothing stored) connects an oMass whose page the local server holds; its page opens. */
	FragmentOhaWebCtrl openDevicePage(OmassBleDevice device) {
		// the device names the page folder that the local server holds
		device.url = "http://www.vendor.example/OHA/OHA_API/oMass";
		startHome();
		connect(device);
		pumpWithDownloads(() -> home.fragments.get(home.viewPager.getCurrentItem()) instanceof FragmentOhaWebCtrl, 30000);
		FragmentOhaWebCtrl page = shownPage();
		finishLoad(page);
		return page;
	}

	/**
	 * Bluetooth button, the device in the list, connect: on a fresh install the first oMass brings
	 * the oMass Pro page and its own page into the pager and shows its page; the next start shows
	 * both again.
	 */
	@Test
	public void bleDeviceIsFoundConnectedAndItsPageOpened() {
		OmassBleDevice device = new OmassBleDevice(adapter, "C0:FF:EE:CD:DE:EF");
		FragmentOhaWebCtrl page = openDevicePage(device);
		assertEquals("oMass", home.homeManager.currentModelName);
		assertTrue(device.isConnected());
		// the plug-in switch found no listed page and asked OhaCtrl to load the device's page
		assertFalse(home.homeManager.hasPlugInNoLoadPage);
		assertEquals("http://www.vendor.example/OHA/OHA_API/oMass", home.homeManager.pluginSoftwareUrl);
		assertEquals("http://www.vendor.example/OHA/OHA_API/oMass/Config.html", home.homeManager.pluginConfigUrl);
		// config.js read, OhaCtrl adds the page: Home puts a device page in the pager and shows it
		assertTrue(page.isVisible());
		assertEquals("Massage controller", home.homeManager.pageProvider.getTitle(page.pageId2));
		assertTrue(home.fragments.get(2) instanceof fraHome_Pro);

		controller.pause().stop().destroy();
		startHome();
		assertEquals(4, home.fragments.size());
		assertTrue(home.fragments.get(2) instanceof fraHome_Pro);
		assertEquals("oMass", ((FragmentOhaWebCtrl) home.fragments.get(3)).pageKey);
	}

	/** The page's own commands reach its device, and the page that started the output stops it. */
	@Test
	public void pageStartsAndStopsItsDevice() throws Exception {
		OmassBleDevice device = new OmassBleDevice(adapter, "C0:FF:EE:CD:DE:EF");
		FragmentOhaWebCtrl page = openDevicePage(device);
		assertEquals("OK", fromPage(page, "omass://start"));
		pumpUntil(() -> device.received.contains("190D0600000A0004"), 15000);
		assertEquals("OK", fromPage(page, "omass://stop"));
		pumpUntil(() -> device.received.contains("190D000000000000"), 15000);
	}

	/** The link drops: the device's page runs its detach script. */
	@Test
	public void droppedDeviceIsTakenOffItsPage() throws Exception {
		OmassBleDevice device = new OmassBleDevice(adapter, "C0:FF:EE:CD:DE:EF");
		FragmentOhaWebCtrl page = openDevicePage(device);
		int id = home.homeManager.currentDeviceId;
		// the connect loop retries by itself a link lost within a second of connecting: drop later
		pump(1500);
		device.dropLink();
		pumpUntil(() -> ("OHA_DevOff(" + id + ")").equals(shadowOf(page.mainWebView).getLastEvaluatedJavascript()), 15000);
	}

	/** The oMass Pro page (third tab, brought by the first oMass) drives a Bluetooth oMass: power on, power off. */
	@Test
	public void proPagePowerButtonStartsAndStopsTheBleOmass() {
		OmassBleDevice device = startProPageRun();
		home.homeManager.homeFragment.getView().findViewById(R.id.powerbot).performClick();
		pumpUntil(() -> device.received.contains("190D00000000000000"), 15000);
	}

	/** The link drops while the oMass Pro page's run is going: the run ends with the device. */
	@Test
	public void droppedDeviceEndsTheProPageRun() {
		OmassBleDevice device = startProPageRun();
		assertTrue(HomeManager.lockState.running);
		device.dropLink();
		pumpUntil(() -> !HomeManager.lockState.running, 15000);
		assertEquals(-1, home.homeManager.omassDeviceId);
	}

	/** Opens a Bluetooth oMass's page, then starts a run with the oMass Pro page's power button. */
	private OmassBleDevice startProPageRun() {
		OmassBleDevice device = new OmassBleDevice(adapter, "C0:FF:EE:CD:DE:EF");
		openDevicePage(device);
		home.viewPager.setCurrentItem(home.fragments.indexOf(home.homeManager.homeFragment), true);
		pump(500);
		home.homeManager.homeFragment.getView().findViewById(R.id.powerbot).performClick();
		// the run period follows the output frame
		pumpUntil(() -> !device.receivedStartingWith("190E").isEmpty(), 15000);
		return device;
	}
}
