/*
 * Robolectric tests for the launch chain and for TheSendaAppActivity's permissions and template
 * import. The launcher forwards to SplashActivity, and the splash opens the main activity after a
 * delay. The main activity asks for storage with request code 457 and for location with 456, and
 * only 456 answers decide hasBluetoothPermission. A template Uri arrives in the "tst-uri" extra
 * and is held until readyToReceiveTemplate; after that, new intents import at once. Native calls
 * are observed only as lines logged under the "TheSendaNative" tag, which ScannerTest also reads
 * through nativeLines.
 */
package de.norrolio.thesenda;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.view.Window;
import com.EvbeRen.GlamoxSensorApp.R;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest
{
    /**
     * Each test gets a new directory for its template files, which is deleted afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** The lines the native stand-in logged, one per native call. */
    static List<String> nativeLines() {
        // Keeps only the message text, in logging order. Each test compares the whole list, so it
        // relies on the log being empty when the test starts.
        return ShadowLog.getLogsForTag("TheSendaNative").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private static String startedClass(Activity activity) {
        // Takes the next intent off the shadow's queue of started activities, so a second call
        // sees the one after it. The chained getComponent call fails when nothing was started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static Intent templateIntent(Uri uri) {
        // The activity reads the template Uri from the "tst-uri" extra.
        return new Intent(RuntimeEnvironment.getApplication(), TheSendaAppActivity.class).putExtra("tst-uri", uri);
    }

    /**
     * Writes size zero bytes, so the "size=N bytes" that native logs must equal size. The result
     * is a file: Uri.
     */
    private Uri templateFile(File dir, String name, int size) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[size]);
        return Uri.fromFile(file);
    }

    @Test
    public void launcherForwardsToTheActivityItsMetaDataNames() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher is read from the manifest's launch intent rather than named here, so the
        // test follows whatever activity the manifest marks.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcherClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // create() alone must be enough: the forward and the finish happen during onCreate.
        Activity launcher = Robolectric.buildActivity(launcherClass, launch).create().get();
        assertEquals(SplashActivity.class.getName(), startedClass(launcher));
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void splashShowsItsDrawableThenOpensTheMainActivityAfterOneSecond() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewGroup content = splash.findViewById(android.R.id.content);
        // The first child of the content view must have a background created from the
        // splash_screen drawable resource.
        assertEquals(R.drawable.splash_screen, shadowOf(content.getChildAt(0).getBackground()).getCreatedFromResId());
        assertTrue(splash.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // Nothing has been started before the delay has run out.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // This is a real sleep: 1500 ms gives 500 ms of margin over the one-second delay in the
        // test name.
        Thread.sleep(1500);
        assertEquals(TheSendaAppActivity.class.getName(), startedClass(splash));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainActivityAsksForStorageAndTakesThePermissionAnswers() {
        TheSendaAppActivity activity = Robolectric.buildActivity(TheSendaAppActivity.class).create().get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(457, request.requestCode);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The storage request alone never makes bluetooth permission true.
        assertFalse(activity.hasBluetoothPermission());

        int[] granted = {PERMISSION_GRANTED};
        // A granted answer under code 457 still leaves bluetooth permission false, because only
        // code 456 answers change it.
        activity.onRequestPermissionsResult(457, new String[] {WRITE_EXTERNAL_STORAGE}, granted);
        assertFalse(activity.hasBluetoothPermission());
        activity.onRequestPermissionsResult(456, new String[] {ACCESS_COARSE_LOCATION}, granted);
        assertTrue(activity.hasBluetoothPermission());
        // An empty answer under 456, as Android sends when a request is interrupted, sets the
        // permission back to false.
        activity.onRequestPermissionsResult(456, new String[0], new int[0]);
        assertFalse(activity.hasBluetoothPermission());
    }

    @Test
    public void grantedPermissionsAreNotRequested() {
        // Both permissions are held before create, so onCreate requests neither of them.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(WRITE_EXTERNAL_STORAGE, ACCESS_COARSE_LOCATION);
        TheSendaAppActivity activity = Robolectric.buildActivity(TheSendaAppActivity.class).create().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(activity.hasBluetoothPermission());
    }

    @Test
    public void templateIsHeldUntilReadyThenNewIntentsImportAtOnce() throws Exception {
        Uri first = templateFile(folder.getRoot(), "first.tst", 5);
        ActivityController<TheSendaAppActivity> controller =
                Robolectric.buildActivity(TheSendaAppActivity.class, templateIntent(first)).create();
        // Creating the activity with a template intent does not import it yet.
        assertEquals(List.of(), nativeLines());

        controller.get().readyToReceiveTemplate();
        // Expected format: the display name, the Uri as a string, and the byte count of the file
        // (5).
        assertEquals(List.of("importTemplate name=first.tst uri=" + first + " size=5 bytes"), nativeLines());

        Uri second = templateFile(folder.getRoot(), "second.tst", 3);
        // Once the activity is ready, newIntent imports at once. The first import stays at index
        // 0, so this one is at index 1.
        controller.newIntent(templateIntent(second));
        assertEquals("importTemplate name=second.tst uri=" + second + " size=3 bytes", nativeLines().get(1));
    }

    @Test
    public void templatesInTheDataDirectoryAndIntentsWithoutTemplateImportNothing() throws Exception {
        ActivityController<TheSendaAppActivity> controller =
                Robolectric.buildActivity(TheSendaAppActivity.class).create();
        controller.get().readyToReceiveTemplate();
        // Files under the app's own data directory are not imported. mkdirs makes sure the
        // directory exists so the file can be written.
        File dataDir = new File(controller.get().getApplicationInfo().dataDir);
        dataDir.mkdirs();
        controller.newIntent(templateIntent(templateFile(dataDir, "own.tst", 4)));
        // An intent without the "tst-uri" extra imports nothing either.
        controller.newIntent(new Intent(controller.get(), TheSendaAppActivity.class));
        assertEquals(List.of(), nativeLines());
    }

    @Test
    public void contentTemplateTakesItsDisplayNameAndOtherSchemesHaveNoName() {
        // The provider answers every query on the "templates" authority with one row whose
        // DISPLAY_NAME is shared.tst. The activity takes the name from there, not from the Uri's
        // last segment "7".
        ShadowContentResolver.registerProviderInternal("templates", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
                cursor.addRow(new Object[] {"shared.tst"});
                return cursor;
            }
            // The other abstract methods only satisfy ContentProvider and are never reached by
            // this test.
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        ActivityController<TheSendaAppActivity> controller =
                Robolectric.buildActivity(TheSendaAppActivity.class).create();
        TheSendaAppActivity activity = controller.get();
        Uri uri = Uri.parse("content://templates/7");
        // The resolver hands out a 6-byte stream for this Uri, which gives the "size=6 bytes" in
        // the expected line.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[6]));
        activity.readyToReceiveTemplate();
        controller.newIntent(templateIntent(uri));
        assertEquals(List.of("importTemplate name=shared.tst uri=" + uri + " size=6 bytes"), nativeLines());
        // An http Uri is neither file nor content, so no name is found.
        assertNull(activity.getFileNameFromUri(Uri.parse("http://host/web.tst")));
    }
}
