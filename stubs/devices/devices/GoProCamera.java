// Stand-in for the GoPro camera (see BleDevice): answers reads of its device name and of its Wi-Fi
// SSID and password with the values that its caller gives.
package devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class GoProCamera extends BleDevice {

    public static final UUID GAP_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    public static final UUID NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    public static final UUID WIFI_SERVICE = UUID.fromString("b5f90001-aa8d-11e3-9046-0002a5d5c51b");
    public static final UUID SSID = UUID.fromString("b5f90002-aa8d-11e3-9046-0002a5d5c51b");
    public static final UUID PASSWORD = UUID.fromString("b5f90003-aa8d-11e3-9046-0002a5d5c51b");

    private final String name;
    private final String ssid;
    private final String password;

    public GoProCamera(String address, String name, int rssi, String ssid, String password) {
        super(address, name, rssi);
        this.name = name;
        this.ssid = ssid;
        this.password = password;
    }

    @Override
    protected List<BluetoothGattService> services() {
        BluetoothGattService gap = new BluetoothGattService(GAP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(gap, NAME, BluetoothGattCharacteristic.PROPERTY_READ).setValue(name);
        BluetoothGattService wifi = new BluetoothGattService(WIFI_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic(wifi, SSID, BluetoothGattCharacteristic.PROPERTY_READ).setValue(ssid);
        characteristic(wifi, PASSWORD, BluetoothGattCharacteristic.PROPERTY_READ).setValue(password);
        return Arrays.asList(gap, wifi);
    }
}
