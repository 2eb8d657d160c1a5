/*
 * Receives browse events: loading, a typed result or failure message per request, and stack
 * entries.
 */
package com.renridor.playbacklib;

public interface IPlayMediaBrowserListener<T> {
    void onBrowseLoading();

    void onBrowseResult(String key, String objectId, String type, T t);

    void onBrowseFail(String key, String objectId, String type, String message);

    void onBrowseStack(String objectId, T t, boolean isFolder);
}
