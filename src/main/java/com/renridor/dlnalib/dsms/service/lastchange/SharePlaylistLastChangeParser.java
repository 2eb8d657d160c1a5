/*
 * Parses LastChange events of the SharePlaylist service: Cling's LastChangeParser reads values in
 * the SPL namespace and maps them to the classes in SharePlaylistVariable.ALL.
 */
package com.renridor.dlnalib.dsms.service.lastchange;

import java.util.Set;

import org.fourthline.cling.support.lastchange.EventedValue;
import org.fourthline.cling.support.lastchange.LastChangeParser;

public class SharePlaylistLastChangeParser extends LastChangeParser {
    public static final String NAMESPACE_URI = "urn:schemas-upnp-org:metadata-1-0/SPL/";

    @Override
    protected String getNamespace() {
        return NAMESPACE_URI;
    }

    @Override
    protected Set<Class<? extends EventedValue<?>>> getEventedVariables() {
        return SharePlaylistVariable.ALL;
    }
}
