/*
 * Drives AppTimer under Robolectric with a callback that is always ready, records each command it
 * is handed and collects every frame sent. Timer work runs in real time, so idleFor sleeps in 100
 * ms steps and drains the main looper at each step to let posted callbacks run. The tests check
 * three things: the start frame, that a repeated or replaced countdown fires its queued command
 * only once, and that a negative count cancels with no command run.
 */
package com.syvimex.OHA.WebCtrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** "oha://countdown_<s>?c1=a": the device hears the start frame, and at timeout the queued command runs once. */
@RunWith(RobolectricTestRunner.class)
public class AppTimerTest {
	/**
	 * Locked on itself both in sendData and in the tests, since frames may be added from a thread
	 * other than the test's.
	 */
	final List<byte[]> frames = new ArrayList<>();
	final List<String> commands = new ArrayList<>();

	AppTimer newTimer() {
		AppTimer timer = new AppTimer();
		timer.setCallback(new AppTimer.TimerCallback() {
			@Override public boolean isReady() { return true; }
			@Override public void onCommand(String command) { commands.add(command); }
			@Override public void sendData(byte[] data) { synchronized (frames) { frames.add(data); } }
		});
		return timer;
	}

	void idleFor(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// The loop stops only once the clock passes end, so the wait can run up to one step longer
		// than ms.
		while (System.currentTimeMillis() < end) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void countdownSendsFramesAndRunsQueuedCommandOnce() throws Exception {
		AppTimer timer = newTimer();
		assertEquals("OK", timer.judgeTimerCmd("oha://countdown_1?oha=uiMin"));
		// the same timer set again while it counts must not run a second countdown
		assertEquals("OK", timer.judgeTimerCmd("oha://countdown_1?oha=uiMin"));
		idleFor(7000);
		boolean started = false;
		synchronized (frames) {
			// Any one frame equal to this start frame is enough; the order and any other frames
			// are ignored.
			for (byte[] f : frames) started |= java.util.Arrays.equals(new byte[]{0x19, 0x10, 0, 1, 0, 0, 0, 0}, f);
		}
		assertTrue(started);
		assertEquals(1, commands.size());
		assertEquals("oha://uiMin", commands.get(0));
	}

	@Test
	public void countdownSetAgainBesideSyncTimerRunsOnlyItsCommand() throws Exception {
		AppTimer timer = newTimer();
		timer.judgeTimerCmd("oha://countdown_30?oha=uiMin");
		// the sync timer comes second in the list and keeps its own stop command
		assertEquals("OK", timer.judgeSyncWebCmd("omass://sync_x_30"));
		assertEquals("OK", timer.judgeTimerCmd("oha://countdown_1?oha=uiMin"));
		idleFor(7000);
		// Only the 1 s countdown is expected to fire; the sync timer's own command, 30 s away, is
		// not.
		assertEquals(java.util.Arrays.asList("oha://uiMin"), commands);
	}

	@Test
	public void negativeCountdownCancelsWithStopFrame() throws Exception {
		AppTimer timer = newTimer();
		timer.judgeTimerCmd("oha://countdown_30?oha=uiMin");
		timer.judgeTimerCmd("oha://countdown_-1");
		idleFor(500);
		boolean stopped = false;
		synchronized (frames) {
			// A stop is recognised by any frame whose third byte is 2.
			for (byte[] f : frames) stopped |= f[2] == 2;
		}
		assertTrue(stopped);
		assertEquals(0, commands.size());
		// A count that is not a number gets "-1" back instead of "OK".
		assertEquals("-1", timer.judgeTimerCmd("oha://countdown_x"));
	}
}
