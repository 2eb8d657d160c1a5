package com.renridor.dlnalib.dms;

import com.renridor.dlnalib.HsDevice;

/**
 * Browses the direct children of a container on one media server, a page at a time.
 */
public interface IMediaBrowser {
    /**
     * Page size when no count is given.
     */
    int MAX_RESULT = 50;

    void browse(String key, String containerObjectID, String containerTitle);

    void browse(String key, String containerObjectID, String containerTitle, long fromIndex);

    void browse(String key, String containerObjectID, String containerTitle, long fromIndex, long count);

    void setListener(IMediaBrowserListener listener);

    HsDevice getDevice();
}
