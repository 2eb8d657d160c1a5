/*
 * An entry with no JSON constructor that carries an optional click callback. The listener stays
 * null until setListener is called.
 */
package com.renridor.airable.entity;

public class CustomEntry extends NormalEntry {
    private ClickListener listener;

    public CustomEntry() {

    }

    public CustomEntry(EntryID eid, String title, String url) {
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
