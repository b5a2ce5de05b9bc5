package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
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

	/** Bluetooth button, the device in the list, connect: the device plugs in and its page opens. */
	@Test
	public void bleDeviceIsFoundConnectedAndItsPageOpened() {
		OmassBleDevice device = new OmassBleDevice(adapter, "C0:FF:EE:CD:DE:EF");
		// the device names the page folder that the local server holds
		device.url = "http://www.vendor.example/OHA/OHA_API/oMass";
		// an oMass was had before (the Pro page is owned): the new device page goes into the pager
		RuntimeEnvironment.getApplication().getSharedPreferences("omassage", Context.MODE_PRIVATE).edit()
				.putBoolean("mbIsHaveOmassPro", true).commit();
		startHome();

		connect(device);
		assertEquals("oMass", home.homeManager.currentModelName);
		assertTrue(device.isConnected());
		// the plug-in switch found no listed page and asked OhaCtrl to load the device's page
		pumpUntil(() -> !home.homeManager.hasPlugInNoLoadPage, 5000);
		assertEquals("http://www.vendor.example/OHA/OHA_API/oMass", home.homeManager.pluginSoftwareUrl);
		assertEquals("http://www.vendor.example/OHA/OHA_API/oMass/Config.html", home.homeManager.pluginConfigUrl);
		// config.js read, OhaCtrl adds the page: Home puts a device page in the pager and shows it
		pumpWithDownloads(() -> home.fragments.get(home.viewPager.getCurrentItem()) instanceof FragmentOhaWebCtrl, 30000);
		FragmentOhaWebCtrl page = (FragmentOhaWebCtrl) home.fragments.get(home.viewPager.getCurrentItem());
		assertTrue(page.isVisible());
		assertEquals("oMass", page.pageKey);
		assertEquals("Massage controller", home.homeManager.pageProvider.getTitle(page.pageId2));
		// the page's web view loads the device's page
		finishLoad(page);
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

		pumpUntil(() -> home.homeManager.currentDeviceId != -1, 15000);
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

	/**
	 * A new user (nothing stored): the first oMass brings the oMass Pro page and its own page into
	 * the pager and shows its page; the next start shows both again.
	 */
	@Test
	public void firstOmassOfANewUserGetsItsPageAndTheProPage() {
		OmassBleDevice device = new OmassBleDevice(adapter, "C0:FF:EE:CD:DE:EF");
		device.url = "http://www.vendor.example/OHA/OHA_API/oMass";
		startHome();
		connect(device);
		pumpWithDownloads(() -> home.fragments.get(home.viewPager.getCurrentItem()) instanceof FragmentOhaWebCtrl, 30000);
		assertTrue(home.fragments.get(2) instanceof fraHome_Pro);
		finishLoad(shownPage());

		controller.pause().stop().destroy();
		startHome();
		assertEquals(4, home.fragments.size());
		assertTrue(home.fragments.get(2) instanceof fraHome_Pro);
		assertEquals("oMass", ((FragmentOhaWebCtrl) home.fragments.get(3)).pageKey);
	}
}
