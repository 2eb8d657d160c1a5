/*
 * Declares browsing by key, object id and type with results sent to a listener, plus back, cancel
 * and a history stack that callers can clone, restore, replay or clear.
 */
package com.renridor.playbacklib;

public interface IPlayMediaBrowser {
    String getBrowseKey(String type, String objectId);

    void setListener(IPlayMediaBrowserListener listener);

    void browse(String key, String objectId, String type);

    void browseBack();

    void browseCancel();

    //stack
    IPlayMediaBrowserStack cloneBrowserStack();

    void copyBrowserStack(IPlayMediaBrowserStack browseStack);

    void browseLatest();

    void clearBroserStack();

}
