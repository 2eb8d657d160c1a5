/*
 * Base for every entry, holding the EntryID that identifies it. The no-argument constructor leaves
 * that id null.
 */
package com.renridor.airable.entity;

public class BaseEntry {
    private EntryID eid;

    public BaseEntry() {

    }

    public BaseEntry(EntryID eid) {
        this.eid = eid;
    }

    public EntryID getEntryID() {
        return eid;
    }
}
