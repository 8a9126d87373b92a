package com.norvotia.recorders.android.web;

/**
 * Receives a callback once for each recorded frame.
 */
public interface FrameProgressInterface {
	
	/**
	 * Called to signal that a new frame was recorded.
	 */
	public void postProgressForFrameRecorded();
	
}
