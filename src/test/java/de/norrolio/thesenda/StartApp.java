/*
 * A runnable harness rather than a check: it asserts nothing and prints what the app does. It
 * walks the launch chain by building each activity with setup() and following the intent it
 * starts, until TheSendaAppActivity comes up. Then it answers permission requests as a granting
 * user and passes on an optional template from -Dtemplate before marking the activity ready. Next
 * it enables the shadow adapter and BLE, starts a scan, retrying once after a grant, and feeds the
 * MAC addresses from -Ddevices. Finally it idles one scan period so that the timed finish reaches
 * native.
 */
package de.norrolio.thesenda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in Robolectric as Android would and plays the native Qt side's part:
 * mvn -q test -Dtest=StartApp -Drobolectric.logging=stdout [-Dtemplate=FILE] [-Ddevices=MAC,MAC]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<String> chain = new ArrayList<>();
        ActivityController<? extends Activity> controller;
        while (true) {
            String name = intent.getComponent().getClassName();
            chain.add(name);
            // setup() runs the full create-start-resume sequence, as a real launch would.
            controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
            if (controller.get() instanceof TheSendaAppActivity) {
                break;
            }
            // Waits out timers such as the splash's, as Android lets them run.
            for (int wait = 0; (intent = shadowOf(controller.get()).getNextStartedActivity()) == null && wait < 100; wait++) {
                Thread.sleep(50);
            }
        }
        System.out.println("activities: " + String.join(" -> ", chain));
        TheSendaAppActivity activity = (TheSendaAppActivity) controller.get();
        // Answers the request that onCreate made, if there is one.
        grant(activity);

        String template = System.getProperty("template");
        if (template != null) {
            // An absolute path, so a relative -Dtemplate resolves against the working directory.
            Uri uri = Uri.fromFile(new File(template).getAbsoluteFile());
            // The intent arrives before readyToReceiveTemplate, so it is held and imported by the
            // next call.
            controller.newIntent(new Intent(activity, TheSendaAppActivity.class).putExtra("tst-uri", uri));
        }
        activity.readyToReceiveTemplate();

        BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
        // The adapter and the LE feature are set before Scanner18 is built and queried.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Scanner18 scanner = new Scanner18(activity);
        System.out.println("isAdapterEnabled(): " + scanner.isAdapterEnabled());
        System.out.println("hasBLESupport(): " + scanner.hasBLESupport());
        boolean started = scanner.start();
        System.out.println("start(): " + started);
        // A failed start() has opened a location request. grant answers it, and start() is tried
        // once more.
        if (!started && grant(activity)) {
            System.out.println("start(): " + scanner.start());
        }
        String devices = System.getProperty("devices", "");
        // An empty property yields no devices. Each comma-separated address is trimmed.
        for (String address : devices.isEmpty() ? new String[0] : devices.split(",")) {
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
                // Every fake device gets rssi -60 and an empty scan record.
                callback.onLeScan(adapter.getRemoteDevice(address.trim()), -60, new byte[0]);
            }
        }
        // Idling exactly SCAN_PERIOD lets the scan's timed finish run, as ScannerTest expects at
        // 10000 ms.
        ShadowLooper.idleMainLooper(AbstractScanner.SCAN_PERIOD, TimeUnit.MILLISECONDS);
    }

    /**
     * Answers the activity's open permission request as a user who grants it, through the result
     * that Android hands back; false when none is open.
     */
    private boolean grant(Activity activity) {
        // Robolectric records requestPermissions as an activity started for result, so the open
        // request is read from that queue.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            return false;
        }
        String[] permissions = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The permissions are granted before the result is delivered, so permission checks made
        // while the result is handled already see them.
        shadowOf(app).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // receiveResult delivers the intent's result with its own request code, and the activity
        // handles it as a permission answer.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return true;
    }
}
