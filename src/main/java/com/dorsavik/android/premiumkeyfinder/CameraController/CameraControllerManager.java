package com.dorsavik.android.premiumkeyfinder.CameraController;

/** Provides an abstraction for querying the available cameras.
 */
public abstract class CameraControllerManager {
	/** Returns the number of cameras available to use.
	 *
	 * @return The number of available cameras.
	 */
	public abstract int getNumberOfCameras();

	/** Returns whether the specified camera is front facing.
	 *
	 * @param cameraId The id for the camera.
	 * @return Whether the specified camera is front facing.
	 */
	public abstract boolean isFrontFacing(int cameraId);
}
