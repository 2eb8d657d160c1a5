/*
 * Reports a UPnP failure whose message is the name of its error code.
 */
package com.renridor.dlnalib;

public class HsUpnpException extends Exception {
    public enum ErrorCode {
        ILLEGAL_DEVICE_TYPE
    }

    public HsUpnpException(ErrorCode errorCode) {
        super(errorCode.name());
    }
}
