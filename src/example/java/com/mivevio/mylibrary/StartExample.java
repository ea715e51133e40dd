/*
 * Runs the plug-in through one whole advertise-and-scan session from the command line, inside a
 * Robolectric sandbox. main passes the hex payload and scan mode on as system properties, runs the
 * nested Game test with JUnit, prints any failure traces and exits with 0 on success or 1
 * otherwise. Game.play decodes the payload and fakes the Unity activity and BLE support. It then
 * initialises, sets the scan mode, advertises, scans for a copy of its own payload, and stops
 * everything, draining the main looper after each call.
 */
package com.mivevio.mylibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does Unity's part, and no more, so that the plug-in runs here as a game runs it, under
 * Robolectric at SDK 35 as the tests do. Arguments: the payload to advertise, in hex, and the scan
 * mode (0, 1 or 2). It prints nothing of its own: its output is what the game receives.
 */
public class StartExample {
    public static void main(String[] args) {
        // The game runs in Robolectric's sandbox, which reaches the arguments as system properties.
        System.setProperty("example.payload", args[0]);
        System.setProperty("example.scanMode", args[1]);
        Result result = JUnitCore.runClasses(Game.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Game {
        @Test
        public void play() {
            String hex = System.getProperty("example.payload");
            // Each byte takes two hex digits, so "9a05" gives {(byte) 0x9A, 0x05}; length / 2
            // rounds down, so an odd trailing digit is never read.
            byte[] payload = new byte[hex.length() / 2];
            for (int i = 0; i < payload.length; i++) {
                payload[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }

            // Unity sets its player activity; the phone has Bluetooth LE.
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            UnityPlayer.currentActivity = activity;
            shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

            HjdUnityBluetoothLE ble = HjdUnityBluetoothLE.getInstance();
            ble.androidBluetoothInitialize();
            idle();
            ble.androidBluetoothScanMode(Integer.parseInt(System.getProperty("example.scanMode")));
            idle();
            ble.androidStartAdvertising(payload);
            idle();

            // Another phone running the same game advertises the same payload nearby.
            byte[] record = new byte[payload.length + 4];
            // For a 19-byte payload the record is 23 bytes: a length byte of 22 covering the 0xFF
            // manufacturer-data type, two zero bytes that ScanRecord reads as manufacturer id 0,
            // and the payload itself.
            record[0] = (byte) (payload.length + 3);
            record[1] = (byte) 0xFF;
            System.arraycopy(payload, 0, record, 4, payload.length);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The result is queued on the shadow scanner before the scan starts, so the scan
            // started below reports it with RSSI -50 and timestamp 0.
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(
                    adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -50, 0));

            ble.androidBluetoothStartingScan();
            idle();
            ble.androidBluetoothStopScan();
            idle();
            ble.androidStopAdvertising();
            idle();
            ble.androidBluetoothDeInitialize();
            idle();
        }

        /**
         * Robolectric holds tasks posted to the main looper until it is idled, so without this
         * call any callback the plug-in posts there would not reach the game before the next step.
         */
        private static void idle() {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
