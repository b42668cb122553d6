// Stand-in for Qt for Android's QtActivity, which no registry serves: like Qt's loader, it loads
// the app's native library (here the stand-in built from stubs/native) when the activity is created.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

public class QtActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads only this library, whereas Qt's loader loads Qt's own libraries first.
        System.loadLibrary("TheSenda");
    }
}
