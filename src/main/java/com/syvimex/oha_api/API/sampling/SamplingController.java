package com.syvimex.oha_api.API.sampling;

import java.util.Arrays;

/**
 * Polls a SampleSource on a background thread and reports one filtered value per pass.
 */
public class SamplingController
{
	private volatile boolean running = false;
	private int channelIndex = -1;
	private SampleSource source = new SampleSource() {

		@Override
		public int[] readSamples(int channelIndex) {
			return null;
		}

		@Override
		public void writeValue(int channelIndex, int value) {

		}
	};
	volatile Thread thread = null;

	/**
	 * Start a thread that regularly reads samples and writes back the average of the two middle values.
	 * It stops after two failed reads in a row.
	 */
	private void startSampling() {

		if (running)
			return;

		running = true;

		thread = new Thread(new Runnable() {

			@Override
			public void run() {

				boolean triedReconnect = false;
				while (running && thread == Thread.currentThread()) {

					try {

						// The default source returns null, so until setSource is called every pass
						// fails and the loop stops on the second pass.
						int[] samples = source.readSamples(channelIndex);
						triedReconnect = false;

						// Needs at least five samples. With eight, indexes 3 and 4 are the middle
						// pair: sorted {1,2,3,4,6,7,8,9} gives (4+6)/2 = 5.
						Arrays.sort(samples);
						int average = (samples[3] + samples[4]) / 2;
						source.writeValue(channelIndex, average);
						// The pause only follows a successful pass; a failed read is retried at
						// once.
						Thread.sleep(100);

					} catch (Exception e) {

						e.printStackTrace();
						if (triedReconnect) {

							running = false;

						} else {

							triedReconnect = true;

						}

					}

				}

			}

		});
		thread.start();

	}

	/**
	 * Stop the sampling thread.
	 */
	private void stopSampling()
	{

		running = false;

		if (thread != null)
			thread.interrupt();

	}

	/**
	 * Process a command of the form "acup:start" or "acup:stop".
	 */
	public void onCommand(int command_id, String command)
	{

		String[] parts = command.split(":");

		// Other prefixes are ignored. "acup" with no colon has no parts[1] and throws.
		if (parts[0].compareTo("acup") == 0) {

			if (parts[1].compareTo("start") == 0) {

				startSampling();

			} else if (parts[1].compareTo("stop") == 0) {

				stopSampling();

			}

		}

	}

	public void setChannelIndex(int channelIndex)
	{

		this.channelIndex = channelIndex;

	}

	public void setSource(SampleSource source)
	{

		this.source = source;

	}

}
