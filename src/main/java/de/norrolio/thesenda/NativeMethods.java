/*
 * Native callbacks reporting found devices, scan completion and scan errors.
 */
package de.norrolio.thesenda;

public class NativeMethods
{
   public static native void deviceFoundCallback(DeviceInfo deviceInfo);
   public static native void scanFinishedCallback();
   public static native void scanErrorCallback(int error);
}
