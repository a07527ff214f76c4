/*
 * Checks Latara and its Serwis under Robolectric, using Host to add a camera, launch and tap. Each
 * test begins with Serwis marked as not running. They cover what launch does, the
 * permission-result toast, toggling the torch through CameraManager and, below API 23, through the
 * old Camera API, the toast when there is no camera, and a resumed screen picking up a change made
 * while it was paused.
 */
package com.jaldaren.android.latara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Message;
import android.os.Messenger;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import plx.Serwis;
import plx.SerwisZmienne;

@RunWith(RobolectricTestRunner.class)
public class LataraTest {

    @Before
    public void newProcess() {
        // Each test is a new app process: no Serwis runs yet.
        ReflectionHelpers.setStaticField(Serwis.class, "isRunning", false);
    }

    @Test
    public void launchAsksCameraStartsSerwisAndSetsWindowFlags() {
        // Only create() runs and Host.launch is not used, so no Serwis is created or bound here.
        Latara latara = Robolectric.buildActivity(Latara.class).create().get();
        Host.tap(latara); // not connected yet: nothing happens
        assertEquals("off", Host.shows(latara));
        ShadowActivity.PermissionsRequest asked = shadowOf(latara).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        assertEquals(200, asked.requestCode);
        assertEquals(Serwis.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        int flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        // Masking keeps just these three bits, so the check passes only if all three are set,
        // whatever other flags the window has.
        assertEquals(flags, latara.getWindow().getAttributes().flags & flags);
    }

    @Test
    public void grantedPermissionShowsOk() {
        Latara latara = Host.launch().get();
        // The empty arrays must be handled without throwing; the toast is checked only after the
        // granted result that follows.
        latara.onRequestPermissionsResult(200, new String[0], new int[0]); // interrupted
        latara.onRequestPermissionsResult(200, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("OK!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapTurnsTheTorchOnAndOff() throws Exception {
        Host.camera();
        Latara latara = Host.launch().get();
        // Host.camera() ran first so camera "0" exists; the first tap turns its torch on and the
        // second turns it off.
        Host.tap(latara);
        assertTrue(Host.torch());
        assertEquals("on", Host.shows(latara));
        Host.tap(latara);
        assertFalse(Host.torch());
        assertEquals("off", Host.shows(latara));
    }

    @Test
    public void tapBeforeApi23UsesTheBackCamera() throws Exception {
        Host.camera();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Two back cameras, ids 0 and 1, so the last opened id being 0 shows only the first match
        // is used.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, back);
        Latara latara = Host.launch().get();
        int sdk = Build.VERSION.SDK_INT;
        // Lowered after launch, so only the taps take the pre-23 path; the saved level is restored
        // in finally even if an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            Host.tap(latara);
            assertEquals(0, ShadowCamera.getLastOpenedCameraId()); // only the first back camera is opened
            // The Camera is read by reflection from the Serwis that launch stored in Host.serwis.
            Camera kamera = ReflectionHelpers.getField(Host.serwis, "kamera");
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, kamera.getParameters().getFlashMode());
            assertTrue(shadowOf(kamera).isPreviewing());
            assertEquals("on", Host.shows(latara));
            Host.tap(latara);
            assertEquals(Camera.Parameters.FLASH_MODE_OFF, kamera.getParameters().getFlashMode());
            assertFalse(shadowOf(kamera).isPreviewing());
            // Turning off also stops the preview and releases the camera.
            assertTrue(shadowOf(kamera).isReleased());
            assertEquals("off", Host.shows(latara));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void tapWithNoCameraShowsNoCamera() {
        Latara latara = Host.launch().get();
        // Cleared so the checked toast is the one the tap shows; no camera was added, since
        // Host.camera() was not called.
        ShadowToast.reset();
        Host.tap(latara);
        assertEquals("off", Host.shows(latara));
        assertEquals(latara.getString(R.string.no_camera), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void comingBackShowsTheStateKeptBySerwis() throws Exception {
        Host.camera();
        ActivityController<Latara> screen = Host.launch();
        Host.tap(screen.get());
        screen.pause();
        // Toggled while away: the torch goes off, unseen by the paused screen.
        new Messenger(Host.serwis.onBind(null)).send(Message.obtain(null, SerwisZmienne.ZMIEN_SWIATELKO.ordinal()));
        Host.idle();
        assertFalse(Host.torch());
        // Still "on": the paused screen was not updated, and only after resume does it show the
        // state Serwis kept.
        assertEquals("on", Host.shows(screen.get()));
        screen.resume();
        Host.idle();
        assertEquals("off", Host.shows(screen.get()));
    }
}
