package com.dorsavik.android.premiumkeyfinder.CameraController;

/** Exception raised by the camera controller.
 */
public class CameraControllerException extends Exception {
	/**
	 * Fixed serialization id; changing it breaks reading previously serialized instances.
	 */
	private static final long serialVersionUID = 7904697847749213106L;
}
