/*
 * Package-private listener for a Bluetooth LE device. It receives connection-state changes, link
 * loss, service discovery, search start and stop, GATT characteristic writes and notifications,
 * errors with a message and code, battery readings, and flashing start and stop, one call per
 * event.
 */
package com.ralnevio.documentreader.api;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

interface BleManagerCallback {
	void onDeviceConnected(BluetoothDevice device);
	void onDeviceDisconnected(BluetoothDevice device);
	void onDeviceConnecting(BluetoothDevice device);
	void onDeviceDisconnecting(BluetoothDevice device);
	void onLinklossOccur(BluetoothDevice device);
	void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound);
	void onDeviceStopSearching();
	void onDeviceSearching();
	void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
	void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
	void onError(BluetoothDevice device, String message, int errorCode);
	void onBatteryValueReceived(int value);
	void onStartFlashing();
	void onStopFlashing();
}
