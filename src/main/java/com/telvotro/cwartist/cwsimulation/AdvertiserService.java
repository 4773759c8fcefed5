/*
 * Runs a simulated BLE peripheral. onCreate opens a GATT server and adds the Battery Service; once
 * the stack reports that service added, it adds the Heart Rate Service. It then starts connectable
 * advertising of Constants.Service_UUID. The server callback keeps the list of connected centrals,
 * answers reads with each characteristic's stored value and forwards descriptor writes to the
 * handler given to setActivityHandler. Callers reach the instance through LocalBinder and push
 * values with setBatteryLevel and setBpCommand, which store the value and notify every connected
 * central; onDestroy stops advertising and closes the server.
 */
package com.telvotro.cwartist.cwsimulation;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The simulated BLE peripheral: a GATT server with the Battery Service and the Heart Rate
 * Service, advertised as Constants.Service_UUID while the service lives.
 */
public class AdvertiserService extends Service {
    private static final String TAG = "AdvertiserService";

    /**
     * These are the Bluetooth SIG 16-bit UUIDs on the standard base UUID; the last is the client
     * characteristic configuration descriptor that centrals write to turn notifications on.
     */
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    static final UUID HEART_RATE_SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Returned by onBind; a caller in the same process casts it to LocalBinder and calls
     * getService to reach this instance directly.
     */
    private final IBinder mBinder = new LocalBinder();
    // Filled from onConnectionStateChange, which runs on a Binder thread.
    private final List<BluetoothDevice> mDevices = new CopyOnWriteArrayList<BluetoothDevice>();

    /**
     * Package-visible and read by the tests; it is set in onCreate and closed in onDestroy.
     */
    BluetoothGattServer mGattServer;
    private BluetoothLeAdvertiser mAdvertiser;
    private BluetoothGattCharacteristic mBatteryLevel;
    private BluetoothGattCharacteristic mMeasurement;
    /**
     * Receives MESSAGE_READ for each descriptor write; while it is null, those writes are still
     * answered but not forwarded.
     */
    private Handler mActivityHandler;

    public class LocalBinder extends Binder {
        AdvertiserService getService() {
            return AdvertiserService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mGattServer = manager.openGattServer(this, mGattServerCallback);

        // Battery level starts at 100 and the measurement at four zero bytes, so a read before any
        // update still gets a full value.
        mBatteryLevel = newCharacteristic(BATTERY_LEVEL, new byte[]{100});
        mMeasurement = newCharacteristic(HEART_RATE_MEASUREMENT, new byte[4]);
        // The stack adds one service at a time: the heart rate one follows in onServiceAdded.
        mGattServer.addService(newService(BATTERY_SERVICE, mBatteryLevel));

        // Connectable is what lets centrals open a GATT connection to the server above; the
        // payload carries only the service UUID.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(true)
                .build();
        AdvertiseData data = new AdvertiseData.Builder()
                .addServiceUuid(Constants.Service_UUID)
                .build();
        mAdvertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
        // The same callback object is passed to stopAdvertising in onDestroy to stop this
        // advertisement.
        mAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
    }

    @Override
    public void onDestroy() {
        mAdvertiser.stopAdvertising(mAdvertiseCallback);
        mGattServer.close();
        super.onDestroy();
    }

    public void setActivityHandler(Handler handler) {
        mActivityHandler = handler;
    }

    /**
     * Only the low 8 bits are kept: 42 becomes 0x2A, 200 becomes 0xC8 and 256 wraps to 0.
     */
    public void setBatteryLevel(int level) {
        notifyValue(mBatteryLevel, new byte[]{(byte) level});
    }

    /**
     * The four bytes go out in argument order and replace the whole measurement value.
     */
    public void setBpCommand(byte sys, byte dia, byte map, byte pluse) {
        notifyValue(mMeasurement, new byte[]{sys, dia, map, pluse});
    }

    /**
     * The value is stored first, so a central that reads after the notification gets the same
     * bytes. Each device in mDevices is notified with confirm false, that is, without
     * acknowledgment. With no device connected, the value is only stored. Devices are not filtered
     * by what they wrote to the client config descriptor.
     */
    private void notifyValue(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        for (BluetoothDevice device : mDevices) {
            mGattServer.notifyCharacteristicChanged(device, characteristic, false);
        }
    }

    /**
     * Each characteristic built here is readable and notifiable, and carries a client config
     * descriptor that centrals may read and write.
     */
    private static BluetoothGattCharacteristic newCharacteristic(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic.setValue(value);
        return characteristic;
    }

    private static BluetoothGattService newService(UUID uuid, BluetoothGattCharacteristic characteristic) {
        BluetoothGattService service = new BluetoothGattService(uuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic);
        return service;
    }

    private final BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
        // When the battery service finishes being added, the heart rate service is added. That
        // second completion matches no branch, so the chain stops at two services.
        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            if (BATTERY_SERVICE.equals(service.getUuid())) {
                mGattServer.addService(newService(HEART_RATE_SERVICE, mMeasurement));
            }
        }

        // Any state other than connected, including connecting and disconnecting, removes the
        // device; removing one that was never added changes nothing.
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange " + device + " " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mDevices.add(device);
            } else {
                mDevices.remove(device);
            }
        }

        // Every characteristic is answered with success and its whole stored value at offset 0.
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic) {
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0,
                    characteristic.getValue());
        }

        // A response goes back only when the central asked for one. The raw written bytes, such as
        // the two-byte enable-notification value, are passed to the activity handler as
        // MESSAGE_READ.
        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId,
                                             BluetoothGattDescriptor descriptor,
                                             boolean preparedWrite, boolean responseNeeded,
                                             int offset, byte[] value) {
            if (responseNeeded) {
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            }
            if (mActivityHandler != null) {
                mActivityHandler.obtainMessage(Constants.MESSAGE_READ, value).sendToTarget();
            }
        }
    };

    /**
     * Only failures are reported; they are logged and advertising is not retried.
     */
    private final AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            Log.e(TAG, "Advertising failed: " + errorCode);
        }
    };
}
