/*
 * Checks the remote shutter end to end. A tag button press takes a photo only while the camera
 * screen is in front. The take_photo button and a TakePhoto start each take one photo. A missing
 * camera gives a toast, and the back camera is preferred. Photos are counted in the folder
 * CameraActivity writes to.
 */
package com.dorsavik.android.premiumkeyfinder.Camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;

import com.dorsavik.android.premiumkeyfinder.AppTest;
import com.dorsavik.android.premiumkeyfinder.R;
import com.dorsavik.android.premiumkeyfinder.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.KeyTag;

/** The remote shutter. */
public class CameraTest extends AppTest {
    /**
     * The folder that CameraActivity.savePhoto writes to.
     */
    private final File photos = new File(Environment.getExternalStorageDirectory(), "RtrivrImage");

    /**
     * Returns 0 when the folder doesn't exist yet; each name must be 14 digits plus .JPEG,
     * matching the yyyyMMddHHmmss name.
     */
    private int photoCount() {
        String[] names = photos.list();
        if (names == null) {
            return 0;
        }
        for (String name : names) {
            assertTrue(name, name.matches("\\d{14}\\.JPEG"));
        }
        return names.length;
    }

    /**
     * Empties the folder between steps so each count starts at 0; the test fails if a file can't
     * be deleted.
     */
    private void deletePhotos() {
        for (File photo : photos.listFiles()) {
            assertTrue(photo.delete());
        }
    }

    @Test
    public void tagButtonTakesPhotosWhileTheCameraScreenIsOpen() {
        KeyTag tag = savedTag(TAG_ADDRESS, "Keys");
        openTagScreen(tag);
        Activity camera = click(R.id.prox_camera_button);
        assertTrue(camera instanceof CameraActivity);
        // Resuming the camera screen must have sent open state true to the service.
        assertTrue(phone.service().getDeviceManager(0).isCameraOpen());

        tag.pressButton();
        phone.idle();
        assertEquals(1, photoCount());
        // While the camera is open, the press takes a photo and the find logo state stays 0; after
        // leaving, the same press sets it to 1.
        assertEquals(0, phone.service().getFindLogoState(0));

        deletePhotos();
        click(R.id.take_photo);
        assertEquals(1, photoCount());

        // Back pauses the camera screen, which broadcasts false, so later presses no longer reach
        // the camera.
        assertTrue(phone.back() instanceof MainActivity);
        assertFalse(phone.service().getDeviceManager(0).isCameraOpen());
        deletePhotos();
        tag.pressButton();
        phone.idle();
        assertEquals(0, photoCount());
        assertEquals(1, phone.service().getFindLogoState(0));
    }

    @Test
    public void takePhotoOpensTheCameraAndTakesOnePhoto() {
        phone.launch();
        // TakePhoto must end on CameraActivity with one photo already saved, with no click.
        Activity camera = phone.open(new Intent(phone.app, TakePhoto.class));
        assertTrue(camera instanceof CameraActivity);
        assertEquals(1, photoCount());
    }

    @Test
    public void noCameraToOpenIsToldToTheUser() {
        // With no camera info there are zero cameras, so the CameraController constructor throws
        // in onResume.
        ShadowCamera.clearCameraInfo();
        phone.launch();
        Activity camera = phone.open(new Intent(phone.app, CameraActivity.class));
        assertEquals(camera.getString(R.string.failed_to_open_camera_1), ShadowToast.getTextOfLatestToast());
        // The click reaches takePicture with no controller, which only toasts.
        camera.findViewById(R.id.take_photo).performClick();
        assertEquals(0, photoCount());
    }

    @Test
    public void theBackCameraIsChosen() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.clearCameraInfo();
        // Front at 0 and back at 1: the onCreate loop skips 0 and opens 1.
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);
        phone.launch();
        phone.open(new Intent(phone.app, CameraActivity.class));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }
}
