/*
 * Attaches a replaceable list of actions to an entry and picks out its favorites action.
 */
package com.renridor.airable.entity;

import java.util.ArrayList;
import java.util.List;

public class ActionableEntry extends NormalEntry {
    private List<ActionEntry> actions = new ArrayList<>();

    public ActionableEntry(EntryID eid, String title, String url) {
        super(eid, title, url);
    }

    public void setActions(List<ActionEntry> actions) {
        this.actions = actions;
    }

    public ActionEntry getFavoriteAction() {
        if (actions == null || actions.size() == 0) {
            return null;
        }
        // Returns the first action whose id contains "favorite", so either favorite.insert or
        // favorite.remove qualifies. Returns null when none matches or the list is null or empty.
        for (ActionEntry actionEntry : actions) {
            if (actionEntry.getEntryID().getID().contains(ActionEntry.FAVORITE)) {
                return actionEntry;
            }
        }
        return null;
    }

}
