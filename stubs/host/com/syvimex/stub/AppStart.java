package com.syvimex.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvimex.home.Home;
import com.syvimex.oha_api.API.OhaOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.ble.OmassBleDevice;
import standin.usb.ShadowHidUsbDeviceConnection;
import standin.usb.ShadowHidUsbManager;
import standin.usb.ShadowHidUsbRequest;

/**
 * THE START, not app code: starts the app under Robolectric the way Android would. The local web
 * server stand-in serves stubs/www and the app's server URLs point at it; a BLE device stand-in
 * advertises nearby and the USB stand-in's shadows are installed (plug one in with
 * standin.usb.HidUsbDevice). Home goes through create/start/resume with the app's manifest and
 * resources, the main looper runs, the texts of the visible views are printed and the screen is
 * written to target/home.png (the build folder; the first-run terms over it to home-terms.png, then
 * "Agree" is tapped). Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * (its name keeps it out of surefire's default test patterns, so a plain `mvn test` skips it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi",
		shadows = {ShadowHidUsbManager.class, ShadowHidUsbDeviceConnection.class, ShadowHidUsbRequest.class})
public class AppStart {

	@Test
	public void start() throws Exception {
		LocalWebServer server = new LocalWebServer(LocalWebServer.defaultFolder(), 0);
		OhaOptions.useLocalServer = true;
		OhaOptions.baseUrl = server.getBaseUrl();
		try {
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT,
					Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION);
			shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			shadowOf(adapter).setEnabled(true);
			OmassBleDevice.installService(app);
			OmassBleDevice device = new OmassBleDevice(adapter, "C0:FF:EE:CD:DE:EF");
			device.advertise(adapter);

			ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
			for (int i = 0; i < 30; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
			}
			// the build folder (target/ unless -DbuildDir is given) holds test-classes/com/android/tools/
			File buildDir = new File(AppStart.class.getClassLoader()
					.getResource("com/android/tools/test_config.properties").toURI()).getParentFile()
					.getParentFile().getParentFile().getParentFile().getParentFile();
			View root = controller.get().getWindow().getDecorView();
			// the first-run terms popup covers the screen: it is shown, written, then agreed to
			PopupWindow popup = shadowOf(app).getLatestPopupWindow();
			if (popup != null && popup.isShowing()) {
				System.out.println("== Popup window (first-run terms) ==");
				View popupRoot = popup.getContentView().getRootView();
				printTexts(popupRoot);
				writePng(root, popupRoot, new File(buildDir, "home-terms.png"));
				popup.getContentView().findViewById(com.oha.happydoit.R.id.btnOk).performClick();
				for (int i = 0; i < 10; i++) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					Thread.sleep(20);
				}
			}
			System.out.println("== Visible texts ==");
			printTexts(root);
			File png = new File(buildDir, "home.png");
			writePng(root, null, png);
			System.out.println("== Screen written to " + png + " ==");
		} finally {
			server.stop();
		}
	}

	private static void writePng(View root, View over, File png) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		if (over != null) {
			over.draw(canvas);
		}
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				System.out.println(view.getClass().getSimpleName() + ": " + text);
			}
		} else if (view instanceof WebView && ((WebView) view).getUrl() != null) {
			System.out.println("WebView: " + ((WebView) view).getUrl());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
