/*
 * Has the same shape as CustomEntry but declares its own ClickListener interface, so a listener
 * written for one type cannot be set on the other. The listener is null until set.
 */
package com.renridor.airable.entity;

public class CustomSettingsEntry extends NormalEntry{
    private ClickListener listener;

    public CustomSettingsEntry() {

    }

    public CustomSettingsEntry(EntryID eid, String title, String url) {
        super(eid, title, url);
    }

    public ClickListener getListener() {
        return listener;
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }

    public interface ClickListener{
        void onClick();
    }
}
