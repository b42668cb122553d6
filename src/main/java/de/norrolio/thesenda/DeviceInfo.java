/*
 * Takes the address and name from the BluetoothDevice once, at construction; rssi and the
 * scanRecord array are stored as given, not copied, and name may be null.
 */
package de.norrolio.thesenda;

import android.bluetooth.BluetoothDevice;

/**
 * One scan result as handed to native code, which reads these fields.
 */
public class DeviceInfo
{
    public final String address;
    public final String name;
    public final int rssi;
    public final byte[] scanRecord;

    public DeviceInfo(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.address = device.getAddress();
        this.name = device.getName();
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }
}
