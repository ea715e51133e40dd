package com.mivevio.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HjdUnityBluetoothLETest {
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private Activity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        HjdUnityBluetoothLE._instance = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        System.setOut(new PrintStream(sent, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
    }

    private static String message(String method, String msg) {
        return "HjdBluetoothLEReceiver." + method + ": " + msg + "\n";
    }

    /** What the game received since the last call, after the main looper has run. */
    private String received() {
        shadowOf(Looper.getMainLooper()).idle();
        String text = sent.toString();
        sent.reset();
        return text;
    }

    private HjdUnityBluetoothLE initialised() {
        HjdUnityBluetoothLE ble = HjdUnityBluetoothLE.getInstance();
        ble.androidBluetoothInitialize();
        assertEquals(message("OnInitReturn", "AA~Initialized"), received());
        return ble;
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    /** A record whose first AD structure is manufacturer data of {@code firstLength}, then a name of {@code more} bytes. */
    private void putOnAir(int firstLength, int more) {
        byte[] record = new byte[1 + firstLength + more];
        record[0] = (byte) firstLength;
        record[1] = (byte) 0xFF;
        if (more > 0) {
            record[1 + firstLength] = (byte) (more - 1);
            record[2 + firstLength] = 0x09; // complete local name
        }
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(record), -50, 0);
        scanner().addScanResult(result);
    }

    // initialise

    @Test
    public void initialiseReportsInitialized() {
        initialised();
    }

    // scan mode

    @Test
    public void chosenScanModeReachesTheScanner() {
        HjdUnityBluetoothLE ble = initialised();
        ble.androidBluetoothScanMode(0);
        ble.androidBluetoothStartingScan();
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scanner().getActiveScans().get(0).scanSettings().getScanMode());
        ble.androidBluetoothStopScan();
        ble.androidBluetoothScanMode(7);
        ble.androidBluetoothStartingScan();
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scanner().getActiveScans().get(0).scanSettings().getScanMode());
    }
}
