/*
 * Runs countdown timers keyed by integer ID, each as an AppTimerTask on its own thread, and drives
 * them from URL-like command strings. The judge methods split a request on "_", then create,
 * start, change or cancel timer 0 or -1 and queue command strings on it. When
 * AppConfig.waitForStartCmd is set, a task first waits for a start call. It then counts elapsed
 * seconds against its period and sends 8-byte status packets through the callback. When the period
 * runs out and the task was not cancelled, its queued commands go to callback.onCommand on the
 * main thread, unless the UI reports it is working within 3 seconds. setCallback must be called
 * before any timer is set.
 */
package com.syvimex.OHA.WebCtrl;

import android.os.Handler;
import android.os.Looper;

import com.syvimex.OHA.log.AppLog;
import com.syvimex.home.AppConfig;

import java.util.ArrayList;

public class AppTimer {

	/**
	 * Upper bound on the 100 ms start polls in run, so 50 allows about 5 seconds.
	 */
	int maxWaitCount = 50;
	private TimerCallback callback;
	private ArrayList<Thread> threads = new ArrayList<Thread>();
	private ArrayList<AppTimerTask> timers = new ArrayList<AppTimerTask>();
	/**
	 * When set, it suppresses packets for short periods and turns a zero-second judgeTimerCmd into
	 * a bare acknowledgement. It also keeps run from outputting commands when a timer expires.
	 */
	boolean commandWaiting = false;
	/**
	 * When set, setTimer shortens every period by 30 seconds, and with AppConfig.forceCmdOutput it
	 * forces command output.
	 */
	boolean isTestApp = false;

	/**
	 * outputCommands clears this and setUiWorking sets it. If it turns true during the 3-second
	 * wait, the queued commands are not output.
	 */
	boolean isUiWorking = true;

	public void setCallback(TimerCallback callback) {
		this.callback = callback;
	}

	/**
	 * isReady is called before output, but its answer is ignored. onCommand runs on the main
	 * thread. sendData is called from whichever thread sets, stops or runs a timer.
	 */
	public interface TimerCallback {
		boolean isReady();

		void onCommand(String command);

		void sendData(byte[] data);
	}

	/**
	 * Builds 0x19, command byte 0x10, the flag, the period's low 16 bits in little-endian order,
	 * then three zero bytes. For example, a period of 300 gives 0x2C and 0x01 in bytes 3 and 4.
	 * Higher bits of the period are dropped. The flag is 0 at countdown start, 1 for progress and
	 * 2 on stop or reset.
	 */
	void sendSyncData(int nSyncFlag, int mnPeriod) {
		AppLog.info("AppTimer :SentSyncData=" + nSyncFlag + ";mnPeriod="
				+ mnPeriod);
		// While commandWaiting is set, packets for periods under 20 are not sent at all.
		if (commandWaiting && mnPeriod < 20) {
			return;
		}
		byte[] 	mdwData = new byte[8];
		byte mceCmd = (byte) 0x0010;
		mdwData[0] = 0x19;
		mdwData[1] = mceCmd;
		mdwData[2] = (byte) nSyncFlag;
		mdwData[3] = (byte) (mnPeriod & 0x000000FF);
		mdwData[4] = (byte) ((mnPeriod & 0x0000FF00) >> 8);
		mdwData[5] = 0;
		mdwData[6] = 0;
		mdwData[7] = 0;
		callback.sendData(mdwData);
	}

	public void setUiWorking(boolean isUiWorking) {
		this.isUiWorking = isUiWorking;
	}

	/**
	 * By default an existing timer is reset and its command queue cleared.
	 */
	public boolean setTimer(int _nTimerID, int _period) {
		return setTimer(_nTimerID, _period, true);
	}

	/**
	 * Reuses or creates the task with this ID and returns true only if it already existed. An
	 * existing task takes the new period, and with _bWaitCmd it is also reset by reset2. A new
	 * thread starts unless the task's running flag was already set before this call, so a new task
	 * always gets one.
	 */
	public boolean setTimer(int _nTimerID, int _period, boolean _bWaitCmd) {
		AppLog.info("runnableAppTimer.SetTimer :_nTimerID=" + _nTimerID
				+ ";_period=" + _period);

		// For example, 60 becomes 30; periods of 30 or less become zero or negative, and such a
		// timer expires at its first tick.
		if (isTestApp) {
			_period = _period - 30;
			AppLog.info("runnableAppTimer.SetTimer bIsTestApp = true ;:_nTimerID="
					+ _nTimerID + ";_period=" + _period);
		}
		boolean isExist = false;
		boolean isRunning = false;
		// The lists are null only after onDestroy, and rebuilding them here lets timers be set
		// again after teardown.
		if (timers == null)
			timers = new ArrayList<AppTimerTask>();
		if (threads == null)
			threads = new ArrayList<Thread>();
		AppTimerTask _AppTimerTask = null;
		int size = timers.size();
		for (int i = 0; i < size; i++) {
			_AppTimerTask = timers.get(i);
			if (_AppTimerTask.timerId == _nTimerID) {
				_AppTimerTask.setPeriod(_period);
				isExist = true;
				isRunning = _AppTimerTask.running;
				break;
			}
		}
		// reset2 runs after isRunning was read, so a task whose thread had already finished still
		// gets a new thread below.
		if (isExist) {
			if (_bWaitCmd) {
				_AppTimerTask.reset2();
			}
		} else {
			_AppTimerTask = new AppTimerTask(_nTimerID, _period);
			timers.add(_AppTimerTask);
		}
		// A task whose thread still counts keeps that thread; a second one would output its
		// commands twice.
		if (!isRunning) {
			Thread thread = new Thread(_AppTimerTask);
			_AppTimerTask.thread = thread;
			thread.start();
			threads.add(thread);
		}

		return isExist;
	}

	/**
	 * Cancels every task with this ID and interrupts the last match's thread, waking it so run
	 * ends without output. With no match it returns "-1" and still interrupts every recorded
	 * thread. An interrupted task that was not cancelled leaves its countdown early and outputs
	 * its commands.
	 */
	public String cancelTimer(int _nTimerID) {
		AppLog.info("runnableAppTimer.CancelTimer :_nTimerID=" + _nTimerID);
		String nCancelResult = "OK";
		int size = 0;
		if (timers == null) {
			return "-1";
		}
		boolean isExist = false;
		int nThread = -1;
		size = timers.size();
		for (int i = 0; i < size; i++) {
			AppTimerTask _AppTimerTask = timers.get(i);
			if (_AppTimerTask.timerId == _nTimerID) {
				_AppTimerTask.cancel();
				// Looks the thread up by identity. setTimer stores each task's newest thread in
				// the task.
				nThread = threads.indexOf(_AppTimerTask.thread);
				isExist = true;
			}
		}
		if (isExist) {
			if (nThread >= 0 && nThread < threads.size()) {
				Thread _thread = threads.get(nThread);
				if (_thread != null) {
					_thread.interrupt();
				}
			}
		} else {

			nCancelResult = "-1";
			for (int i = 0; i < threads.size(); i++) {
				Thread _thread = threads.get(i);
				if (_thread != null) {
					_thread.interrupt();
				}
			}
		}
		return nCancelResult;
	}

	/**
	 * Queues strCmd on the first task whose ID matches. An ID of -1 acts as a wildcard that takes
	 * the first task in the list. Returns "NOK" when no task matched or none exist.
	 */
	public String addCommand(int _nTimerID, String strCmd) {
		AppLog.info("runnableAppTimer AddSyncTimeOutCmd _nTimerID=" + _nTimerID
				+ ";strCmd" + strCmd);

		if (timers == null) {
			AppLog.error("runnableAppTimer AddSyncTimeOutCmd =null");
			return "NOK";
		}
		String strAddCmdResult = "NOK";
		int size = 0;
		size = timers.size();
		if (size <= 0)
			return "NOK";
		for (int i = 0; i < size; i++) {
			AppTimerTask _AppTimerTask = timers.get(i);
			AppLog.info("runnableAppTimer AddSyncTimeOutCmd.mnTimerID="
					+ _AppTimerTask.timerId + ";_nTimerID=" + _nTimerID
					+ ";_runnableAppTimer.misWaitCmd="
					+ _AppTimerTask.waitCmd);
			// Duplicate IDs cannot occur, because setTimer reuses an existing ID, so stopping at
			// the first match loses nothing.
			if (_AppTimerTask.timerId == _nTimerID || _nTimerID == -1) {
				_AppTimerTask.addCommand(strCmd);
				strAddCmdResult = "OK";
				break;
			}
		}

		return strAddCmdResult;
	}

	/**
	 * Returns "OK" when the period was changed, "-2" when the task has stopped, "1" for an unknown
	 * ID and "-1" after onDestroy. The countdown loop rereads the period every second, so cutting
	 * 60 to 10 after 20 seconds ends it at the next tick.
	 */
	public String modifyTimer(int _nTimerID, int _period) {
		AppLog.info("runnableAppTimer.ModifyTimer :_nTimerID=" + _nTimerID
				+ ";_period=" + _period);
		String nModyfyTimerResult = "OK";
		int size = 0;
		if (timers == null) {
			return "-1";
		}
		size = timers.size();
		boolean isExist = false;
		for (int i = 0; i < size; i++) {
			AppTimerTask _AppTimerTask = timers.get(i);
			if (_AppTimerTask.timerId == _nTimerID) {
				if (_AppTimerTask.running) {
					_AppTimerTask.setPeriod(_period);
				} else {
					nModyfyTimerResult = "-2";
				}
				isExist = true;
			}
		}
		if (!isExist) {
			nModyfyTimerResult = "1";
		}
		return nModyfyTimerResult;
	}

	/**
	 * Returns "OK", "-2" if the start came too late, or "-1" for an unknown ID. start clears
	 * waitCmd, which ends the wait loop in run, and restarts the clock from now.
	 */
	public String startTimer(int _nTimerID) {
		if (timers == null) {
			return "-1";
		}
		int size = timers.size();
		for (int i = 0; i < size; i++) {
			AppTimerTask _AppTimerTask = timers.get(i);
			if (_AppTimerTask.timerId == _nTimerID) {
				// Once the task's 50 polls of 100 ms have passed, or it has already left the wait
				// phase, a start is refused.
				if (AppConfig.waitForStartCmd) {
					if (!_AppTimerTask.isWaitingCmd()) {
						return "-2";
					}
				}

				_AppTimerTask.start();
				return "OK";
			}
		}
		return "-1";
	}

	/**
	 * Fires a running task's commands now. Returns "-1" when no running task has this ID.
	 */
	public String outputTimerCmd(int _nTimerID) {
		if (timers == null)
			timers = new ArrayList<AppTimerTask>();
		int size = timers.size();
		for (int i = 0; i < size; i++) {
			AppTimerTask _AppTimerTask = timers.get(i);
			AppLog.info("runnableAppTimer.OutPutTimerCmd :_nTimerID=" + _nTimerID
					+ ";misRunning=" + _AppTimerTask.running);
			if (_AppTimerTask.timerId == _nTimerID) {
				if (_AppTimerTask.running) {
					// Setting cancelled before stop keeps run from outputting the same commands a
					// second time when its loop ends.
					_AppTimerTask.cancelled = true;
					_AppTimerTask.stop();
					// This runs on the caller's thread and can block it for up to 3 seconds. The
					// queue stays on the task.
					_AppTimerTask.outputCommands();
					return "OK";
				}
			}
		}
		return "-1";
	}

	/**
	 * Returns the cancel result for a stop request, "NOK" for the refused prefix, "-1" on a parse
	 * or timer error, and "OK" otherwise.
	 */
	public String judgeSyncWebCmd(String strRequestSyncWebCmd) {
		String strSyncWebCmdJudgeResult = "NOK";
		// Any request containing "stop" anywhere cancels timer -1.
		if (strRequestSyncWebCmd.indexOf("stop") >= 0) {
			try {
				strSyncWebCmdJudgeResult = cancelTimer(-1);
			} catch (Exception e) {
				e.printStackTrace();
				strSyncWebCmdJudgeResult = "-1";
				return strSyncWebCmdJudgeResult;
			}
		} else if (strRequestSyncWebCmd.indexOf("omass://start_direct_1") == 0) {

			// Requests beginning with this exact prefix are refused and start nothing.
			strSyncWebCmdJudgeResult = "NOK";
			return strSyncWebCmdJudgeResult;
		} else {
			// The third "_" field holds the seconds, cut before any "//?", so "a_b_120//?x=1"
			// gives 120. With fewer than three fields the method still answers "OK" and touches no
			// timer.
			String[] pFieldSubArray = strRequestSyncWebCmd.split("_");
			int size = pFieldSubArray.length;
			if (size >= 3) {
				try {
					String imSecond = pFieldSubArray[2];
					if (imSecond.indexOf("//?") > 0) {
						imSecond = imSecond.substring(0,
								imSecond.indexOf("//?"));
					}

					int nSecond = 0;
					try {
						nSecond = Integer.parseInt(imSecond);
					} catch (Exception e) {
						e.printStackTrace();
						strSyncWebCmdJudgeResult = "-1";
						return strSyncWebCmdJudgeResult;
					}

					AppLog.info("runnableAppTimer TimerSyncWebCmdJudge_oMass cp0");
					// This resets an existing timer -1 and clears its queue, so the stop command
					// must be added after this call.
					boolean bresetTimer = setTimer(-1, nSecond);

					if (!bresetTimer) {
						AppLog.info("runnableAppTimer TimerSyncWebCmdJudge_oMass cp1");

					}
					for (AppTimerTask _AppTimerTask : timers) {
						if (_AppTimerTask.timerId == -1) {
							_AppTimerTask.addCommand("omass://stop");
							break;
						}
					}
					// The start result is ignored, and the method still answers "OK".
					startTimer(-1);
				} catch (Exception e) {
					e.printStackTrace();
					strSyncWebCmdJudgeResult = "-1";
					return strSyncWebCmdJudgeResult;
				}

			}
			strSyncWebCmdJudgeResult = "OK";
		}

		return strSyncWebCmdJudgeResult;

	}

	public String judgeAppTimerCmd(String strRequestCall) {
		String strTimerJudgeResult = "NOK";
		String[] pFieldSubArray = strRequestCall.split("_");
		int nSecond = 0;
		try {
			nSecond = Integer.parseInt(pFieldSubArray[1]);
		} catch (Exception e) {
			e.printStackTrace();
			strTimerJudgeResult = "-1";
			return strTimerJudgeResult;
		}

		if (nSecond > 0) {
			try {
				setTimer(0, nSecond);
				strTimerJudgeResult = startTimer(0);
			} catch (Exception e) {
				e.printStackTrace();
				strTimerJudgeResult = "-1";
				return strTimerJudgeResult;
			}

		} else {
			// With zero or fewer seconds, appTimerSet creates or resets timer 0 with that period
			// but does not start it.
			if (pFieldSubArray[0].equals("oha://appTimerSet")) {
				try {
					setTimer(0, nSecond);
				} catch (Exception e) {
					e.printStackTrace();
					strTimerJudgeResult = "-1";
					return strTimerJudgeResult;
				}
			} else if (pFieldSubArray[0].equals("oha://appTimerSetEnd")) {
				try {
					// Returns startTimer's code directly, so "-2" means the start came after the
					// wait phase.
					return startTimer(0);
				} catch (Exception e) {
					e.printStackTrace();
					strTimerJudgeResult = "-1";
					return strTimerJudgeResult;
				}
			} else if (pFieldSubArray[0].equals("oha://appTimerChange")) {
				try {
					// The result code is dropped, so a change answers "OK" even when no timer 0
					// exists.
					modifyTimer(0, nSecond);
				} catch (Exception e) {
					e.printStackTrace();
					strTimerJudgeResult = "-3";
					return strTimerJudgeResult;
				}

			} else if (pFieldSubArray[0].equals("oha://appTimerCancel")) {
				try {
					return cancelTimer(0);
				} catch (Exception e) {
					e.printStackTrace();
					strTimerJudgeResult = "-2";
					return strTimerJudgeResult;
				}

			}
			// Unknown verbs also end here and answer "OK".
			strTimerJudgeResult = "OK";
		}

		return strTimerJudgeResult;
	}

	public String judgeTimerCmd(String strRequestCmd) {
		String[] pFieldSubArray = strRequestCmd.split("_");
		String strAddCmdResult = "NOK";
		int nSecond = 0;
		try {
			nSecond = Integer.parseInt(pFieldSubArray[1].indexOf("?") > 0
					? pFieldSubArray[1].substring(0, pFieldSubArray[1].indexOf("?"))
					: pFieldSubArray[1]);
		} catch (Exception e1) {
			e1.printStackTrace();
			strAddCmdResult = "-1";
			return strAddCmdResult;
		}

		if (nSecond > 0) {
			try {
				String imSecond = strRequestCmd;
				// Without a "?", indexOf gives -1, so the whole request becomes the query and is
				// queued as a command.
				imSecond = imSecond.substring(imSecond.indexOf("?") + 1);
				AppLog.info("runnableAppTimer AddSyncTimeOutCmd strCmdText="
						+ imSecond);
				String[] pFieldSubArray1 = imSecond.split("&");
				int nFiledSize1 = pFieldSubArray1.length;
				boolean CmdSize1 = true;
				if (nFiledSize1 > 0) {
					AppLog.info("runnableAppTimer AddSyncTimeOutCmd nCmdSize="
							+ nFiledSize1 + "_pCmdSubArray[0]="
							+ pFieldSubArray1[0]);
				} else
					CmdSize1 = false;

				// An existing timer 0 is reset when the query has parts. A new one is started at
				// once, because setTimer returned false for it.
				boolean bresetTimer = setTimer(0, nSecond, CmdSize1);
				if (!bresetTimer) {
					startTimer(0);
				}
				// Commands are added after setTimer, because reset2 clears the queue.
				for (int i = 0; i < nFiledSize1; i++) {
					pFieldSubArray1[i] = pFieldSubArray1[i].replace("=", "://");
					addCommand(0, pFieldSubArray1[i]);
				}

				return "OK";
			} catch (Exception e) {
				e.printStackTrace();
				strAddCmdResult = "-1";
				return strAddCmdResult;
			}
		} else if (nSecond == 0) {
			try {
				// While commandWaiting is set, a zero request is acknowledged without firing or
				// cancelling anything.
				if (commandWaiting) {
					return "OK";
				}

				// The output result is ignored, and the answer is cancelTimer's.
				outputTimerCmd(0);
				strAddCmdResult = cancelTimer(0);
			} catch (Exception e) {
				e.printStackTrace();
				strAddCmdResult = "-1";
				return strAddCmdResult;
			}
		} else if (nSecond < 0) {
			try {
				strAddCmdResult = cancelTimer(0);
			} catch (Exception e) {
				e.printStackTrace();
				strAddCmdResult = "-1";
				return strAddCmdResult;
			}
		}
		return strAddCmdResult;
	}

	/**
	 * After this, cancel, modify and start answer "-1" and addCommand answers "NOK" until setTimer
	 * rebuilds the lists.
	 */
	public void onDestroy() {
		AppLog.info("AppTimer.onDestroy");
		if (timers != null) {
			int size = timers.size();
			for (int i = 0; i < size; i++) {
				AppTimerTask _AppTimerTask = timers.get(i);
				_AppTimerTask.cancel();
			}
		}
		if (threads != null) {
			for (int i = 0, size = threads.size(); i < size; i++) {

				try {
					threads.get(i).interrupt();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		timers = null;
		threads = null;
	}

	/**
	 * Holds one timer's state. start, cancel and setPeriod write it from the caller's thread,
	 * while the thread executing run reads it.
	 */
	private class AppTimerTask implements Runnable {
		private int timerId = -1;
		/**
		 * In seconds, compared with whole seconds elapsed since startTime.
		 */
		private int period = -1;

		/**
		 * Wall-clock milliseconds when the countdown began; start and reset2 set it.
		 */
		private long startTime = -1;
		/**
		 * Stays true until start is called or the wait phase in run times out.
		 */
		boolean waitCmd = true;
		/**
		 * running keeps the countdown loop going, and cancelled stops run from outputting commands
		 * when the loop ends.
		 */
		boolean running = true;
		boolean cancelled = false;
		private ArrayList<String> commands = new ArrayList<String>();
		/**
		 * Counts the 100 ms polls made while waiting for start, up to maxWaitCount.
		 */
		int waitCount = 0;
		Thread thread = null;

		public AppTimerTask(int _nTimerID, int _period) {
			AppLog.info("runnableAppTimer :runnableAppTimer _nTimerID="
					+ _nTimerID + ";_period=" + _period);
			timerId = _nTimerID;
			period = _period;
		}

		/**
		 * Copies the queue first, so the posted runnable sees a fixed list even if commands change
		 * later.
		 */
		public void outputCommands() {

			final ArrayList<String> output = new ArrayList<String>(commands);
			TimerCallback callback_ut;
			try {
				callback_ut = AppTimer.this.callback;
				callback_ut.isReady();
				AppTimer.this.isUiWorking = false;

				// Wait up to 3 seconds for the UI to report that it is working
				int n = 0;
				// An interrupt during this sleep is caught while isUiWorking is still false, so
				// the commands are still output.
				while (n < 30 && !AppTimer.this.isUiWorking) {
					n++;
					Thread.sleep(100);
					AppLog.info("unnableAppTimer OutPutCmd wait  n" + " = "
							+ n);

				}

				AppLog.info("unnableAppTimer OutPutCmd mbIsUiWorking" + " = "
						+ AppTimer.this.isUiWorking);

				// In the test app with forceCmdOutput, the commands are output even when the UI
				// reported that it is working.
				if (isTestApp) {
					if (AppConfig.forceCmdOutput)
						AppTimer.this.isUiWorking = false;
				}

			} catch (Exception e) {
				e.printStackTrace();

			}

			if (!AppTimer.this.isUiWorking) {
				// Run the queued commands on the main thread
				this.handler = new Handler(Looper.getMainLooper());
				this.handler.post(new Runnable() {

					@Override

					public void run() {
						int size = output.size();
						AppLog.info("runnableAppTimer mlsCmd.size" + " = "
								+ size);
						for (int i = 0; i < size; i++) {
							AppLog.info("runnableAppTimer onCmd" + " = "
									+ output.get(i).toString());
							// Commands reach onCommand in the order they were queued, duplicates
							// included.
							callback.onCommand(output.get(i));
						}

					}

				});
			}

		}

		private Handler handler = null;

		public void addCommand(String _strCmd) {
			AppLog.info("runnableAppTimer :AddCommand:" + _strCmd);
			commands.add(_strCmd);
		}

		public void cancel() {
			AppLog.info("runnableAppTimer :CancelTimer:start");
			cancelled = true;
			stop();
			waitCmd = false;
			AppLog.info("runnableAppTimer :CancelTimer end:" + ";misWaitCmd="
					+ waitCmd);
		}

		/**
		 * True while the task still waits for start, that is, waitCmd is set and fewer than 50
		 * polls have been made.
		 */
		boolean isWaitingCmd() {
			AppLog.info("runnableAppTimer :IsWaittingCmd:");
			return waitCmd && (waitCount < maxWaitCount);
		}

		public void setPeriod(int _period) {
			AppLog.info("runnableAppTimer :ModiyfTimer:" + _period);
			period = _period;
		}

		/**
		 * Prepares the task for reuse. It sends flag 2 with the current period, empties the queue,
		 * and marks the task waiting, running and not cancelled with a fresh start time.
		 */
		public void reset2() {
			AppLog.info("runnableAppTimer :reset()start" + ";misWaitCmd="
					+ waitCmd);
			sendSyncData(2, period);

			commands.clear();
			waitCmd = true;
			running = true;
			cancelled = false;
			startTime = System.currentTimeMillis();
			AppLog.info("runnableAppTimer :reset()end" + ";misWaitCmd=" + waitCmd);
		}

		public void start() {
			waitCmd = false;
			startTime = System.currentTimeMillis();
			AppLog.info("runnableAppTimer :start=" + startTime + ";misWaitCmd="
					+ waitCmd);
		}

		/**
		 * Ends the countdown loop at its next tick and sends flag 2 with the full period.
		 */
		public void stop() {
			running = false;
			sendSyncData(2, this.period);
		}

		/**
		 * The thread body runs in three steps: an optional wait for start, the countdown, then
		 * expiry handling.
		 */
		@Override
		public void run() {
			waitCount = 0;

			if (AppConfig.waitForStartCmd) {
				try {

					AppLog.info("runnableAppTimer :run cp0" + " misWaitCmd:"
							+ waitCmd);
					// Polls every 100 ms, and with maxWaitCount at 50 gives up after about 5
					// seconds.
					while ((waitCmd) && waitCount < maxWaitCount) {
						Thread.sleep(100);
						waitCount++;
						AppLog.info("runnableAppTimer :run nCount=" + waitCount);
					}

					waitCmd = false;
					AppLog.info("runnableAppTimer :run nCount=" + waitCount
							+ ";misWaitCmd=" + waitCmd);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// On timeout the countdown is skipped, but the commands are still output at the
				// end unless the task was cancelled.
				if (waitCount >= maxWaitCount) {
					AppLog.error("runnableAppTimer :run nCount=" + waitCount
							+ ";mWaitCmdMaxTimer=" + maxWaitCount);
					running = false;
				}
			}

			try {
				int nCount = 0;
				long endTime = 0;
				AppLog.info("runnableAppTimer :misRunning=" + running
						+ ";mnPeriod=" + period);
				// Flag 0 announces the start with the full period.
				sendSyncData(0, period);
				// The loop continues while elapsed whole seconds stay at or below the period, so a
				// 10-second timer ends on the tick where 11 seconds have passed.
				while (running && endTime <= period) {
					Thread.sleep(1000);
					long curTime = System.currentTimeMillis();
					endTime = (curTime - startTime) / 1000;
					AppLog.info("runnableAppTimer:" + timerId + ";" + period + ";"
							+ startTime + ";" + curTime + ";" + endTime);
					// nCount reaches 5 on every sixth tick, and that tick reports the remaining
					// seconds. For example, a 60-second timer at 6 seconds elapsed sends 54.
					if (nCount * 1000 >= 5000) {
						// Report the remaining seconds periodically
						if (!(commandWaiting && nCount < 2)) {
							sendSyncData(1, period - (int) endTime);
						}

						nCount = 0;
						continue;
					}
					nCount += 1;
				}
			} catch (Exception e) {
				// An interrupt from cancelTimer or onDestroy lands here and falls through to the
				// expiry handling below.
				e.printStackTrace();
			}

			AppLog.info("runnableAppTimer : timeout" + " misCancel="
					+ cancelled
					+ ";misRunning=" + running + ";mnPeriod=" + period);
			running = false;

			// Commands are output only if the task was not cancelled and commandWaiting is clear.
			if (!cancelled) {
				boolean bWait = false;
				if (commandWaiting) {
					bWait = true;
				}
				if (bWait) {
				} else {
					outputCommands();
				}

			}
		}
	}

}
