package com.renridor.playbacklib;

import java.util.List;

/**
 * A play queue. Positions given to setCurrentNo, getPlayable and getDisplayIndex(false) are plain
 * list positions; in a shuffle mode getCurrentNo is the position in the shuffled order.
 */
public interface IPlaylist {
    void append(IPlayable playable);

    void append(List<IPlayable> playlist);

    void replace(IPlayable playable);

    void replace(List<IPlayable> playlist);

    void move(int fromNo, int toNo);

    void remove(int no);

    List<IPlayable> getPlaylist();

    List<IPlayable> getDisplayPlaylist();

    List<IPlayable> getDisplayPlaylist(boolean showingShuffle);

    int getDisplayIndex();

    int getDisplayIndex(boolean showingShuffle);

    int getCurrentNo();

    boolean setCurrentNo(int no);

    int getTotalNo();

    IPlayable getPlayable(int no);

    IPlayable currentPlayable();

    IPlayable nextPlayable(boolean isNext, boolean fromUser);

    IPlayable getNext();

    PlayShuffle getPlayShuffle();

    void setPlayShuffle(PlayShuffle playShuffle);

    void clear();

    IPlaylist clone();
}
