/*
 * Dialog that asks for a new playlist title and hands it back through a listener. The caller sets
 * the form entry and the listener before showing it, and a valid title goes back through the
 * listener together with that entry. The positive button checks the trimmed input, then shows a
 * spinner in place of the form and leaves the dialog open, so closing it afterwards is up to the
 * listener. The negative button only dismisses.
 */
package com.renridor.primareairable.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.renridor.airable.entity.FormEntry;
import com.renridor.dlnalib.ToastUtil;
import com.renridor.primareairable.R;

/**
 * 创建歌单dialog
 */
public class PlaylistCreateDialogFragment extends DialogFragment {
    public static final String TAG = PlaylistCreateDialogFragment.class.getSimpleName();

    /**
     * Passed back untouched to onPositive; this class never reads it.
     */
    private FormEntry formEntry;
    private InteractionListener listener;

    public interface InteractionListener {
        void onPositive(DialogFragment dialog, FormEntry formEntry, String title);
    }

    public void setFormEntry(FormEntry formEntry) {
        this.formEntry = formEntry;
    }

    public void setListener(InteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.dialog_edit, null);

        final ProgressBar pbLoading = rootView.findViewById(R.id.action_loading);
        // Hidden at start; shown only after a non-empty title is sent to the listener.
        pbLoading.setVisibility(View.INVISIBLE);

        final RelativeLayout layoutMain = rootView.findViewById(R.id.layout_main);

        final EditText editText = rootView.findViewById(R.id.edit_dialog);
        editText.setHint(R.string.txt_title_playlist_create);

        Button positiveBtn = rootView.findViewById(R.id.btn_positive);
        positiveBtn.setText(android.R.string.ok);

        Button negativeBtn = rootView.findViewById(R.id.btn_negative);
        negativeBtn.setText(android.R.string.cancel);

        positiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so input of only spaces counts as empty and gets the toast; for
                // example "  " becomes "".
                String itemTitle = editText.getText().toString().trim();
                if (TextUtils.isEmpty(itemTitle)) {
                    ToastUtil.toast(getActivity(), R.string.toast_playlist_create_name_empty);
                } else {
                    layoutMain.setVisibility(View.INVISIBLE);
                    pbLoading.setVisibility(View.VISIBLE);
                    // Passes this fragment so the listener can close it; nothing here restores the
                    // form, so it stays hidden until then.
                    listener.onPositive(PlaylistCreateDialogFragment.this, formEntry, itemTitle);
                }
            }
        });

        negativeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        builder.setView(rootView);
        AlertDialog dialog = builder.create();
        // Touches outside do not close it, so a stray tap cannot cut off a request already sent to
        // the listener.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;

    }
}
