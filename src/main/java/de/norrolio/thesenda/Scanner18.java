/*
 * Runs an LE scan through BluetoothAdapter.startLeScan and hands each result to native code as a
 * DeviceInfo on the UI thread. The scan ends after SCAN_PERIOD (10 s) or on stop().
 */
package de.norrolio.thesenda;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

public class Scanner18 extends AbstractScanner {

    private  Handler mHandler;

    private  BluetoothAdapter.LeScanCallback mLeScanCallback=
            new BluetoothAdapter.LeScanCallback(){
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // Results may arrive off the main thread; this moves each native report onto
                    // the UI thread.
                    mActivity.runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            DeviceInfo deviceInfo = new DeviceInfo(device, rssi, scanRecord);
                            NativeMethods.deviceFoundCallback(deviceInfo);

                        }
                    });
                }
            };



    public Scanner18(Activity activity) {
        super(activity);
        mHandler = new Handler(mActivity.getMainLooper());
    }

    @Override
    public boolean start() {
        boolean result = true;

        // Without permission it only triggers the request and returns false, so start must be
        // called again after the grant. When a scan is already running it returns true without
        // restarting it or extending the timer.
        if(hasBluetoothPermission()==false){
            // Check for any permissions
            askBluetoothPermission();
            result =  false;
        } else {
            if (!mScanning) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stop();
                    }
                }, SCAN_PERIOD);

                mScanning = true;

                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }

        return result;
    }

    @Override
    public void stop() {
        if (mScanning) {
                mScanning = false;
                // Drops the pending auto-stop so it cannot fire into a later scan. Because
                // mScanning guards this block, scanFinishedCallback fires once per started scan.
                mHandler.removeCallbacksAndMessages(null);
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                NativeMethods.scanFinishedCallback();
        }
    }
}
