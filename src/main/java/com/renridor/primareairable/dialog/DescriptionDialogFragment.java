package com.renridor.primareairable.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;

/**
 * Shows the description of an album, track, playlist or artist; the text may hold HTML.
 */
public class DescriptionDialogFragment extends DialogFragment {
    private String content = "";

    public void setContent(String content) {
        this.content = content == null ? "" : content;
    }

    @Override
    @SuppressWarnings("deprecation")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(Html.fromHtml(content))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
