/*
 * Checks the plug-in's HjdUnityBluetoothLE under Robolectric against the text the game would
 * receive. Each test clears the singleton, installs a fresh activity that reports BLE support as
 * Unity's current activity, and captures standard output, where the UnityPlayer stub prints every
 * message. received drains the main looper and then reads and empties that capture. The tests
 * compare it with lines built by message, and they also inspect the shadow adapter, advertiser and
 * scanner to confirm what the plug-in actually did.
 */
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
    /**
     * Autoflushing stream set in setUp; everything UnitySendMessage prints lands here until
     * tearDown.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    /**
     * Kept so tearDown can put the real stream back; otherwise later tests and JUnit's own output
     * would go into this buffer.
     */
    private final PrintStream stdout = System.out;
    private Activity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // Cleared so that whatever the previous test left in the shared instance does not carry
        // over into this one.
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
        // Matches the stub's println layout with "HjdBluetoothLEReceiver" as the game object; the
        // trailing \n stands for println's line end.
        return "HjdBluetoothLEReceiver." + method + ": " + msg + "\n";
    }

    /** What the game received since the last call, after the main looper has run. */
    private String received() {
        // Idling first lets callbacks posted to the main looper print before the capture is read;
        // the reset makes the next call see only newer messages.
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
        // putOnAir(22, 39) builds 62 bytes: record[0] = 22 covers the 0xFF type plus 21 zero
        // bytes, then at index 23 a name structure whose length 38 covers the 0x09 type and 37
        // zero bytes; with more = 0 only the first structure is built.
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

    @Test
    public void initialiseWithoutBleFeatureFails() {
        // Turned off before initialising, so the plug-in sees a device without BLE.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        HjdUnityBluetoothLE.getInstance().androidBluetoothInitialize();
        assertEquals(message("OnInitReturn", "BB~Bluetooth Low Energy Not Available"), received());
    }

    @Test
    public void initialiseEnablesAnAdapterThatIsOff() {
        shadowOf(adapter).setEnabled(false);
        initialised();
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void initialiseAsksForPermissionsWhenAnyIsMissing() {
        // With all three permissions granted, initialising must not ask for any.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        initialised();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // One missing permission is enough: the request then lists all three, in this order, with
        // request code 1.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        initialised();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA),
                Arrays.asList(request.requestedPermissions));
    }

    // adapter power reports

    private void adapterState(int state) {
        // Sends the broadcast that the system sends when the adapter changes power state, so a
        // receiver the plug-in registered would get it.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    @Test
    public void adapterOnIsReported() {
        initialised();
        adapterState(BluetoothAdapter.STATE_ON);
        assertEquals(message("OnInitReturn", "AA~Initialized"), received());
    }

    @Test
    public void adapterOffIsReportedAndStatesBetweenAreNot() {
        initialised();
        adapterState(BluetoothAdapter.STATE_TURNING_OFF);
        // TURNING_OFF produces no message at all; only the final OFF state is reported.
        assertEquals("", received());
        adapterState(BluetoothAdapter.STATE_OFF);
        assertEquals(message("OnInitReturn", "BB~Bluetooth LE Is Close"), received());
    }

    // de-initialise

    @Test
    public void deInitialiseReportsDeInitialized() {
        HjdUnityBluetoothLE ble = initialised();
        ble.androidBluetoothDeInitialize();
        assertEquals(message("OnDeInitReturn", "AA~DeInitialized"), received());
        // After de-initialising, an OFF broadcast must produce nothing, which shows the receiver
        // is gone.
        adapterState(BluetoothAdapter.STATE_OFF);
        assertEquals("", received());
    }

    @Test
    public void deInitialiseTwiceReportsTheError() {
        HjdUnityBluetoothLE ble = initialised();
        ble.androidBluetoothDeInitialize();
        received();
        ble.androidBluetoothDeInitialize();
        String text = received();
        // Only the start of the text is compared, with the newline trimmed, because more text may
        // follow the error; passing text as the message shows the actual output when the assertion
        // fails.
        assertTrue(text, text.startsWith(message("OnDeInitReturn", "BB~Receiver not registered").trim()));
    }

    // advertising

    @Test
    public void startAdvertisingReportsThePayloadAsTheCodeFormatsIt() {
        HjdUnityBluetoothLE ble = initialised();
        byte[] payload = new byte[19];
        payload[0] = (byte) 0x9A;
        payload[1] = 0x05;
        ble.androidStartAdvertising(payload);
        // Each byte appears as a sign-extended int in hex, followed by a space: 0x9A becomes
        // ffffff9a, 0x05 becomes 5, and the 17 zeros each become 0; the full-width comma is part
        // of the expected text.
        assertEquals(message("OnStartingAdvert",
                "AA~StartedAdvertising，data=ffffff9a 5 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 "), received());
    }

    @Test
    public void startAdvertisingTooLargeIsRefused() {
        // 40 bytes exceed the 31 that legacy advertising allows, and the failure code 1 is
        // AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE.
        initialised().androidStartAdvertising(new byte[40]);
        assertEquals(message("OnStartingAdvert", "BB~Advertising onStartFailure: 1"), received());
    }

    @Test
    public void stopAdvertisingStopsEveryAdvertisement() {
        HjdUnityBluetoothLE ble = initialised();
        ble.androidStartAdvertising(new byte[19]);
        ble.androidStartAdvertising(new byte[19]);
        received();
        // The advertiser's private map holds one entry per running legacy advertisement; the same
        // map object is checked again after the stop, so a size of 0 means every entry was
        // removed.
        Map<?, ?> running = ReflectionHelpers.getField(adapter.getBluetoothLeAdvertiser(), "mLegacyAdvertisers");
        assertEquals(2, running.size());
        ble.androidStopAdvertising();
        assertEquals(message("OnStopAdvert", "AA~StoppedAdvertising"), received());
        assertEquals(0, running.size());
    }

    @Test
    public void stopAdvertisingWithNoneStartedFails() {
        initialised().androidStopAdvertising();
        assertEquals(message("OnStopAdvert", "BB~Failed to stop advertising"), received());
    }

    // scan mode

    @Test
    public void chosenScanModeReachesTheScanner() {
        HjdUnityBluetoothLE ble = initialised();
        ble.androidBluetoothScanMode(0);
        ble.androidBluetoothStartingScan();
        // Mode 0 gives SCAN_MODE_LOW_POWER; after the stop, get(0) is the new scan, and mode 7,
        // outside 0 to 2, also ends up as low power.
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scanner().getActiveScans().get(0).scanSettings().getScanMode());
        ble.androidBluetoothStopScan();
        ble.androidBluetoothScanMode(7);
        ble.androidBluetoothStartingScan();
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, scanner().getActiveScans().get(0).scanSettings().getScanMode());
    }

    // scanning

    @Test
    public void scanSendsAMatchingRecordWholeInBase64() {
        putOnAir(22, 39);
        initialised().androidBluetoothStartingScan();
        // The 62-byte record from putOnAir(22, 39) encodes to 84 Base64 characters, ending in one
        // "=", split into 76 and 8 by a line break, with a closing newline; the scan data is
        // reported before the StartingScan result.
        assertEquals(message("OnScanData", "Fv8AAAAAAAAAAAAAAAAAAAAAAAAAAAAmCQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA\nAAAAAAA=\n")
                + message("OnStartingScan", "AA~StartingScan"), received());
    }

    @Test
    public void scanDropsOtherRecords() {
        // This record differs from the matching one both in its first length (21, not 22) and in
        // having no name, so this test alone does not show which of the two the plug-in checks.
        putOnAir(21, 0);
        initialised().androidBluetoothStartingScan();
        assertEquals(message("OnStartingScan", "AA~StartingScan"), received());
    }

    @Test
    public void scanBeforeInitialisationFails() {
        HjdUnityBluetoothLE.getInstance().androidBluetoothStartingScan();
        assertEquals(message("OnStartingScan", "BB~Failed to start scan"), received());
    }

    // stop scanning

    @Test
    public void stopScanLeavesNoScanRunning() {
        HjdUnityBluetoothLE ble = initialised();
        ble.androidBluetoothStartingScan();
        received();
        ble.androidBluetoothStopScan();
        assertEquals(message("OnStopScan", "AA~StopScan"), received());
        assertTrue(scanner().getActiveScans().isEmpty());

        // Two starts in a row followed by a single stop must still leave no scan running.
        ble.androidBluetoothStartingScan();
        ble.androidBluetoothStartingScan();
        ble.androidBluetoothStopScan();
        assertTrue(scanner().getActiveScans().isEmpty());
    }
}
