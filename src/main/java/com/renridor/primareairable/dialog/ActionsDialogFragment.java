/*
 * Shows an entry's actions as a list of titles in a plain dialog and hands each tap to that
 * action's own listener.
 */
package com.renridor.primareairable.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renridor.primareairable.data.ActionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the actions of an entry. A tap runs the action's listener and leaves the dialog open;
 * the listener dismisses it once the action has succeeded.
 */
public class ActionsDialogFragment extends DialogFragment {
    private List<ActionItem> actions = new ArrayList<>();

    public void setActions(List<ActionItem> actions) {
        // A null list becomes an empty one, so onCreateDialog shows an empty dialog and does not
        // fail.
        this.actions = actions == null ? new ArrayList<ActionItem>() : actions;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Titles are added in the same order as the actions, so a tapped position indexes the
        // action directly.
        List<String> titles = new ArrayList<>();
        for (ActionItem action : actions) {
            titles.add(action.getTitle());
        }
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ActionItem action = actions.get(position);
            // The fragment is passed along with the action URL, so the listener can dismiss it.
            action.getListener().onClick(ActionsDialogFragment.this, action.getActionUrl());
        });
        return new AlertDialog.Builder(getActivity()).setView(listView).create();
    }
}
