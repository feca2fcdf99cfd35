// Stand-in for a Bluetooth LE device in range of the phone (the ESP32 board, the GoPro camera): no
// machine here has one. It advertises to the scans under way and answers the app's GATT
// connection through Robolectric's Bluetooth shadows.
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class BleDevice {

    public final BluetoothDevice device;
    private final String name;
    private final int rssi;

    /** The app's side of the latest connection. */
    protected BluetoothGatt gatt;
    protected BluetoothGattCallback app;
    protected final Handler main = new Handler(Looper.getMainLooper());

    protected BleDevice(String address, String name, int rssi) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.name = name;
        this.rssi = rssi;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** The services that the app discovers on a connection, made anew for each one. */
    protected abstract List<BluetoothGattService> services();

    /** Called as the app's write of this value to the characteristic is acknowledged. */
    protected void written(UUID characteristic, byte[] value) {
    }

    protected static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** Sends one advertisement to each scan under way; false when none is. */
    public boolean advertise() {
        List<ScanCallback> scans = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] advertisement = new byte[nameBytes.length + 2];
        advertisement[0] = (byte) (nameBytes.length + 1);
        advertisement[1] = 0x09; // complete local name
        System.arraycopy(nameBytes, 0, advertisement, 2, nameBytes.length);
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, advertisement));
        for (ScanCallback scan : scans) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, record, rssi, 0L));
        }
        return !scans.isEmpty();
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    private void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        for (BluetoothGattService service : services()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(characteristic);
            }
        }
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            // Like a real device, the answers to reads and writes arrive after the call returns.
            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                main.post(() -> app.onCharacteristicRead(g, characteristic, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] value = characteristic.getValue().clone();
                main.post(() -> {
                    written(characteristic.getUuid(), value);
                    app.onCharacteristicWrite(g, characteristic, status);
                });
            }
        });
        // The link comes up once connectGatt has returned the gatt to the app.
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Notifies the app of a new value of the characteristic, while connected. */
    protected void notifyApp(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (isConnected()) {
            characteristic.setValue(value);
            app.onCharacteristicChanged(gatt, characteristic, value);
        }
    }
}
