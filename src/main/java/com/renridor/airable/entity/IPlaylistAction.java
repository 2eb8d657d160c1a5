/*
 * A contract for entries exposing their URL along with remove, add and delete playlist actions.
 */
package com.renridor.airable.entity;

public interface IPlaylistAction {

    public String getEntryUrl();

    public ActionEntry getRemovePlaylistAction();

    public ActionEntry getAddPlaylistAction();

    public ActionEntry getDeletePlaylistAction();
}
