package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.oha.happydoit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ble.OmassBleDevice;

@RunWith(RobolectricTestRunner.class)
public class HomeBleTest extends HomeTestBase {

	static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** Bluetooth button, the device in the list, connect: the device plugs in and its page is loaded. */
	@Test
	public void bleDeviceIsFoundConnectedAndItsPageRequested() {
		OmassBleDevice device = new OmassBleDevice(adapter, "C0:FF:EE:CD:DE:EF");
		// the device names the page folder that the local server holds
		device.url = "http://www.vendor.example/OHA/OHA_API/oMass";
		startHome();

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
		assertEquals("oMass", home.homeManager.currentModelName);
		assertTrue(device.isConnected());
		// the plug-in switch found no listed page and asked OhaCtrl to load the device's page
		pumpUntil(() -> !home.homeManager.hasPlugInNoLoadPage, 5000);
		assertEquals("http://www.vendor.example/OHA/OHA_API/oMass", home.homeManager.pluginSoftwareUrl);
		assertEquals("http://www.vendor.example/OHA/OHA_API/oMass/Config.html", home.homeManager.pluginConfigUrl);
		// TODO (OhaCtrl area): after config.js is read the new page never reaches
		// OhaCallback.onFlag, so no FragmentOhaWebCtrl is added yet (see the report)
	}
}
