package com.renridor.dlnalib.dms;

import org.fourthline.cling.support.model.DIDLContent;

public interface IMediaBrowserListener {
    /**
     * fullPage is true when the page was full, so more results may follow.
     */
    void onBrowseSuccess(String key, String containerObjectID, String containerTitle, DIDLContent didl, long fromIndex, boolean fullPage);

    void onBrowseFail(String key, String containerObjectID, String containerTitle, String msg, long fromIndex);
}
