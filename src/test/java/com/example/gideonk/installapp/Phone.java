package com.example.gideonk.installapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import devices.BleDevice;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Host harness: does the part of a phone that Robolectric leaves out. It reports BLE support,
 * switches Bluetooth on, grants the location permission as the user would, creates each service
 * that the app starts, binds Paho's MqttService for MqttAndroidClient, idles the main looper and
 * fires Paho's keep-alive alarms when they are due.
 */
public final class Phone {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<StatusActivity> status;
    private final ServiceController<MqttService> mqttService;
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private boolean statusResumed = true;

    private Phone() {
        // Robolectric keeps the app's classes loaded from test to test; on a phone each start is a
        // new process, whose Bluetooth caches start empty.
        ReflectionHelpers.<List<?>>getStaticField(BlueToothService.class, "mScanDeviceList").clear();
        ReflectionHelpers.setStaticField(BlueToothService.class, "mScanning", false);
        BlueToothService.deviceConnectQ.clear();
        BlueToothService.clearPairedDevice();

        // Set before StatusActivity is built at the end of the constructor, so the activity meets
        // BLE support, Bluetooth on and the permission from its first lifecycle callback.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // Registering this binder makes bindService for MqttService connect to the one instance
        // created here, which startServices() and stop() also use.
        Intent bind = new Intent(app, MqttService.class);
        mqttService = Robolectric.buildService(MqttService.class, bind).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), mqttService.get().onBind(bind));

        // setup() runs the activity through resume, which is why statusResumed starts true.
        status = Robolectric.buildActivity(StatusActivity.class).setup();
        idle(300);
    }

    /** Opens the app at its launcher activity, as a tap on its icon does. */
    public static Phone start() {
        return new Phone();
    }

    /**
     * Brings an activity that the app started to the front, as Android does: the Status screen
     * pauses.
     */
    public <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        // Paused once only; nothing here resumes the Status screen afterwards.
        if (statusResumed) {
            status.pause();
            statusResumed = false;
        }
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Lets the app run for about this many milliseconds of real time. */
    public void idle(long millis) {
        // Wall-clock time, not the looper's clock. Each step sleeps 10 ms, so idle(300) gives at
        // most about 30 steps. The do-while runs one step even for 0 or less.
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Lets the app run until the condition holds; fails after the timeout. */
    public void until(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is tested before each step, so one that already holds returns without
        // stepping.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms");
            }
            step();
        }
    }

    /** Lets the devices answer the scan that the app has started, and lets that scan run its time. */
    public void scan(long scanMillis, BleDevice... devices) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Fails after 2000 ms if the app has registered no scan callback, since an advertisement
        // sent earlier would reach no scan.
        until(() -> !shadowOf(scanner).getScanCallbacks().isEmpty(), 2000);
        for (BleDevice device : devices) {
            device.advertise();
        }
        // Advances the looper's clock by scanMillis instead of waiting, so scan work posted within
        // that span runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(scanMillis));
    }

    private void step() {
        // Services come first, so ones started during the last step exist before alarms and looper
        // tasks run.
        startServices();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // At most one due alarm per step, taken off the schedule before it fires. A later alarm
        // stays for a later step.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        if (alarm != null && alarm.operation != null && alarm.triggerAtTime <= System.currentTimeMillis()) {
            alarms.getNextScheduledAlarm();
            try {
                alarm.operation.send();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // Gives threads other than the main one time to work, and paces idle() and until().
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Keeps the interrupt visible to the caller; the loop goes on.
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private void startServices() {
        Intent intent;
        // Drains every start recorded since the last step. Each intent must name its component, or
        // getComponent() is null.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(MqttService.class.getName())) {
                // MqttService already exists and is bound, so it is started, not built again.
                mqttService.startCommand(0, services.size() + 1);
                continue;
            }
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                services.add(Robolectric.buildService(cls, intent).create().startCommand(0, services.size() + 1));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Closes the app: its services end and the MQTT client disconnects. */
    public void stop() {
        // An activity is paused before it stops; this is skipped when open() has already paused
        // it.
        if (statusResumed) {
            status.pause();
        }
        status.stop().destroy();
        // Reverse of start order.
        for (int i = services.size() - 1; i >= 0; i--) {
            services.get(i).destroy();
        }
        // Lets the services' shutdown work and the client's disconnect run before the MqttService
        // they use is destroyed.
        idle(200);
        mqttService.destroy();
    }
}
