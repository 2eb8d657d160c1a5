/*
 * Answers a UPnP Browse by looking up the object ID in the MediaServer singleton and serializing
 * what it finds as DIDL-Lite. A metadata browse returns the node itself, and a children browse of
 * a container returns one slice of its children. Unknown IDs yield NO_SUCH_OBJECT, and serializing
 * failures yield CANNOT_PROCESS.
 */
package com.renridor.dlnalib.dms;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.contentdirectory.AbstractContentDirectoryService;
import org.fourthline.cling.support.contentdirectory.ContentDirectoryErrorCode;
import org.fourthline.cling.support.contentdirectory.ContentDirectoryException;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.BrowseResult;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.SortCriterion;
import org.fourthline.cling.support.model.container.Container;

/**
 * Answers Browse requests from the tree of the running MediaServer.
 */
public class ContentDirectoryService extends AbstractContentDirectoryService {

    @Override
    public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult,
                               long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
        MediaServer mediaServer = MediaServer.getInstance();
        // When there is no MediaServer instance, the request is reported the same way as an
        // unknown object ID.
        ContentNode node = mediaServer == null ? null : mediaServer.getNode(objectID);
        if (node == null) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
        }
        DIDLContent didl = new DIDLContent();
        // total stays 1 for a metadata browse and for a children browse of an item, which adds
        // nothing to the DIDL content.
        long total = 1;
        if (browseFlag == BrowseFlag.METADATA) {
            if (node.isItem()) {
                didl.addItem(node.getItem());
            } else {
                didl.addContainer(node.getContainer());
            }
        } else if (!node.isItem()) {
            Container container = node.getContainer();
            List<DIDLObject> children = new ArrayList<>();
            children.addAll(container.getContainers());
            // Containers come before items, and this order fixes which child each firstResult
            // index points at.
            children.addAll(container.getItems());
            total = children.size();
            // A maxResults of 0 means all remaining children. Example: with 7 children,
            // firstResult 5 and maxResults 10, end is min(7, 15) = 7, so indices 5 and 6 are
            // returned.
            long end = maxResults == 0 ? total : Math.min(total, firstResult + maxResults);
            for (long i = firstResult; i < end; i++) {
                DIDLObject child = children.get((int) i);
                if (child instanceof Container) {
                    didl.addContainer((Container) child);
                } else {
                    didl.addObject(child);
                }
            }
        }
        try {
            // The returned count is the number of objects in this page, while total is the full
            // child count, so the client can request further pages.
            return new BrowseResult(new DIDLParser().generate(didl), didl.getCount(), total);
        } catch (Exception e) {
            throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
        }
    }
}
