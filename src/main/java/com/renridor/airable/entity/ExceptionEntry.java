/*
 * A BaseEntry subtype holding only an entry ID; ErrorEntry extends it to add a message.
 */
package com.renridor.airable.entity;

public class ExceptionEntry extends BaseEntry {

    public ExceptionEntry(final EntryID entryID) {
        super(entryID);
    }

}
