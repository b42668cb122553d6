/*
 * Hosts the Qt application and keeps the location and storage permission flags that the Bluetooth
 * scanner reads. It also imports template files passed in through the "tst-uri" intent extra. Each
 * launch or new intent runs checkImportedData, which reads the URI's bytes and hands them to
 * native importTemplate. Until readyToReceiveTemplate is called, only the latest import is held
 * and delivered later. URIs that resolve inside the app's own data directory are skipped.
 */
package de.norrolio.thesenda;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.qtproject.qt5.android.bindings.QtActivity;

public class TheSendaAppActivity extends QtActivity
{
    private static final String TAG = "TSMn";

    /**
     * Must match AbstractScanner's request code, since the scanner asks for location permission
     * through this activity.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 456;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 457;

    /**
     * Set by readyToReceiveTemplate; before that, imports are parked in the m_last* fields.
     */
    private boolean m_ready = false;
    private boolean m_allowedToUseBluetooth = false;
    private boolean m_allowedToUseStorage = false;
    private String m_lastUri = null;
    private String m_lastName = null;
    private byte[] m_lastContent = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // remove loading screen transition
        this.overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        // From Android M on, permissions are runtime grants. Storage is requested at startup,
        // while location is requested later by the scanner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            m_allowedToUseBluetooth =
                    (getBaseContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
            m_allowedToUseStorage =
                    (getBaseContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            if(!m_allowedToUseStorage) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            // Before M, the manifest permissions are granted at install.
            m_allowedToUseBluetooth = true;
            m_allowedToUseStorage = true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        checkImportedData("create", getIntent());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty grantResults array, as on a cancelled request, counts as denied.
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    m_allowedToUseBluetooth = true;
                } else {
                    m_allowedToUseBluetooth = false;
                }
                return;
            }
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    m_allowedToUseStorage = true;
                } else {
                    m_allowedToUseStorage = false;
                }
                return;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkImportedData("new-intent", intent);
    }

    public static Class getMainActivityClass() {return TheSendaAppActivity.class;}

    /**
     * Marks the native side as ready, then delivers the one pending import, if any. The pending
     * fields are cleared so that import is not delivered twice.
     */
    public void readyToReceiveTemplate() {
        m_ready = true;
        if(m_lastContent != null) {
            importTemplate(m_lastName, m_lastUri, m_lastContent);
            m_lastUri = null;
            m_lastName = null;
            m_lastContent = null;
        }
    }

    /**
     * File URIs give the last path segment and content URIs give the DISPLAY_NAME of the first
     * query row. Any other scheme, a null URI or an empty cursor yields null.
     */
    public String getFileNameFromUri(Uri uri) {
        if (uri != null) {
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                return file.getName();
            } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                try (Cursor returnCursor = getContentResolver().query(uri, null, null, null, null)) {
                    if (returnCursor != null && returnCursor.moveToFirst()) {
                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        String name = returnCursor.getString(nameIndex);
                        return name;
                    }
                }
            }
        }
        return null;
    }

    private void checkImportedData(String target, Intent intent){
        Uri uri = intent.getParcelableExtra("tst-uri");
        Log.i(TAG, "  =>"+uri);
        if(uri != null) {
            if(isInsideAppDataDir(uri)) {
                Log.w(TAG, "Ignoring uri inside application data directory: " + uri);
                return;
            }
            Log.i(TAG, "MAIN NORROLIO=" + uri + " (" + target + ")");
            try (InputStream is = getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The whole stream is read into memory; any failure in this try drops the
                // import, with an error in the log.
                int data = is.read();
                while (data != -1) {
                    baos.write(data);
                    data = is.read();
                }
                byte[] content = baos.toByteArray();
                // A pending import is overwritten by a later one, so only the newest survives
                // until readyToReceiveTemplate.
                if(m_ready) {
                    importTemplate(getFileNameFromUri(uri), uri.toString(), content);
                } else {
                    m_lastName = getFileNameFromUri(uri);
                    m_lastUri =  uri.toString();
                    m_lastContent = content;
                }
            } catch (Exception e) {
                Log.e(TAG, "Import failed: " + uri, e);
            }
        }
        else {
            Log.i(TAG, "NO SHARING DATA");
        }
    }

    /**
     * Read reflectively by AbstractScanner.hasBluetoothPermission.
     */
    public boolean hasBluetoothPermission() {return m_allowedToUseBluetooth;}

    private boolean isInsideAppDataDir(Uri uri) {
        // Only file URIs are checked; content URIs and other schemes pass.
        if (!ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getPath() == null) {
            return false;
        }
        try {
            // Canonical paths resolve ".." and symbolic links. For example, with a data directory
            // /d/app, the path /d/app/../app/x becomes /d/app/x and matches.
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = new File(uri.getPath()).getCanonicalPath();
            // Appending the separator keeps a sibling such as /d/app2 from matching the prefix
            // /d/app.
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // If either path cannot be resolved, the URI is treated as inside, so the import is
            // skipped.
            return true;
        }
    }


    /**
     * Implemented natively; receives the display name (possibly null), the URI string and the full
     * file bytes.
     */
    private static native void importTemplate(String name, String uri, byte[] content);

}
