/*
 * Owns the torch state, switches the camera flash on request and reports the state to every
 * registered client Messenger. Requests arrive as messages on IncomingHandler: registering stores
 * the replyTo and replies at once, and a toggle goes to wlacznik_pr. On API 23 and later the torch
 * is set through CameraManager; on older versions the legacy Camera is opened with torch flash
 * mode and a running preview. After each toggle, sendMessageToUI sends on and brak_kamery to all
 * clients.
 */
package plx;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;

public class Serwis extends Service {

    /**
     * Used only on the pre-M path: opened when turning on, released when turning off and in
     * onDestroy.
     */
    private Camera kamera;
    /**
     * Static so the activity can check it without binding; true from onCreate until onDestroy.
     */
    private static boolean isRunning = false;
    /**
     * Flipped only after the hardware call returns without a CameraAccessException.
     */
    private Boolean on = false;
    private Boolean brak_kamery = false;

    /**
     * Touched only from handler code; registering the same Messenger twice adds it twice, and
     * remove(Object) takes out only the first one.
     */
    ArrayList<Messenger> mClients = new ArrayList<Messenger>();
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;

        ServiceWorker s = new ServiceWorker();
        new Thread(null, s, "FlashService").start();

        PackageManager pm = this.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            brak_kamery = true;
        }
    }

    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        if (kamera != null) {
            kamera.release();
        }
    }

    /**
     * With no camera feature nothing is switched, but clients still get the state. Example on API
     * 23+ with on false: setTorchMode(first id, true), on becomes true, and every client gets
     * status true.
     */
    private void wlacznik_pr() {
        if (!brak_kamery) {
            if (on) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                    try {
                        String cameraId = cameraManager.getCameraIdList()[0];
                        cameraManager.setTorchMode(cameraId, false);
                    } catch (CameraAccessException e) {
                        // Returning here skips both the flip of on and the notification, so
                        // clients keep the previous state.
                        return;
                    }
                } else {
                    Camera.Parameters p = kamera.getParameters();
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    kamera.setParameters(p);
                    // The preview is stopped before the camera is released.
                    kamera.stopPreview();
                    if (kamera != null) {
                        kamera.release();
                    }
                }

                on = false;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    CameraManager cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                    try {
                        String cameraId = cameraManager.getCameraIdList()[0];
                        cameraManager.setTorchMode(cameraId, true);
                    } catch (CameraAccessException e) {
                        return;
                    }
                } else {
                    kamera = otworz();
                    Camera.Parameters p = kamera.getParameters();
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    kamera.setParameters(p);
                    kamera.startPreview();
                }
                on = true;
            }
        }
        sendMessageToUI();
    }

    /**
     * Opens the first back-facing camera in index order and returns it, or null if there is none.
     */
    private Camera otworz() {
        Camera k = null;
        // One CameraInfo is reused and overwritten on each pass of the loop.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);

            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                k = Camera.open(i);
                break;
            }
        }
        return k;
    }

    private void sendMessageToUI() {
        // The same Bundle is attached to each client's message.
        Bundle msgBundle = new Bundle();
        msgBundle.putBoolean("status", on);
        msgBundle.putBoolean("brak", brak_kamery);

        // Walks backwards so removing a failed client at i does not shift the entries still to
        // visit. With three clients, if index 1 fails it is removed and index 0 is still sent
        // next.
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                // Each client gets a fresh Message because a sent Message cannot be sent again.
                Message msg = Message.obtain(null, SerwisZmienne.ZMIEN_SWIATELKO.ordinal());
                msg.setData(msgBundle);
                mClients.get(i).send(msg);
            } catch (RemoteException e) {
                mClients.remove(i);
            }
        }
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            SerwisZmienne messageType = SerwisZmienne.values()[msg.what];
            switch (messageType) {
                case MSG_REGISTER_CLIENT:
                    // Replying at once gives a new client the current state without waiting for a
                    // toggle.
                    mClients.add(msg.replyTo);
                    sendMessageToUI();
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case ZMIEN_SWIATELKO:
                    wlacznik_pr();
                    break;
                default:
                    break;
            }
        }
    }

    class ServiceWorker implements Runnable {
        public void run() {
        }
    }
}
