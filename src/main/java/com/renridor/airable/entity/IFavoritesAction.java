/*
 * A contract for entries that expose their URL and a replaceable favorites action.
 */
package com.renridor.airable.entity;

public interface IFavoritesAction {

    public String getEntryUrl();

    public ActionEntry getFavoritesAction();

    public void updateFavoritesAction(ActionEntry actionEntry);
}
