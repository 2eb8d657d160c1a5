/*
 * Wraps one Cling Container or Item together with a string id and an optional filesystem path.
 * isItem records which of the two it holds, and the other field stays null. addChild links a
 * child's DIDL object into this node's container by setting the child's parent id and raising the
 * child count.
 */
package com.renridor.dlnalib.dms;

import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;

/**
 * 一个Container可以包含Container和Item
 * ContentNode包含一个Container或一个Item
 * 利用ContentNode构建树状结构，代表Media Server中的目录结构
 */
public class ContentNode {
    private String id;
    private Container container;
    private Item item;
    private String fullPath;
    private boolean isItem;

    public ContentNode(String id, Container c) {
        this(id, c, null);
    }

    /**
     * A container node may have no path; the two-argument constructor passes null.
     */
    public ContentNode(String id, Container c, String fullPath) {
        this.id = id;
        this.container = c;
        this.fullPath = fullPath;
        this.isItem = false;
    }

    public ContentNode(String id, Item item, String fullPath) {
        this.id = id;
        this.item = item;
        this.fullPath = fullPath;
        this.isItem = true;
    }

    public String getId() {
        return id;
    }

    public Container getContainer() {
        return container;
    }

    public Item getItem() {
        return item;
    }

    public String getFullPath() {
        return fullPath;
    }

    public boolean isItem() {
        return isItem;
    }

    /**
     * The call does nothing on an item node. Each call counts one child, so adding the same node
     * twice counts it twice.
     */
    public void addChild(ContentNode contentNode) {
        if (isItem) {
            return;
        }

        if (contentNode.isItem()) {
            contentNode.getItem().setParentID(this.id);
            this.container.addItem(contentNode.getItem());
        } else {
            contentNode.getContainer().setParentID(this.id);
            this.container.addContainer(contentNode.getContainer());
        }

        this.container.setChildCount(this.container.getChildCount() + 1);
    }

}
