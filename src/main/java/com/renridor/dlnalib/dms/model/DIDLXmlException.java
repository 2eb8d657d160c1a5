package com.renridor.dlnalib.dms.model;

/**
 * DIDL-Lite XML that cannot be read, e.g. with the wrong namespace.
 */
public class DIDLXmlException extends Exception {
    public DIDLXmlException(String message) {
        super(message);
    }
}
