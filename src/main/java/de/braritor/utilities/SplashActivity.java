/*
 * Forwards the launch to another activity whose class name is read from this activity's manifest
 * meta-data key "actimage.splash.activity", then finishes itself.
 */
package de.braritor.utilities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class SplashActivity extends Activity
{
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);

       try {
            ActivityInfo aInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            String activityClassName = aInfo.metaData.getString("actimage.splash.activity");
            Class<?> activityClass = Class.forName(activityClassName);
            Intent intent = new Intent(this, activityClass);
            startActivity(intent);
       } catch (Exception e) {
            e.printStackTrace();
       }
       finish();
    }
}
