// Stand-in for Wi-Fi access points in range of the phone: no machine here has a Wi-Fi radio that
// the app could scan with. What WifiManager.getScanResults() returns is the access points put in
// range; Robolectric sends SCAN_RESULTS_AVAILABLE_ACTION after a startScan while any are.
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public final class AccessPoint {

    public final String ssid;
    public final String bssid;

    public AccessPoint(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }

    /** Puts these access points, and only these, in range of the phone's Wi-Fi scans. */
    public static void inRange(AccessPoint... accessPoints) {
        List<ScanResult> results = new ArrayList<>();
        for (AccessPoint accessPoint : accessPoints) {
            ScanResult result = new ScanResult();
            result.SSID = accessPoint.ssid;
            result.BSSID = accessPoint.bssid;
            results.add(result);
        }
        shadowOf(wifi()).setScanResults(results);
    }

    /** Makes the phone's Wi-Fi refuse (or accept again) to start a scan. */
    public static void refuseScans(boolean refuse) {
        shadowOf(wifi()).setStartScanSucceeds(!refuse);
    }

    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }
}
