/*
 * Manages one Bluetooth LE connection at a time through a small state machine kept in
 * mConnectionState. connect starts a scan, and onDeviceFound, run on the main-thread handler,
 * matches the device name and opens GATT. The GATT callback then moves the state on, discovers
 * services, and subscribes to and reads the battery level. Timed runnables on the same handler end
 * a scan that finds nothing and close each flashing window. Events go to the single registered
 * callback, which is read into a local before each use so removeCallback can clear it at any time,
 * and disconnect and closeGatt put all state back to its idle values so connect can start again.
 */
package com.ralnevio.documentreader.api;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.UUID;

/**
 * The UV torch's Bluetooth LE link. connect scans for the device of the given name, connects its
 * GATT and reads the standard battery level; every event goes to the BleManagerCallback. The
 * connection states are BluetoothProfile's (0 disconnected, 1 connecting, 2 connected) plus
 * STATE_SEARCHING while scanning. Until a device is connected it answers not connected, not
 * flashing and no battery value (-1).
 */
class BLEWrapper {

    private static final String DEBUG = "BLEWrapper";

    /**
     * Value 4 lies outside BluetoothProfile's connection states (0 to 3), so it can share
     * mConnectionState with them without clashing.
     */
    static final int STATE_SEARCHING = 4;

    /**
     * Passed as the errorCode argument of onError by reportError; the connection-failure branch in
     * onConnectionStateChange passes the raw GATT status in that same argument instead.
     */
    static final int ERROR_BLUETOOTH_UNAVAILABLE = 1;
    static final int ERROR_SCAN_FAILED = 2;
    static final int ERROR_NO_PERMISSION = 3;

    /**
     * Milliseconds a scan may run without finding the named device before mStopSearchingRunnable
     * ends it.
     */
    private static final long SCAN_PERIOD = 10000;
    /**
     * Milliseconds from the start of connect, scan time included, after which
     * isConnectionTimeExpired reports true while still not connected.
     */
    private static final long CONNECTION_TIMEOUT = 15000;
    /**
     * Milliseconds each flashing window lasts, from requestFlashing until mStopFlashingRunnable
     * closes it.
     */
    private static final long FLASH_DURATION = 1000;

    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context mContext;
    /**
     * Bound to the main looper, so scan results, the scan time-out and the flash time-out run one
     * after another on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because removeCallback may clear it while events are being handled; each use reads
     * it once into a local and checks that copy for null.
     */
    private volatile BleManagerCallback mCallback;
    private BluetoothAdapter mAdapter;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mBatteryCharacteristic;
    private String mDeviceName;
    private volatile int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    private volatile int mBatteryValue = -1;
    private volatile boolean mFlashing;
    /**
     * When the current connection attempt started (elapsed real time); 0 when none was made.
     */
    private volatile long mConnectionStart;

    /**
     * Results are posted to the main-thread handler so onDeviceFound reads and changes the
     * connection state without racing the scan time-out.
     */
    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDeviceFound(device);
                }
            });
        }
    };

    private final Runnable mStopSearchingRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
            // Only a scan still in progress goes back to disconnected; if onDeviceFound has
            // already moved on to connecting, state and callbacks are left alone.
            if (mConnectionState == STATE_SEARCHING) {
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                BleManagerCallback callback = mCallback;
                if (callback != null) {
                    callback.onDeviceStopSearching();
                }
            }
        }
    };

    private final Runnable mStopFlashingRunnable = new Runnable() {
        @Override
        public void run() {
            mFlashing = false;
            BleManagerCallback callback = mCallback;
            if (callback != null) {
                callback.onStopFlashing();
            }
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BleManagerCallback callback = mCallback;
            BluetoothDevice device = gatt.getDevice();
            // A successful connection is reported before service discovery starts; the discovery
            // result comes back in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                mConnectionState = BluetoothProfile.STATE_CONNECTED;
                if (callback != null) {
                    callback.onDeviceConnected(device);
                }
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // This branch takes every disconnect and every failing status, and must read
                // wasConnected before closeGatt resets the state. A link that was connected and
                // then fails gives only onLinklossOccur; a failed attempt gives onError with the
                // GATT status and then onDeviceDisconnected; a clean disconnect of a live link
                // gives only onDeviceDisconnected.
                boolean wasConnected = mConnectionState == BluetoothProfile.STATE_CONNECTED;
                // The GATT is closed even with no callback registered, so the state is still reset
                // for the next connect.
                closeGatt();
                if (callback == null) {
                    return;
                }
                if (wasConnected && status != BluetoothGatt.GATT_SUCCESS) {
                    callback.onLinklossOccur(device);
                } else {
                    if (!wasConnected) {
                        callback.onError(device, "Could not connect to the device", status);
                    }
                    callback.onDeviceDisconnected(device);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                mConnectionState = BluetoothProfile.STATE_DISCONNECTING;
                if (callback != null) {
                    callback.onDeviceDisconnecting(device);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A device without the battery service leaves mBatteryCharacteristic null, which makes
            // readBatteryLevel do nothing; the callback learns this from the boolean it receives.
            BluetoothGattService service = gatt.getService(BATTERY_SERVICE);
            mBatteryCharacteristic = service != null ? service.getCharacteristic(BATTERY_LEVEL) : null;
            BleManagerCallback callback = mCallback;
            if (callback != null) {
                callback.onServicesDiscovered(gatt.getDevice(), mBatteryCharacteristic != null);
            }
            if (mBatteryCharacteristic == null) {
                return;
            }
            // One GATT request at a time: the level is read once notifications are set up.
            BluetoothGattDescriptor config = mBatteryCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            // Notifications are turned on only when the characteristic supports them and has the
            // configuration descriptor. The local flag routes changes to onCharacteristicChanged,
            // and the descriptor write asks the device to send them; otherwise the level is read
            // once, straight away.
            if ((mBatteryCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 && config != null) {
                gatt.setCharacteristicNotification(mBatteryCharacteristic, true);
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(config);
            } else {
                readBatteryLevel();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The first read waits for the descriptor write to finish, whatever its status, so the
            // two requests never overlap.
            readBatteryLevel();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads and reads of other characteristics leave the stored level unchanged.
            if (status == BluetoothGatt.GATT_SUCCESS && BATTERY_LEVEL.equals(characteristic.getUuid())) {
                batteryValueReceived(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notified battery levels update the stored value, and every notified characteristic,
            // battery or not, is also forwarded.
            if (BATTERY_LEVEL.equals(characteristic.getUuid())) {
                batteryValueReceived(characteristic);
            }
            BleManagerCallback callback = mCallback;
            if (callback != null) {
                callback.onCharacteristicNotified(gatt, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BleManagerCallback callback = mCallback;
            if (callback != null) {
                callback.onCharacteristicWrite(gatt, characteristic);
            }
        }
    };

    /**
     * Only stores its arguments; connect looks up the adapter lazily if initializeBleManager was
     * not called first.
     */
    BLEWrapper(Context context, BleManagerCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    void initializeBleManager() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // mAdapter stays null when no Bluetooth service exists, and connect then reports Bluetooth
        // as unavailable.
        mAdapter = manager != null ? manager.getAdapter() : null;
    }

    /**
     * Scans for the device named deviceName and connects to it. Does nothing while a search,
     * connection attempt or connection is already on.
     */
    void connect(String deviceName) {
        // Any state other than disconnected, STATE_SEARCHING included, turns a second connect into
        // a no-op.
        if (mConnectionState != BluetoothProfile.STATE_DISCONNECTED) {
            return;
        }
        if (mAdapter == null) {
            initializeBleManager();
        }
        if (mAdapter == null || !mAdapter.isEnabled()) {
            reportError(null, "Bluetooth is not available", ERROR_BLUETOOTH_UNAVAILABLE);
            return;
        }
        mDeviceName = deviceName;
        // The time-out clock starts with the scan, so time spent searching counts towards
        // CONNECTION_TIMEOUT.
        mConnectionStart = SystemClock.elapsedRealtime();
        mConnectionState = STATE_SEARCHING;
        BleManagerCallback callback = mCallback;
        if (callback != null) {
            callback.onDeviceSearching();
        }
        boolean started;
        try {
            // startLeScan throws SecurityException without the Bluetooth permissions. Both failure
            // paths restore disconnected before reporting, so a later connect is accepted.
            started = mAdapter.startLeScan(mScanCallback);
        } catch (SecurityException e) {
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
            reportError(null, "No permission to scan for Bluetooth devices", ERROR_NO_PERMISSION);
            return;
        }
        if (!started) {
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
            reportError(null, "Bluetooth scan could not start", ERROR_SCAN_FAILED);
            return;
        }
        // The stop timer is armed only once the scan has really started.
        mHandler.postDelayed(mStopSearchingRunnable, SCAN_PERIOD);
    }

    private void onDeviceFound(BluetoothDevice device) {
        // Results posted before the scan stopped can still arrive; once the state has left
        // searching they are ignored, so only the first matching device is connected.
        if (mConnectionState != STATE_SEARCHING) {
            return;
        }
        try {
            // Names must match exactly, case included; a device that reports no name never
            // matches.
            if (mDeviceName == null || !mDeviceName.equals(device.getName())) {
                return;
            }
            // The time-out is cancelled first so it cannot later turn the connecting state back to
            // disconnected.
            mHandler.removeCallbacks(mStopSearchingRunnable);
            stopScan();
            mConnectionState = BluetoothProfile.STATE_CONNECTING;
            BleManagerCallback callback = mCallback;
            if (callback != null) {
                callback.onDeviceConnecting(device);
            }
            // autoConnect false makes this a direct connection attempt; its outcome arrives in
            // mGattCallback.
            mGatt = device.connectGatt(mContext, false, mGattCallback);
        } catch (SecurityException e) {
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
            reportError(device, "No permission to connect to Bluetooth devices", ERROR_NO_PERMISSION);
        }
    }

    private void stopScan() {
        if (mAdapter != null) {
            try {
                mAdapter.stopLeScan(mScanCallback);
            } catch (SecurityException e) {
                Log.d(DEBUG, "Scan could not be stopped: " + e.getMessage());
            }
        }
    }

    private void batteryValueReceived(BluetoothGattCharacteristic characteristic) {
        // Reads the first byte as unsigned, so a byte 0x64 gives 100; a value too short to hold
        // that byte yields null and is ignored.
        Integer value = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        if (value == null) {
            return;
        }
        mBatteryValue = value;
        BleManagerCallback callback = mCallback;
        if (callback != null) {
            callback.onBatteryValueReceived(value);
        }
    }

    private void reportError(BluetoothDevice device, String message, int errorCode) {
        Log.d(DEBUG, message);
        BleManagerCallback callback = mCallback;
        if (callback != null) {
            callback.onError(device, message, errorCode);
        }
    }

    private void closeGatt() {
        // Shared by the GATT callback and disconnect; resetting the state here is what lets
        // connect start again.
        mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
        mBatteryValue = -1;
        mBatteryCharacteristic = null;
        if (mGatt != null) {
            try {
                mGatt.close();
            } catch (SecurityException e) {
                Log.d(DEBUG, "GATT could not be closed: " + e.getMessage());
            }
            mGatt = null;
        }
    }

    boolean isConnected() {
        return mConnectionState == BluetoothProfile.STATE_CONNECTED;
    }

    int getConnectionState() {
        return mConnectionState;
    }

    /**
     * True when a connection attempt has gone on longer than the time-out without connecting.
     */
    boolean isConnectionTimeExpired() {
        // Example: connect at 5,000 ms elapsed, and still not connected at 20,001 ms, gives 15,001
        // > 15,000, so true. A start of 0 (no attempt yet, or after disconnect) gives false.
        return mConnectionState != BluetoothProfile.STATE_CONNECTED && mConnectionStart > 0
                && SystemClock.elapsedRealtime() - mConnectionStart > CONNECTION_TIMEOUT;
    }

    /**
     * The last battery level in percent, -1 when none was read.
     */
    int getBatteryValue() {
        return mBatteryValue;
    }

    void readBatteryLevel() {
        // Silently does nothing before services are discovered, for a device without the battery
        // level, or when not connected; the value comes back in onCharacteristicRead.
        if (mGatt != null && mBatteryCharacteristic != null && isConnected()) {
            try {
                mGatt.readCharacteristic(mBatteryCharacteristic);
            } catch (SecurityException e) {
                reportError(mGatt.getDevice(), "No permission to read the battery level", ERROR_NO_PERMISSION);
            }
        }
    }

    /**
     * Opens the window in which frames count as lit by the torch; the torch's own flash command
     * belongs to the separate BTDevice API. Only a connected torch flashes.
     */
    void requestFlashing() {
        // A request during an open window is ignored rather than extending it: requests at 0 ms
        // and 400 ms still end the window at 1,000 ms.
        if (!isConnected() || mFlashing) {
            return;
        }
        mFlashing = true;
        BleManagerCallback callback = mCallback;
        if (callback != null) {
            callback.onStartFlashing();
        }
        mHandler.postDelayed(mStopFlashingRunnable, FLASH_DURATION);
    }

    boolean isFlashing() {
        return mFlashing;
    }

    void removeCallback(BleManagerCallback callback) {
        // Clears only when given the registered instance, so a caller holding another callback
        // cannot remove the current one.
        if (mCallback == callback) {
            mCallback = null;
        }
    }

    void disconnect() {
        // Pending time-outs are cancelled, so no onDeviceStopSearching or onStopFlashing follows;
        // flashing is cleared directly below instead.
        mHandler.removeCallbacks(mStopSearchingRunnable);
        mHandler.removeCallbacks(mStopFlashingRunnable);
        stopScan();
        if (mGatt != null) {
            try {
                mGatt.disconnect();
            } catch (SecurityException e) {
                Log.d(DEBUG, "GATT could not be disconnected: " + e.getMessage());
            }
        }
        // State is reset right after asking the GATT to disconnect, without waiting for
        // onConnectionStateChange, so connect can be called again at once.
        closeGatt();
        mFlashing = false;
        // Zero keeps isConnectionTimeExpired from reporting an attempt that has been given up.
        mConnectionStart = 0;
    }
}
