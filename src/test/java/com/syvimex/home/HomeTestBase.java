package com.syvimex.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.oha.happydoit.R;
import com.syvimex.OHA.WebCtrl.FragmentOhaWebCtrl;
import com.syvimex.OHA.WebCtrl.WebBridge;
import com.syvimex.OHA.utility.PopupUtil;
import com.syvimex.oha_api.API.OhaOptions;
import com.syvimex.stub.LocalWebServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import standin.ble.OmassBleDevice;

/**
 * Starts Home as Android would on a phone with Bluetooth and USB host, its server URLs on the
 * local web server stand-in, and taps "Agree" on the first-run terms.
 */
abstract class HomeTestBase {
	LocalWebServer server;
	ActivityController<Home> controller;
	Home home;
	BluetoothAdapter adapter;

	@Before
	public void startServer() throws Exception {
		server = new LocalWebServer(LocalWebServer.defaultFolder(), 0);
		OhaOptions.useLocalServer = true;
		OhaOptions.baseUrl = server.getBaseUrl();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		OmassBleDevice.installService(app);
	}

	@After
	public void stopServer() {
		if (controller != null) {
			try {
				controller.pause().stop().destroy();
				// the progress popup is the process's own (static): one left up by a page still
				// loading would hold back the next test's dialogs
				PopupUtil.dismissProgress();
				// a frame sent to a Bluetooth device on the way out waits, holding the controller's
				// shared send lock, for its echo or time-out on the main looper
				pump(500);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		PopupUtil.termsPopup = null;
		server.stop();
	}

	Home startHome() {
		// the stores load once per process: bind them to this test's (fresh) preferences
		try {
			FreshStores.load(RuntimeEnvironment.getApplication());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		controller = Robolectric.buildActivity(Home.class).setup();
		home = controller.get();
		pump(500);
		if (PopupUtil.termsPopup != null && PopupUtil.termsPopup.isShowing()) {
			PopupUtil.termsPopup.getContentView().findViewById(R.id.btnOk).performClick();
			pump(300);
		}
		return home;
	}

	/** Runs the main looper for about ms (its clock and the worker threads both advance). */
	static void pump(long ms) {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void pumpUntil(BooleanSupplier done, long ms) {
		for (long t = 0; t < ms && !done.getAsBoolean(); t += 50) {
			pump(50);
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** The page's script calls CMD on its JS bridge (on the WebView's thread); its answer. */
	static String fromPage(FragmentOhaWebCtrl page, String cmd) throws Exception {
		WebBridge bridge = (WebBridge) shadowOf(page.mainWebView).getJavascriptInterface("OhaJsInterface");
		FutureTask<String> call = new FutureTask<>(() -> bridge.CMD(cmd));
		new Thread(call).start();
		pumpUntil(call::isDone, 5000);
		return call.get();
	}

	void pressBack() {
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		pump(100);
	}
}
