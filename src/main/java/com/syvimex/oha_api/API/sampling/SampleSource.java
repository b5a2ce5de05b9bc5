package com.syvimex.oha_api.API.sampling;

import java.io.IOException;

/**
 * Callbacks for SamplingController: one read and one result per channel index.
 */
public interface SampleSource
{
	/**
	 * Reads sample values from a source.
	 */
	public int[] readSamples(int channelIndex) throws IOException, InterruptedException;
	/**
	 * Receives the value computed from the samples.
	 */
	public void writeValue(int channelIndex, int value);
}
