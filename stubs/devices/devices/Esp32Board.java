// Stand-in for the ESP32 board (see BleDevice): offers the app's ESP32 service, records what the
// app writes to each characteristic, and answers a state request (0x08 written to the state
// characteristic) with the 20-byte little-endian state notification, built from the values that
// its caller sets.
package devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class Esp32Board extends BleDevice {

    public static final UUID SERVICE = UUID.fromString("67e4f9d3-2d6b-483c-823d-5e8eeef92797");
    public static final UUID STATE = UUID.fromString("44c48b5f-6850-4fb8-b871-881e4be97dcd");
    public static final UUID MQTT_SSID = UUID.fromString("b88cd0c9-460a-4ffa-809a-db6120dd0352");
    public static final UUID MQTT_PASSWORD = UUID.fromString("66e8087c-237a-4ec0-b3e3-519a0face250");
    public static final UUID TX_BLOB = UUID.fromString("37d23fbf-a5f6-41a3-b556-325b02c58129");
    public static final UUID HOLE_STATE = UUID.fromString("82bec3a8-b3d0-49b5-b92e-12e21839def9");
    public static final UUID GOPRO_SSID = UUID.fromString("58dff1de-4edc-11e8-9c2d-fa7ae01bbebc");
    public static final UUID GOPRO_PASSWORD = UUID.fromString("58dff490-4edc-11e8-9c2d-fa7ae01bbebc");
    public static final UUID GOPRO_MAC = UUID.fromString("58dff5da-4edc-11e8-9c2d-fa7ae01bbebc");

    // The state that the board reports.
    public byte flags;
    public int counter;
    public float latitude;
    public float longitude;
    public int accuracy;
    public int time;
    public byte filesToSend;
    public byte filesSent;

    /** Every write, in order, as characteristic and value. */
    public final List<Map.Entry<UUID, byte[]>> writes = new ArrayList<>();

    private BluetoothGattCharacteristic state;

    public Esp32Board(String address, String name, int rssi) {
        super(address, name, rssi);
    }

    @Override
    protected List<BluetoothGattService> services() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        state = characteristic(service, STATE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        for (UUID uuid : new UUID[] {MQTT_SSID, MQTT_PASSWORD, TX_BLOB, HOLE_STATE, GOPRO_SSID, GOPRO_PASSWORD, GOPRO_MAC}) {
            characteristic(service, uuid, BluetoothGattCharacteristic.PROPERTY_WRITE);
        }
        return Collections.singletonList(service);
    }

    /** The values written to one characteristic, in order. */
    public List<byte[]> written(UUID characteristic) {
        List<byte[]> values = new ArrayList<>();
        for (Map.Entry<UUID, byte[]> write : writes) {
            if (write.getKey().equals(characteristic)) {
                values.add(write.getValue());
            }
        }
        return values;
    }

    @Override
    protected void written(UUID characteristic, byte[] value) {
        writes.add(new AbstractMap.SimpleEntry<>(characteristic, value));
        if (characteristic.equals(STATE) && value.length == 1 && value[0] == 0x08) {
            // The notification follows the write's acknowledgement.
            main.post(this::sendState);
        }
    }

    /** Notifies the app of the board's state, while connected. */
    public void sendState() {
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(flags).putInt(counter).putFloat(latitude).putFloat(longitude)
                .put((byte) accuracy).putInt(time).put(filesToSend).put(filesSent);
        notifyApp(state, buffer.array());
    }
}
