/*
 * Shows a torch switch image and drives a background service that controls the camera flash. On
 * creation it asks for the camera permission, starts the service if its static flag says it is not
 * running, and lets the window turn the screen on and show over the lock screen. Each resume binds
 * to the service, and once connected registers mMessenger so the service can push state. Taps send
 * a toggle request, and replies update the switch image. onPause unregisters and unbinds, so the
 * service only sends updates to this activity while it is in the foreground.
 */
package com.jaldaren.android.latara;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import plx.Serwis;
import plx.SerwisZmienne;

public class Latara extends Activity {

    /**
     * Messenger for the bound service, null until onServiceConnected and again after
     * onServiceDisconnected, so every send checks it first.
     */
    Messenger mService = null;
    /**
     * Passed as replyTo so the service can register and later unregister this same Messenger.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 200 matches the request code passed in onCreate. No result means the request was
            // interrupted; onCreate asks again. Any result other than PERMISSION_GRANTED ends the
            // process.
            case 200:
                if (grantResults.length == 0)
                    break;
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    Toast.makeText(this, "OK!", Toast.LENGTH_LONG).show();
                else
                    System.exit(1);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_latara);

        //sprawdzanie uprawnien
        boolean permissionGranted = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED;
        // The answer arrives later in onRequestPermissionsResult under request code 200.
        if (!permissionGranted) {
            final String[] PERMISSIONS_CAMERA = {android.Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_CAMERA,
                    200
            );
        }

        // Starting the service, not only binding it, lets it outlive the unbind in onPause.
        if(!Serwis.isRunning()){
            Intent intent = new Intent(this, Serwis.class);
            startService(intent);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unbindService in onPause; BIND_AUTO_CREATE creates the service if needed,
        // and registration waits for onServiceConnected.
        bindService(new Intent(this, Serwis.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        // Unregister before unbinding so the service drops this Messenger from its client list; a
        // RemoteException here is ignored as the connection is being torn down.
        if (mService != null) {
            try {
                Message msg = Message.obtain(null, SerwisZmienne.MSG_UNREGISTER_CLIENT.ordinal());
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
            }
        }
        unbindService(mConnection);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Created with the default Handler constructor while the activity is built, so messages are
     * handled on the main thread and may touch views.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // msg.what carries a SerwisZmienne ordinal; a number outside the enum throws
            // ArrayIndexOutOfBoundsException here.
            SerwisZmienne messageType = SerwisZmienne.values()[msg.what];
            switch (messageType) {
                case ZMIEN_SWIATELKO:
                    // "status" is the service's torch state; "brak" is true when the device lacks
                    // a camera, so the toast repeats on every update, including the one sent right
                    // after registration.
                    Boolean wlaczony = msg.getData().getBoolean("status");

                    if (msg.getData().getBoolean("brak")) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_camera), Toast.LENGTH_SHORT).show();
                    }

                    ImageView img = findViewById(R.id.wlacznik);
                    if (wlaczony) {
                        img.setImageResource(R.mipmap.on);
                    } else {
                        img.setImageResource(R.mipmap.off);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * On connect the client registers at once, and the service answers with its current state so
     * the image matches it.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            try {
                Message msg = Message.obtain(null, SerwisZmienne.MSG_REGISTER_CLIENT.ordinal());
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    /**
     * The View parameter is not used; the call goes straight to wl.
     */
    public void wlacznik(View v) {
        wl();
    }

    /**
     * Asks the service to toggle, and does nothing while unbound; the new state comes back later
     * as ZMIEN_SWIATELKO to IncomingHandler.
     */
    public void wl() {
        if (mService != null) {
            try {
                Message msg = Message.obtain(null, SerwisZmienne.ZMIEN_SWIATELKO.ordinal());
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
            }
        }
    }

}
