/*
 * Browses a UPnP media server's ContentDirectory one folder at a time through a cling ControlPoint
 * and reports loading, results, failures and stack moves to one listener. Each successful browse
 * caches its title and DIDL content under a "deviceKey#id" key and pushes that key onto the stack,
 * so browseBack and browseLatest replay cached folders without a new request. The asynchronous
 * reply callbacks share currentBrowse and isCancelled with the caller, so only an uncancelled
 * reply matching the latest browse is delivered.
 */
package com.renridor.dlnalib.dms;

import com.renridor.dlnalib.HsDevice;
import com.renridor.playbacklib.IPlayMediaBrowser;
import com.renridor.playbacklib.IPlayMediaBrowserListener;
import com.renridor.playbacklib.IPlayMediaBrowserStack;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.model.types.ServiceType;
import org.fourthline.cling.support.contentdirectory.callback.Browse;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.DIDLContent;

public class UpnpMediaBrowser implements IPlayMediaBrowser {
    private static final String KEY_SPLITER = "#";
    /**
     * Title used for the root folder (id "0") when browseLatest starts from an empty stack; the
     * four-argument constructor keeps this default.
     */
    private String rootTitle = "0";
    private UpnpMediaCache cache;
    private UpnpMediaBrowserStack stack;
    private ControlPoint controlPoint;
    private HsDevice device;
    private Service contentDirectoryService;
    private IPlayMediaBrowserListener<DIDLContent> listener;
    /**
     * Key of the browse whose reply is still awaited; an empty string means no reply is wanted.
     */
    private String currentBrowse;
    private boolean isCancelled = false;

    public UpnpMediaBrowser(HsDevice device, ControlPoint controlPoint, String title) {
        this(device, controlPoint, new UpnpMediaCache(), new UpnpMediaBrowserStack(), title);
    }

    public UpnpMediaBrowser(HsDevice device, ControlPoint controlPoint, UpnpMediaCache cache,
                            UpnpMediaBrowserStack stack) {
        this.cache = cache;
        this.stack = stack;
        this.currentBrowse = "";
        this.controlPoint = controlPoint;
        this.device = device;
        // Stays null when the device has no ContentDirectory service, and then every browse fails
        // at once.
        contentDirectoryService = device.getDevice().findService(new ServiceType("schemas-upnp-org", "ContentDirectory"));
    }

    public UpnpMediaBrowser(HsDevice device, ControlPoint controlPoint, UpnpMediaCache cache,
                            UpnpMediaBrowserStack stack, String title) {
        this(device, controlPoint, cache, stack);
        this.rootTitle = title;
    }

    @Override
    public String getBrowseKey(final String deviceKey, final String id) {
        // For example, device key "dev1" and id "42" give "dev1#42", the key used for both the
        // cache and the stack.
        return deviceKey + KEY_SPLITER + id;
    }

    @Override
    public void browse(final String deviceKey, final String id, final String title) {
        // On this path only the failure is reported, with no loading event before it.
        if (contentDirectoryService == null) {
            fireOnBrowseFailEvent(deviceKey, id, title, "Service not found");
            return;
        }
        fireOnBrowseLoading();
        isCancelled = false;
        // The key is recorded before execute, so a later browse replaces it and replies from
        // earlier, slower requests fail the checks in the callbacks and are dropped.
        currentBrowse = getBrowseKey(deviceKey, id);
        controlPoint.execute(new Browse(contentDirectoryService, id, BrowseFlag.DIRECT_CHILDREN) {


            @Override
            public void received(ActionInvocation actionInvocation, DIDLContent didl) {
                if (isCancelled) {
                    return;
                }
                if (!currentBrowse.equals(getBrowseKey(deviceKey, id))) {
                    return;
                }
                // The content is cached before its key is pushed, so the key on top of the stack
                // can be replayed from the cache.
                cache.put(getBrowseKey(deviceKey, id), title, didl);
                stack.push(getBrowseKey(deviceKey, id));
                // Handled once: a second reply to the same folder, as after a double tap, is
                // dropped like a cancelled one.
                currentBrowse = "";
                fireOnBrowseResultEvent(deviceKey, id, title, didl);
            }

            @Override
            public void updateStatus(Status status) {

            }

            @Override
            public void failure(ActionInvocation actionInvocation, UpnpResponse upnpResponse, String s) {
                if (isCancelled) {
                    return;
                }
                if (!currentBrowse.equals(getBrowseKey(deviceKey, id))) {
                    return;
                }
                fireOnBrowseFailEvent(deviceKey, id, title, s);
            }
        });
    }

    @Override
    public void setListener(IPlayMediaBrowserListener listener) {
        this.listener = listener;
    }

    @Override
    public void browseBack() {
        // Already at the sentinel, so there is nothing to pop and only the root signal is sent.
        if (stack.isBottom()) {
            fireOnBrowseStack(null, null, true);
            return;
        }
        stack.pop();
        // Example: [sentinel, dev1#0, dev1#5] pops dev1#5 and replays the cached dev1#0; popping
        // dev1#0 from [sentinel, dev1#0] reaches the sentinel and reports the root.
        if (stack.isBottom()) {
            fireOnBrowseStack(null, null, true);
        } else {
            String key = stack.peek();
            fireOnBrowseStack(cache.getTitle(key), cache.getContent(key), false);
        }
    }

    @Override
    public void browseCancel() {
        // Replies to the pending request are ignored from now on; the next browse clears the flag
        // again.
        isCancelled = true;
        currentBrowse = "";
    }

    @Override
    public void browseLatest() {
        // At the bottom, the root id "0" is requested over the network with rootTitle; otherwise
        // the top folder is replayed from the cache.
        if (stack.isBottom()) {// 如果当前Stack为空，进入根目录
            browse(device.getKey(), "0", rootTitle);
        } else {
            String key = stack.peek();
            fireOnBrowseStack(cache.getTitle(key), cache.getContent(key), false);
        }
    }

    @Override
    public IPlayMediaBrowserStack cloneBrowserStack() {
        return stack.clone();
    }

    @Override
    public void copyBrowserStack(IPlayMediaBrowserStack stack) {
        if (stack instanceof UpnpMediaBrowserStack) {
            // Other stack types are ignored; a clone is kept, so later changes to the argument do
            // not move this browser's stack.
            this.stack = (UpnpMediaBrowserStack) stack.clone();
        }
    }

    @Override
    public void clearBroserStack() {
        stack.clear();
    }

    private void fireOnBrowseResultEvent(String deviceKey, String id, String title, DIDLContent result) {
        // Copied to a local so the null check and the call use the same listener even if
        // setListener runs in between.
        IPlayMediaBrowserListener<DIDLContent> listener = this.listener;
        if (listener != null) {
            listener.onBrowseResult(deviceKey, id, title, result);
        }
    }

    private void fireOnBrowseFailEvent(String deviceKey, String id, String title, String msg) {
        IPlayMediaBrowserListener<DIDLContent> listener = this.listener;
        if (listener != null) {
            listener.onBrowseFail(deviceKey, id, title, msg);
        }
    }

    private void fireOnBrowseStack(String title, DIDLContent result, boolean isRoot) {
        IPlayMediaBrowserListener<DIDLContent> listener = this.listener;
        if (listener != null) {
            listener.onBrowseStack(title, result, isRoot);
        }
    }

    private void fireOnBrowseLoading() {
        IPlayMediaBrowserListener<DIDLContent> listener = this.listener;
        if (listener != null) {
            listener.onBrowseLoading();
        }
    }
}
