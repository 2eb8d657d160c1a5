/*
 * Declares the evented values in ShareMediaController LastChange events: a current playable number
 * held as a two-byte unsigned integer, and a renderer key held as a string.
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
 * The values the ShareMediaController service reports in its LastChange events.
 */
public class ShareMediaControllerVariable {

    /**
     * Arrays.asList over class literals of generic types builds a generic varargs array, hence the
     * suppressed unchecked warning; a new variable class must be listed here to be known to the
     * parser.
     */
    @SuppressWarnings("unchecked")
    public static final Set<Class<? extends EventedValue<?>>> ALL = new HashSet<Class<? extends EventedValue<?>>>(
            Arrays.asList(CurrentPlayableNo.class, RendererKey.class));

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

    public static class RendererKey extends EventedValueString {
        public RendererKey(String value) {
            super(value);
        }

        /**
         * Like CurrentPlayableNo, this needs both constructors, one taking a value and one taking
         * parsed attributes.
         */
        public RendererKey(Map.Entry<String, String>[] attributes) {
            super(attributes);
        }
    }
}
