/*
 * Tests Scanner18 against Robolectric's shadow BluetoothAdapter, with a main activity created
 * fresh before every test. start() fails and asks for location (code 456) until that permission is
 * answered. Devices passed to the adapter's LE callbacks reach native as deviceFound lines. A scan
 * reports scanFinished once, exactly 10000 ms after it starts. Also covered: LE support, adapter
 * state and unbonding queries.
 */
package de.norrolio.thesenda;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static de.norrolio.thesenda.ActivitiesTest.nativeLines;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest
{
    private TheSendaAppActivity activity;
    private BluetoothAdapter adapter;

    @Before
    public void startActivity() {
        activity = Robolectric.buildActivity(TheSendaAppActivity.class).create().get();
        adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    }

    @Test
    public void startWithoutPermissionAsksForLocation() {
        assertFalse(new Scanner18(activity).start());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(456, request.requestCode);
        assertArrayEquals(new String[] {ACCESS_COARSE_LOCATION}, request.requestedPermissions);
    }

    @Test
    public void foundDevicesReachNativeAndScanFinishesOnceAfterTenSeconds() {
        // Feeding this result straight to the activity is what lets start() succeed; no real
        // permission is granted.
        activity.onRequestPermissionsResult(456, new String[] {ACCESS_COARSE_LOCATION}, new int[] {PERMISSION_GRANTED});
        Scanner18 scanner = new Scanner18(activity);
        assertTrue(scanner.start());
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // Acts as the adapter would for one advertisement, calling every callback that start()
        // registered.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, -61, new byte[] {2, 1, 6});
        }
        // The shadow device has no name, so native sees null. The record length is that of the
        // 3-byte array.
        String found = "deviceFound address=00:11:22:33:44:55 name=null rssi=-61 record=3 bytes";
        // At 9999 ms only the device has been reported. The next millisecond brings the 10000 ms
        // finish.
        ShadowLooper.idleMainLooper(9999, MILLISECONDS);
        assertEquals(List.of(found), nativeLines());

        ShadowLooper.idleMainLooper(1, MILLISECONDS);
        // A stop() after the timed finish adds no second scanFinished, but it still unregisters
        // the callbacks.
        scanner.stop();
        assertEquals(List.of(found, "scanFinished"), nativeLines());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanStartedAfterAStopRunsItsFullPeriod() {
        activity.onRequestPermissionsResult(456, new String[] {ACCESS_COARSE_LOCATION}, new int[] {PERMISSION_GRANTED});
        Scanner18 scanner = new Scanner18(activity);
        scanner.start();
        // The first scan is stopped halfway through and a new one is started at 5000 ms.
        ShadowLooper.idleMainLooper(5000, MILLISECONDS);
        scanner.stop();
        scanner.start();
        // At 14999 ms only one scanFinished has been logged.
        ShadowLooper.idleMainLooper(9999, MILLISECONDS);
        assertEquals(List.of("scanFinished"), nativeLines());

        ShadowLooper.idleMainLooper(1, MILLISECONDS);
        // The second scanFinished comes 10000 ms after the restart, not 10000 ms after the first
        // start.
        assertEquals(List.of("scanFinished", "scanFinished"), nativeLines());
    }

    @Test
    public void adapterQueriesAndUnpairing() {
        // Both the LE feature and the adapter are switched off before the queries.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        shadowOf(adapter).setEnabled(false);
        Scanner18 scanner = new Scanner18(activity);
        assertFalse(scanner.hasBLESupport());
        assertFalse(scanner.isAdapterEnabled());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        scanner = new Scanner18(activity);
        assertTrue(scanner.hasBLESupport());
        assertTrue(scanner.isAdapterEnabled());

        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice("00:11:22:33:44:55")));
        // true only for an address in the bonded set; an address that is not bonded gives false.
        assertTrue(scanner.removeBond("00:11:22:33:44:55"));
        assertFalse(scanner.removeBond("66:77:88:99:AA:BB"));
    }
}
