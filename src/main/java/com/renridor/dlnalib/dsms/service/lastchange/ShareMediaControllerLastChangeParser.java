/*
 * Parses LastChange events of the ShareMediaController service: Cling's LastChangeParser reads
 * values in the SMC namespace and maps them to the classes in ShareMediaControllerVariable.ALL.
 */
package com.renridor.dlnalib.dsms.service.lastchange;

import java.util.Set;

import org.fourthline.cling.support.lastchange.EventedValue;
import org.fourthline.cling.support.lastchange.LastChangeParser;

public class ShareMediaControllerLastChangeParser extends LastChangeParser {
    public static final String NAMESPACE_URI = "urn:schemas-upnp-org:metadata-1-0/SMC/";

    @Override
    protected String getNamespace() {
        return NAMESPACE_URI;
    }

    @Override
    protected Set<Class<? extends EventedValue<?>>> getEventedVariables() {
        return ShareMediaControllerVariable.ALL;
    }
}
