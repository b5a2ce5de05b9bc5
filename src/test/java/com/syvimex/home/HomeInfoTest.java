/*
 * Drives the Home activity with shadowed USB classes through the Pro page's Info panel rows, the
 * media settings dialog and the posting of notifications. Pro-page tests seed preferences before
 * Home starts and then page to the Pro page. Info rows are reached by laying out the panel's list
 * so that its rows exist as child views.
 */
package com.syvimex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.oha.happydoit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.usb.HidUsbDevice;
import standin.usb.ShadowHidUsbDeviceConnection;
import standin.usb.ShadowHidUsbManager;
import standin.usb.ShadowHidUsbRequest;

/**
 * The Info panel of the oMass Pro page (its settings button), the brightness dialog and the
 * notifications. Returning-user preferences put the Pro page in the pager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowHidUsbManager.class, ShadowHidUsbDeviceConnection.class, ShadowHidUsbRequest.class})
public class HomeInfoTest extends HomeTestBase {

	// The preferences are written with commit, which stores them before returning, so Home reads
	// them when it starts.
	void startWithProPage() {
		RuntimeEnvironment.getApplication().getSharedPreferences("omassage", Context.MODE_PRIVATE).edit()
				.putBoolean("mbIsHaveOmassPro", true).putInt("mnTabOmassProIndex", 2).putInt("mUsbOtgStatus", 1).commit();
		startHome();
		// The Pro page's pager index is looked up, not assumed.
		home.viewPager.setCurrentItem(home.fragments.indexOf(home.homeManager.homeFragment), true);
		pump(500);
	}

	/** The Pro page's settings button opens the Info panel; taps one of its rows. */
	AlertDialog tapInfoRow(int row) {
		home.homeManager.homeFragment.getView().findViewById(R.id.ivSetting).performClick();
		pump(200);
		ListView list = home.findViewById(R.id.info_list_main);
		// The list has no child views until it is measured and laid out. At 480 by 800 pixels only
		// the rows that fit exist, so row must be one of them.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.getChildAt(row).findViewById(R.id.llClickView).performClick();
		pump(100);
		// This is the newest AlertDialog, which may be an older one if the row opened none.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void termsOfUseOpenAgainAfterBeingCancelled() {
		startWithProPage();
		AlertDialog terms = tapInfoRow(4);
		assertTrue(terms.isShowing());
		terms.cancel();
		pump(100);

		AlertDialog again = tapInfoRow(4);
		// A cancelled dialog is not shown again; a new one is built.
		assertNotSame(terms, again);
		assertTrue(again.isShowing());
	}

	/** Output mode while the USB oMass runs: kept (checked next time) and sent as "dual". */
	@Test
	public void outputModeIsKeptAndReachesTheDevice() {
		startWithProPage();
		HidUsbDevice device = new HidUsbDevice("/dev/bus/usb/001/002");
		device.attach(home);
		// Home must have taken the attached device as its oMass before the power button can start
		// it.
		pumpUntil(() -> home.homeManager.omassDeviceId == device.device.getDeviceId(), 5000);
		home.homeManager.homeFragment.getView().findViewById(R.id.powerbot).performClick();
		pumpUntil(device::isRunning, 3000);
		// Only the low byte of the pulse width goes into the frame.
		int width = SettingsStore.pulseWidth & 0xFF;

		AlertDialog mode = tapInfoRow(1);
		shadowOf(mode).clickOnItem(1);
		// a 190d frame whose width byte has the direction ("dual") in bit 6
		String dual = String.format("%02X", 0x40 + width);
		// With a width of 10 the frame must end in 4A, which is 0x40 plus 0x0A.
		pumpUntil(() -> device.receivedHex().stream().anyMatch(f -> f.startsWith("190D") && f.endsWith(dual)), 3000);
		// Choosing dual leaves the kept pulse width itself unchanged.
		assertEquals(width, SettingsStore.pulseWidth);
		assertEquals(1, tapInfoRow(1).getListView().getCheckedItemPosition());

		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Picking item 0 stores the width plus 256 under pulsewidth, so a width of 10 is saved as
		// 266.
		assertEquals(width + 256, RuntimeEnvironment.getApplication().getSharedPreferences("SETTING", 0).getInt("pulsewidth", 0));
		assertEquals(0, tapInfoRow(1).getListView().getCheckedItemPosition());
		home.homeManager.homeFragment.getView().findViewById(R.id.powerbot).performClick();
	}

	@Test
	public void brightnessDialogSetsRingVolumeAndBrightness() {
		startHome();
		// applyDisplayState(true) opens the media settings dialog, which is recognised below by
		// its title.
		home.applyDisplayState(true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.media_setting_title), shadowOf(dialog).getTitle().toString());

		((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(3);
		((SeekBar) dialog.findViewById(R.id.seekBar2)).setProgress(120);
		assertEquals(3, ((AudioManager) home.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING));
		// Both seek bars write their value unchanged: progress 3 becomes ring volume 3, and 120
		// becomes the system screen_brightness setting.
		assertEquals(120, Settings.System.getInt(home.getContentResolver(), "screen_brightness", -1));
	}

	@Test
	public void notificationsPostOnTheChannelWithImmutableIntents() {
		startHome();
		home.showLowMemoryNotification();
		home.showStatusNotification(false);
		NotificationManager manager = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each show call posts one notification, two in all.
		assertEquals(2, shadowOf(manager).getAllNotifications().size());
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			assertEquals("OHA Notification", n.getChannelId());
			// The content intents must be immutable PendingIntents; from API 31 Android requires
			// mutability to be stated explicitly.
			assertTrue(shadowOf(n.contentIntent).isImmutable());
		}
		// The channel itself must exist in the manager, not just be named on the notifications.
		assertTrue(manager.getNotificationChannel("OHA Notification") != null);
	}
}
