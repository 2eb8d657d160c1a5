/*
 * Immutable holder that pairs a display title and an action URL with a callback, which takes a
 * dialog fragment and a URL.
 */
package com.renridor.primareairable.data;

import android.support.v4.app.DialogFragment;

public class ActionItem {
    private String title;
    private String actionUrl;
    private ActionItemListener listener;

    public interface ActionItemListener {
        void onClick(DialogFragment dialog, String url);
    }

    public ActionItem(String title, String actionUrl, ActionItemListener listener) {
        this.title = title;
        this.actionUrl = actionUrl;
        this.listener = listener;
    }

    public String getTitle() {
        return title;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public ActionItemListener getListener() {
        return listener;
    }
}
