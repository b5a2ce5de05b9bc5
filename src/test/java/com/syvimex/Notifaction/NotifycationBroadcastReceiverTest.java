/*
 * Calls the receiver directly with three notification button actions and checks which of them are
 * rebroadcast from the application, read back through its shadow.
 */
package com.syvimex.Notifaction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The status notification's buttons reach Home's receiver as "android.intent.NotifycationReceiver"
 * with the button's action in "data"; ok and cancel end at the receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifycationBroadcastReceiverTest {

	@Test
	public void buttonActionsAreForwardedToHome() {
		Application app = RuntimeEnvironment.getApplication();
		NotifycationBroadcastReceiver receiver = new NotifycationBroadcastReceiver();
		receiver.onReceive(app, new Intent("com.Notifycation_ok"));
		receiver.onReceive(app, new Intent("com.Notifycation_checkbox"));
		receiver.onReceive(app, new Intent("com.Notifycation_ex"));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Three actions arrive but only two broadcasts are sent, because ok goes no further; the
		// remaining two keep their arrival order.
		assertEquals(2, sent.size());
		assertEquals("android.intent.NotifycationReceiver", sent.get(0).getAction());
		assertEquals("com.Notifycation_checkbox", sent.get(0).getStringExtra("data"));
		assertEquals("com.Notifycation_ex", sent.get(1).getStringExtra("data"));
	}
}
