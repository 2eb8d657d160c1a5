/*
 * Reads the chosen renderer's playback from the app and shows its player name. After a one-second
 * pause it opens service selection. When no playback has been chosen, it sends the user back to
 * the main screen.
 */
package com.renridor.primareairable.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.renridor.playbacklib.IPlayback;
import com.renridor.primareairable.R;
import com.renridor.primareairable.base.BaseActivity;

/**
 * Shows which renderer the app connects to, then opens the service selection. It is started
 * with NO_HISTORY, so back from the next screen returns to the renderer list.
 */
public class ConnectingActivity extends BaseActivity {
    /**
     * One second, in milliseconds.
     */
    private static final long CONNECTING_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler();
    /**
     * The runnable is kept in a field so that onDestroy can remove the same instance it posted.
     */
    private final Runnable openServices = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(ConnectingActivity.this, SelectServicesActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connecting);

        IPlayback playback = myApp.getMyPlayback();
        // When the renderer went away, or none was chosen, there is nothing to connect to.
        if (playback == null) {
            Intent intent = new Intent(this, MainActivity.class);
            // CLEAR_TOP brings back an existing MainActivity and closes the screens above it, so
            // no duplicate main screen is stacked.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // The return skips the player label and the delayed start, because both need a
            // playback.
            return;
        }
        TextView txtPlayer = findViewById(R.id.txt_connecting_player);
        txtPlayer.setText(playback.getPlayer());
        handler.postDelayed(openServices, CONNECTING_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // This removes the pending start, so leaving within the second does not open service
        // selection from an activity that is gone.
        handler.removeCallbacks(openServices);
        super.onDestroy();
    }
}
