/*
 * Drives the Latara activity inside Robolectric the way a phone would. camera() registers a back
 * camera whose torch is off. launch() takes Latara through its lifecycle, and if Latara asked to
 * start a Serwis, it creates that service and hands its binder to Robolectric so a bind reaches
 * it. tap(), shows() and torch() click the switch and read back its image and the torch mode of
 * camera "0". start() prints that state after launch and after each tap.
 */
package com.jaldaren.android.latara;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Objects;

import plx.Serwis;

/**
 * The host's part, as a phone would do it, with Robolectric as the phone. Not a test: the README's
 * start command runs it (mvn -q test -Dtest=Host -Dtaps=2), and the tests launch Latara through it.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

    /**
     * Shared with the tests, which read fields of the running service through it; only launch()
     * assigns it, and only when Latara asked to start a service.
     */
    static Serwis serwis;

    /** A device with a back camera: FEATURE_CAMERA, and camera "0" in the CameraManager, its torch off. */
    static void camera() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        CameraManager cameraManager = app.getSystemService(CameraManager.class);
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        cameraManager.setTorchMode("0", false);
    }

    /** Latara through create, start and resume, with the Serwis it starts created and bound to it. */
    static ActivityController<Latara> launch() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Latara> latara = Robolectric.buildActivity(Latara.class).create();
        // Looked up right after create() and registered before start() and resume(), so a bind
        // made in those steps gets this Serwis's binder.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null) {
            serwis = Robolectric.buildService(Serwis.class, started).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), serwis.onBind(started));
        }
        latara.start().resume();
        // Robolectric queues work on the main looper, such as connection callbacks; draining it
        // lets the screen reflect the connected Serwis before launch returns.
        idle();
        return latara;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tap(Latara latara) {
        // The idle afterwards lets any replies posted to the main looper land before the caller
        // checks the switch or torch.
        latara.findViewById(R.id.wlacznik).performClick();
        idle();
    }

    /** The name of the image that the switch shows: on or off. */
    static String shows(Latara latara) {
        ImageView img = latara.findViewById(R.id.wlacznik);
        // The shadow records which resource id the drawable was loaded from, and its entry name
        // gives "on" or "off".
        return latara.getResources().getResourceEntryName(shadowOf(img.getDrawable()).getCreatedFromResId());
    }

    static boolean torch() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).getTorchMode("0");
    }

    private static void print(String when, Latara latara) {
        ShadowActivity.PermissionsRequest asked = shadowOf(latara).getLastRequestedPermission();
        System.out.println(when + ": switch " + shows(latara) + ", torch " + (torch() ? "on" : "off")
                + ", toast " + Objects.toString(ShadowToast.getTextOfLatestToast(), "none") + ", asked "
                + (asked == null ? "nothing" : Arrays.toString(asked.requestedPermissions) + " " + asked.requestCode));
        // Cleared so the next print reports only a toast shown after this one, or "none".
        ShadowToast.reset();
    }

    @Test
    public void start() throws Exception {
        camera();
        Latara latara = launch().get();
        print("launch", latara);
        // The tap count defaults to 1 when the "taps" property is absent or not a number; with
        // -Dtaps=2 it prints "tap 1" and "tap 2".
        for (int i = 1; i <= Integer.getInteger("taps", 1); i++) {
            tap(latara);
            print("tap " + i, latara);
        }
    }
}
