/*
 * Base for Bluetooth LE scanners. The constructor captures the activity, its base context, the LE
 * feature flag and the default adapter. Subclasses implement start and stop around the shared
 * mScanning flag. Permission state is not kept here: it is read by reflection from the activity's
 * own hasBluetoothPermission method. askBluetoothPermission asks the system using a request code
 * that the activity handles in its permission callback.
 */
package de.norrolio.thesenda;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Set;

public abstract class AbstractScanner
{
    /**
     * Same value as the activity's coarse-location request code, so the grant result reaches its
     * Bluetooth branch.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 456;
    protected static final long SCAN_PERIOD = 10000; // Stop scanning after 10 seconds.

    protected Context mContext;
    protected Activity  mActivity;
    protected BluetoothAdapter mBluetoothAdapter;
    protected boolean mScanning = false;
    private boolean mBleSupport = true;

    public AbstractScanner(Activity activity){
        mActivity = activity;
        mContext = mActivity.getBaseContext();
        mBleSupport = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        final BluetoothManager bluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter =  bluetoothManager.getAdapter();
    }

    public abstract boolean start();
    public abstract void stop();

    protected void askBluetoothPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mActivity.requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
        }
    }

    /**
     * Returns false when the activity has no public no-argument hasBluetoothPermission method or
     * when that call throws.
     */
    protected boolean hasBluetoothPermission()
    {
        boolean result = false;
        try {
            Class<? extends Activity> c = mActivity.getClass();
            Method m = c.getMethod("hasBluetoothPermission");
            result = (boolean) m.invoke(mActivity);
        }catch(Exception e){
            Log.e("hasBluetoothPermission failed.", Log.getStackTraceString(e));
        }

        return result;
    }

    public boolean isAdapterEnabled()
    {
        return mBluetoothAdapter.isEnabled();
    }

    public boolean hasBLESupport()
    {
        return mBleSupport;
    }

    /**
     * Unpairs the first bonded device whose address exactly equals macAddress, case included, by
     * calling its removeBond method through reflection. Returns true only if that call did not
     * throw, and false when no bonded device matches.
     */
    public boolean removeBond(String macAddress)
    {
        boolean result = false;
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice pairedDevice : pairedDevices) {
            if (pairedDevice.getAddress().equals(macAddress)) {
                try {
                    Method m = pairedDevice.getClass().getMethod("removeBond", (Class[]) null);
                    m.invoke(pairedDevice, (Object[]) null);
                    result = true;
                } catch (Exception e) {
                    Log.e("Removing Bluetooth bond failed.", Log.getStackTraceString(e));
                }
                break;
            }
        }
        return result;
    }
}
