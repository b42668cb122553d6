/*
 * Shows the "splash_screen" drawable full-window without a title for SPLASH_TIME_MS (1000 ms),
 * then starts TheSendaAppActivity and finishes itself.
 */
package de.norrolio.thesenda;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity{
    private final int SPLASH_TIME_MS = 1000;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        View view = new View(this);
        // The drawable is resolved by name at runtime instead of through R.
        int bgresid = getResources().getIdentifier("splash_screen", "drawable",getPackageName());
        // setup the window
        view.setBackground(getResources().getDrawable(bgresid));
        // Must come before setContentView; Android rejects window feature requests after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);

        startSplashTimer();
    }

    private void startSplashTimer()
    {
        try {
            Timer timer = new Timer();
            // The task runs on the Timer's own thread; cancel() afterwards ends that thread, since
            // the timer is used only once.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashActivity.this, TheSendaAppActivity.class);
                    overridePendingTransition(0, 0);
                    startActivity(intent);
                    finish();
                    timer.cancel();
                }
            }, SPLASH_TIME_MS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
