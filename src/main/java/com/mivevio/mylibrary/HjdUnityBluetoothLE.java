/*
 * Bridges a Unity game to Android Bluetooth LE: Unity calls the public android* methods on the
 * shared instance, and each one reports its outcome back through UnitySendMessage to the Unity
 * object "HjdBluetoothLEReceiver" as a string that starts with "AA~" on success or "BB~" on
 * failure. androidBluetoothInitialize has to run first, because it stores the application context,
 * registers the adapter-state receiver and fetches the adapter that advertising and scanning
 * depend on. Advertising keeps one callback per start in a list so that stop can end each one.
 * Scanning keeps a single callback, and each scan record that passes a header check is sent to
 * Unity as Base64 text.
 */
package com.mivevio.mylibrary;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HjdUnityBluetoothLE {
    public static final String TAG = "HjdUnityBluetoothLE";

    public static HjdUnityBluetoothLE _instance;
    /**
     * Creates the instance on the first call and hands back that same object on later calls, so
     * the context, adapter and callbacks below are shared by every caller.
     */
    public static HjdUnityBluetoothLE getInstance() {
        if(_instance == null){
            _instance = new HjdUnityBluetoothLE();
        }
        return _instance;
    }


    /**
     * All the UnitySend helpers target the same Unity object; only the handler method name
     * differs, and msg carries the prefix-coded status text.
     */
    public static void UnitySendInitialized(String msg) {
        UnityPlayer.UnitySendMessage("HjdBluetoothLEReceiver", "OnInitReturn", msg);
    }

    public static void UnitySendDeInitialized(String msg){
        UnityPlayer.UnitySendMessage("HjdBluetoothLEReceiver", "OnDeInitReturn", msg);
    }

    public static void UnitySendStartingAdvert(String msg){
        UnityPlayer.UnitySendMessage("HjdBluetoothLEReceiver", "OnStartingAdvert", msg);
    }

    public static void UnitySendStopAdvert(String msg){
        UnityPlayer.UnitySendMessage("HjdBluetoothLEReceiver", "OnStopAdvert", msg);
    }

    public static void UnitySendStartingScan(String msg){
        UnityPlayer.UnitySendMessage("HjdBluetoothLEReceiver", "OnStartingScan", msg);
    }

    public static void UnitySendStopScan(String msg){
        UnityPlayer.UnitySendMessage("HjdBluetoothLEReceiver", "OnStopScan", msg);
    }

    /**
     * Arrays.copyOfRange fills with zero bytes if length is greater than the array, and it throws
     * if length is negative.
     */
    public static void UnitySendScanData(byte[] scanData, int length){
        // The caller passes the record length, so the whole record is sent. A 62-byte record
        // becomes 84 Base64 characters, which Base64.DEFAULT wraps after 76 and ends with a newline.
        UnityPlayer.UnitySendMessage("HjdBluetoothLEReceiver", "OnScanData", Base64.encodeToString(Arrays.copyOfRange(scanData, 0, length), Base64.DEFAULT));
    }

    /**
     * Stays null until androidBluetoothInitialize runs, and onDestroy reads that null as having
     * nothing to unregister.
     */
    private Context mContext = null;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Fetched by the first androidStartAdvertising and reused by every later start and stop.
     */
    private BluetoothLeAdvertiser mBluetoothAdvertiser;
    /**
     * Gets one entry for each androidStartAdvertising call, so androidStopAdvertising can pass
     * every started advertisement to stopAdvertising.
     */
    private List<AdvertiseCallback> advertisingList = new ArrayList<>();

    /**
     * Sends Unity the same init messages when the adapter reaches ON or OFF. Intermediate states
     * and a missing extra (read as -1) fall through the switch, so they send nothing.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        UnitySendInitialized("AA~Initialized");
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        UnitySendInitialized("BB~Bluetooth LE Is Close");
                        break;
                }
            }
        }
    };

    public void onDestroy() {
        if (mContext == null) {
            return;
        }
        mContext.unregisterReceiver(bluetoothStateReceiver);
    }

    /**
     * Any exception from unregistering reaches Unity as its message after the "BB~" prefix.
     */
    public void androidBluetoothDeInitialize(){
        try {
            onDestroy();
            UnitySendDeInitialized("AA~DeInitialized");
        }
        catch (Exception e){
            UnitySendDeInitialized("BB~" + e.getMessage());
        }
    }

    public void androidBluetoothInitialize(){
        try {
            mContext = UnityPlayer.currentActivity.getApplicationContext();
            // The request is made when any of the three permissions is not granted.
            // requestPermissions is asynchronous, so initialization carries on without waiting for
            // the user's answer.
            if (mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    || mContext.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                UnityPlayer.currentActivity.requestPermissions(
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA},
                        PERMISSIONS_REQUEST_CODE_ACCESS);
            }

            if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                UnitySendInitialized("BB~Bluetooth Low Energy Not Available");
                return;
            }

            // The receiver is registered before the adapter is checked, so an adapter turned on
            // later in this method also reports through the STATE_ON case.
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            mContext.registerReceiver(bluetoothStateReceiver, filter);

            if (BluetoothAdapter.getDefaultAdapter() == null) {
                UnitySendInitialized("BB~Bluetooth LE Not Available");
                return;
            }

            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                mBluetoothAdapter = bluetoothManager.getAdapter();
            } else {
                // Unregisters the receiver registered above and returns, and Unity gets no message
                // on this path.
                onDestroy();
                return;
            }
            if (mBluetoothAdapter != null) {
                if(mBluetoothAdapter.isEnabled()){
                    // BluetoothLeScanner exists only from API 21, which is why the scanner is
                    // fetched only under this check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    }
                    UnitySendInitialized("AA~Initialized");
                }
                else{
                    // enable() only asks for the adapter to turn on. The one-second sleep blocks
                    // the calling thread while that happens, and "Initialized" is sent without
                    // checking the state, so Unity can also get a second "Initialized" from the
                    // receiver when STATE_ON arrives.
                    mBluetoothAdapter.enable();
                    Thread.sleep(1000);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                    }
                    UnitySendInitialized("AA~Initialized");
                }
            } else {
                onDestroy();
                return;
            }

        }
        catch (Exception e){
            UnitySendInitialized("BB~" + e.getMessage());
        }
    }

    /**
     * The payload formatted by the most recent start. Each success callback reports its own copy.
     */
    String msg = "";
    /**
     * Each byte becomes hex text followed by a space. Integer.toHexString works on the
     * sign-extended int, so the bytes {0x01, (byte)0xAB} become "1 ffffffab ".
     */
    public void androidStartAdvertising(byte[] manufacturerData){
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                UnitySendStartingAdvert("BB~Failed to start advertising");
                return;
            }
            msg = "";
            for (int i = 0; i < manufacturerData.length; i++) {
                msg += Integer.toHexString(manufacturerData[i]);
                msg += " ";
            }
            // Depends on mBluetoothAdapter from initialization; if it is still null, the exception
            // is caught and sent to Unity as a "BB~" message.
            if (mBluetoothAdvertiser == null) {
                mBluetoothAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
            }

            // A timeout of 0 means the advertisement has no time limit and runs until it is
            // stopped. It is also non-connectable and uses the fastest interval at high power.
            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .setTimeout(0)
                    .setConnectable(false)
                    .build();

            // Leaving out the device name and TX power keeps the packet's space for the payload,
            // which goes under manufacturer ID 0.
            AdvertiseData data = new AdvertiseData.Builder()
                    .setIncludeDeviceName(false)
                    .setIncludeTxPowerLevel(false)
                    .addManufacturerData(0, manufacturerData)
                    .build();

            // Each callback keeps its own copy of the text, so a later call that resets msg does
            // not change what an earlier success reports.
            final String startedMsg = msg;
            //Create callback for advertising
            AdvertiseCallback advertisingCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    super.onStartSuccess(settingsInEffect);
                    UnitySendStartingAdvert("AA~StartedAdvertising，data=" + startedMsg);
                }

                @Override
                public void onStartFailure(int errorCode) {
                    super.onStartFailure(errorCode);
                    UnitySendStartingAdvert("BB~Advertising onStartFailure: " + errorCode);
                }
            };
            // The callback is added before the start, so a stop covers it even if onStartSuccess
            // has not arrived yet.
            advertisingList.add(advertisingCallback);
            mBluetoothAdvertiser.startAdvertising(settings, data, advertisingCallback);
        }
        catch (Exception e){
            UnitySendStartingAdvert("BB~" + e.getMessage());
        }

    }

    public void androidStopAdvertising(){
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                UnitySendStopAdvert("BB~Failed to stop advertising");
                return;
            }
            // An empty list or a missing advertiser is reported as a failure, for example when
            // stop is called before any start.
            if (mBluetoothAdvertiser != null && advertisingList.size() > 0) {
                for (int i = 0; i < advertisingList.size(); i++) {
                    mBluetoothAdvertiser.stopAdvertising(advertisingList.get(i));
                }
                UnitySendStopAdvert("AA~StoppedAdvertising");
            }
            else {
                UnitySendStopAdvert("BB~Failed to stop advertising");
            }
        }
        catch (Exception e){
            UnitySendStopAdvert("BB~" + e.getMessage());
        }
    }


    /**
     * Stays balanced until androidBluetoothScanMode changes it, and it is read only when api21Scan
     * builds its settings, so a change applies from the next start.
     */
    private int _scanMode = ScanSettings.SCAN_MODE_BALANCED;

    /**
     * Maps 0, 1 and 2 to low power, balanced and low latency; any other value keeps the current
     * mode.
     */
    public void androidBluetoothScanMode(int mode) {
        switch (mode){
            case 0:{
                _scanMode = ScanSettings.SCAN_MODE_LOW_POWER;
            }break;
            case 1:{
                _scanMode = ScanSettings.SCAN_MODE_BALANCED;
            }break;
            case 2:{
                _scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
            }break;
            default:break;
        }
    }
    private ScanCallback api21ScanCallback ;
    /**
     * Scan path used before API 21; the device and RSSI are dropped, and only the raw record is
     * passed on.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            sendDiscoveredDevice(scanRecord);
        }
    };
    /**
     * A null filter list lets every advertisement through, and sendDiscoveredDevice then selects
     * the records to forward. Aggressive matching with ALL_MATCHES reports each packet rather than
     * only the first sighting.
     */
    private void api21Scan(){
        ScanSettings settings = new ScanSettings.Builder()
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setScanMode(_scanMode)
                .build();

        // Each start stops the previous start's scan before replacing the stored callback, so
        // api21StopScan stops the only scan running.
        api21StopScan();
        api21ScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                sendDiscoveredDevice(result.getScanRecord().getBytes());
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Each result in a batch is forwarded the same way as a single result.
                for (ScanResult result : results) {
                    sendDiscoveredDevice(result.getScanRecord().getBytes());
                }
            }
        };
        mBluetoothAdapter.getBluetoothLeScanner().startScan(null, settings, api21ScanCallback);
    }

    /**
     * Fails while initialization has not set the adapter. Success is reported as soon as the scan
     * is requested, and records arrive later through the callbacks.
     */
    public void androidBluetoothStartingScan(){
        try {
            if (mBluetoothAdapter == null) {
                UnitySendStartingScan("BB~Failed to start scan");
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    api21Scan();
                } else {
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
                UnitySendStartingScan("AA~StartingScan");
            }
        }
        catch (Exception e){
            UnitySendStartingScan("BB~" + e.getMessage());
        }
    }

    /**
     * Does nothing until the first api21Scan has stored a callback. The callback is not cleared
     * afterwards, so a repeated stop passes the same callback again.
     */
    private void api21StopScan(){
        if(api21ScanCallback != null){
            mBluetoothAdapter.getBluetoothLeScanner().stopScan(api21ScanCallback);
        }
    }

    /**
     * Reports "StopScan" whether or not a scan was running.
     */
    public void androidBluetoothStopScan(){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                api21StopScan();
            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            UnitySendStopScan("AA~StopScan");
        }
        catch (Exception  e){
            UnitySendStopScan("BB~" + e.getMessage());
        }
    }

    // Forwards only records whose first AD structure is 22 bytes of manufacturer-specific data (type 0xFF)
    private void sendDiscoveredDevice(byte[] scanRecord) {
        // Java bytes are signed, so 0xFF reads as -1. A record that starts 0x16 0xFF is forwarded,
        // while one that starts 0x02 0x01 (flags) is not, and a record that passes is sent in
        // full, trailing bytes included.
        if(scanRecord[0] == 22 && scanRecord[1] == -1){
            UnitySendScanData(scanRecord, scanRecord.length);
        }
    }

    /**
     * The request code passed with the permission request in androidBluetoothInitialize.
     */
    private static final int PERMISSIONS_REQUEST_CODE_ACCESS = 1;
}
