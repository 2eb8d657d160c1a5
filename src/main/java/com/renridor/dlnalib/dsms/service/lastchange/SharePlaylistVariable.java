/*
 * Declares the evented values in SharePlaylist LastChange events: a current playable number held
 * as a two-byte unsigned integer, and the playlist carried as one JSON string.
 */
package com.renridor.dlnalib.dsms.service.lastchange;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;
import org.fourthline.cling.support.lastchange.EventedValue;
import org.fourthline.cling.support.lastchange.EventedValueString;
import org.fourthline.cling.support.lastchange.EventedValueUnsignedIntegerTwoBytes;

/**
 * The values the SharePlaylist service reports in its LastChange events.
 */
public class SharePlaylistVariable {

    /**
     * Arrays.asList over class literals of generic types builds a generic varargs array, hence the
     * suppressed unchecked warning; a new variable class must be listed here to be known to the
     * parser.
     */
    @SuppressWarnings("unchecked")
    public static final Set<Class<? extends EventedValue<?>>> ALL = new HashSet<Class<? extends EventedValue<?>>>(
            Arrays.asList(CurrentPlayableNo.class, PlaylistJson.class));

    public static class CurrentPlayableNo extends EventedValueUnsignedIntegerTwoBytes {
        public CurrentPlayableNo(UnsignedIntegerTwoBytes value) {
            super(value);
        }

        /**
         * Builds the value from attributes parsed out of event XML, while the value constructor
         * above builds one directly.
         */
        public CurrentPlayableNo(Map.Entry<String, String>[] attributes) {
            super(attributes);
        }
    }

    public static class PlaylistJson extends EventedValueString {
        public PlaylistJson(String value) {
            super(value);
        }

        /**
         * The whole playlist travels as a single string value, so its JSON text is escaped inside
         * the event XML.
         */
        public PlaylistJson(Map.Entry<String, String>[] attributes) {
            super(attributes);
        }
    }
}
