/*
 * Declares a NormalEntry subtype that adds nothing beyond a no-argument constructor.
 */
package com.renridor.airable.entity;

public class StreamsEntry extends NormalEntry {
    public StreamsEntry() {
    }
}
