/*
 * Dialog for picking a stream quality of low, normal or high, stored under the preference key
 * "quality" as 0, 1 or 2. Taps on the three rows change only the in-memory choice and the radio
 * buttons. Save writes the preference, then rebuilds the shared playlist: every track is
 * re-prepared with the new quality, unavailable tracks are dropped, and the playback is pointed at
 * the current item again.
 */
package com.renridor.primareairable.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.renridor.airable.entity.PlayableEntry;
import com.renridor.airable.entity.SoundQuality;
import com.renridor.airable.entity.TrackEntry;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.IPlayback;
import com.renridor.playbacklib.IPlaylist;
import com.renridor.primareairable.PrimareAirApp;
import com.renridor.primareairable.R;
import com.renridor.primareairable.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class StreamQualityDialogFragment extends DialogFragment {
    public static final String TAG = StreamQualityDialogFragment.class.getSimpleName();
    public static final String KEY_QUALITY = "quality";

    private RadioButton rbLow;
    private RadioButton rbNormal;
    private RadioButton rbHigh;

    /**
     * Selected index: 0 low, 1 normal, 2 high. It starts at 1, is reloaded from preferences each
     * time the dialog is built, and is lost if the dialog closes without Save.
     */
    private int quality = 1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.dialog_stream_quality, null);

        rbLow = rootView.findViewById(R.id.rb_low);
        rbNormal = rootView.findViewById(R.id.rb_normal);
        rbHigh = rootView.findViewById(R.id.rb_high);
        Button btnSave = rootView.findViewById(R.id.btn_save);

        LinearLayout layoutLow = rootView.findViewById(R.id.layout_low);
        LinearLayout layoutNormal = rootView.findViewById(R.id.layout_normal);
        LinearLayout layoutHigh = rootView.findViewById(R.id.layout_high);

        quality = PreferenceUtil.getInt(getContext(), KEY_QUALITY, 1);
        // A stored value outside 0 to 2 leaves every radio button unchecked while quality keeps
        // that value.
        switch (quality) {
            case 0:
                rbLow.setChecked(true);
                break;
            case 1:
                rbNormal.setChecked(true);
                break;
            case 2:
                rbHigh.setChecked(true);
                break;
        }

        layoutLow.setOnClickListener(v -> {
            quality = 0;
            setRadioCheck(rbLow);
        });
        layoutNormal.setOnClickListener(v -> {
            quality = 1;
            setRadioCheck(rbNormal);
        });
        layoutHigh.setOnClickListener(v -> {
            quality = 2;
            setRadioCheck(rbHigh);
        });

        btnSave.setOnClickListener(v -> saveQuality());

        builder.setView(rootView);


        return builder.create();
    }

    /**
     * Clears all three first so only the given button ends up checked, whichever row was tapped
     * before.
     */
    private void setRadioCheck(RadioButton rb) {
        rbLow.setChecked(false);
        rbNormal.setChecked(false);
        rbHigh.setChecked(false);
        rb.setChecked(true);
    }

    private void saveQuality() {
        PreferenceUtil.putInt(getContext(), KEY_QUALITY, quality);

        List<IPlayable> changedTrackList = new ArrayList<>();
        IPlaylist playlist = PrimareAirApp.instance.getMyPlaylist();
        IPlayback playback = PrimareAirApp.instance.getMyPlayback();
        for (IPlayable playable : playlist.getPlaylist()) {
            // Non-track items are always kept; tracks are kept only when available, but each one
            // is reset and given the new quality either way.
            if (playable instanceof TrackEntry) {
                if (((PlayableEntry) playable).isAvailable()) {
                    changedTrackList.add(playable);
                }

                TrackEntry trackEntry = (TrackEntry) playable;
                trackEntry.resetForPrepare();
                trackEntry.setSoundQuality(SoundQuality.getQualityByIndex(quality));
            } else {
                changedTrackList.add(playable);
            }
        }
        // The current item is found again in the rebuilt list, where dropped tracks may have moved
        // it.
        IPlayable current = playlist.currentPlayable();
        playlist.replace(changedTrackList);
        // For example, [A, B unavailable, C] with C current at 2 becomes [A, C], so the current
        // number is set to 1.
        playlist.setCurrentNo(changedTrackList.indexOf(current));
        // Read from the playback's own playlist after the replace above, then handed to setURI
        // again with its reset state and new quality.
        IPlayable currentPlayable = playback.getPlaylist().currentPlayable();
        if (currentPlayable != null) {
            playback.setURI(currentPlayable);
        }

        // Closing happens only after the preference and the playlist are updated.
        dismiss();
    }
}
