/*
 * Keeps a queue of playables as two lists holding the same items: playlist in its given order, and
 * shufflePlaylist, which shuffle() permutes only in shuffle modes with three or more items.
 * currentNo is a position in shufflePlaylist when the mode is a shuffle mode and a position in
 * playlist otherwise, so any code that reads or sets it must know the mode. Edits change the lists
 * under editLock and then call shuffle(), which keeps the current item at currentNo. nextPlayable
 * steps currentNo by the mode's rule, getNext previews that step, and setPlayShuffle finds the
 * current item again after a mode change.
 */
package com.renridor.playbacklib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PlaylistImpl implements IPlaylist {
    /**
     * Items in the order they were added, moved or replaced; the positions passed to remove,
     * setCurrentNo and getPlayable refer to this list in every mode.
     */
    protected List<IPlayable> playlist;
    /**
     * Same items as playlist; in shuffle modes it holds the playing order and currentNo indexes
     * it.
     */
    protected List<IPlayable> shufflePlaylist;
    protected PlayShuffle playShuffle;
    /**
     * Lock held by append, insert, replace, move, remove and mode changes while they change the
     * lists.
     */
    protected final Object editLock = new Object();
    /**
     * Current position, in shufflePlaylist for shuffle modes and in playlist otherwise; -1 after
     * clear() until replace, a step or setCurrentNo sets it.
     */
    private int currentNo;

    public PlaylistImpl(PlayShuffle playShuffle) {
        this.playlist = new ArrayList<IPlayable>();
        this.shufflePlaylist = new ArrayList<IPlayable>();
        this.playShuffle = playShuffle;
        this.currentNo = 0;
        // On the empty lists shuffle() only resets currentNo to 0.
        shuffle();
    }

    public PlaylistImpl(PlayShuffle playShuffle, List<IPlayable> playListNew) {
        this.playlist = new ArrayList<IPlayable>();
        this.shufflePlaylist = new ArrayList<IPlayable>();
        this.playShuffle = playShuffle;
        this.currentNo = 0;
        // Both lists get their own copy of the given items. With currentNo 0, shuffle() reads the
        // current item from shuffled position 0 and swaps it back there, so the first given item
        // stays first, e.g. A B C D may become A D B C.
        this.playlist.addAll(playListNew);
        this.shufflePlaylist.addAll(playListNew);

        shuffle();
    }

    public PlaylistImpl() {
        this(PlayShuffle.getDefault());
    }

    @Override
    public void append(IPlayable playable) {
        // In shuffle modes each append reshuffles the whole shuffled list, not only the new item,
        // while the current item keeps its position.
        synchronized (editLock) {
            playlist.add(playable);
            shufflePlaylist.add(playable);
            shuffle();
        }
    }

    @Override
    public void append(List<IPlayable> playlist) {
        synchronized (editLock) {
            this.playlist.addAll(playlist);
            this.shufflePlaylist.addAll(playlist);
            this.shuffle();
        }
    }

    public void insertNextPlayable(List<IPlayable> playList) {
        synchronized (editLock) {
            // Inserts right after currentNo in both lists. currentNo + 1 must not exceed the list
            // size: on an empty list with currentNo 0, addAll throws IndexOutOfBoundsException.
            this.playlist.addAll(this.currentNo + 1, playList);
            this.shufflePlaylist.addAll(this.currentNo + 1, playList);
            this.shuffle();
        }
    }

    @Override
    public void replace(IPlayable playable) {
        synchronized (editLock) {
            this.playlist.clear();
            this.playlist.add(playable);
            this.shufflePlaylist.clear();
            this.shufflePlaylist.add(playable);
            // Leaves one item and makes it current at position 0; shuffle() returns early for a
            // single item.
            this.currentNo = 0;
            this.shuffle();
        }
    }

    @Override
    public void replace(List<IPlayable> playlist) {
        synchronized (editLock) {
            this.playlist.clear();
            this.playlist.addAll(playlist);
            this.shufflePlaylist.clear();
            this.shufflePlaylist.addAll(playlist);
            // Resetting currentNo to 0 means that, as in the list constructor, the first given
            // item is current and stays at shuffled position 0; an empty list also leaves
            // currentNo 0.
            this.currentNo = 0;
            this.shuffle();
        }
    }

    @Override
    public void move(int fromNo, int toNo) {
        // The same index is a no-op and returns before taking the lock.
        if (fromNo == toNo) {
            return;
        }

        synchronized (editLock) {
            // Both indices refer to playlist and toNo applies after removal, so moving 0 to 3 in A
            // B C D gives B C D A; get or add throw IndexOutOfBoundsException for positions
            // outside the list.
            IPlayable p = this.playlist.get(fromNo);
            this.playlist.remove(fromNo);
            this.playlist.add(toNo, p);

            // Keeps currentNo on the same item. With current 3, moving 1 to 5 shifts it down to 2;
            // moving 5 to 2 shifts it up to 4. In a shuffle mode currentNo indexes the shuffled
            // list, which does not move.
            if (this.playShuffle.isShuffle()) {
                return;
            } else if (fromNo == this.currentNo) {
                this.currentNo = toNo;
            } else if (fromNo < this.currentNo) {
                if (toNo >= this.currentNo) {
                    this.currentNo--;
                }
            } else if (fromNo > this.currentNo) {
                if (toNo <= this.currentNo) {
                    this.currentNo++;
                }
            }
        }
    }

    @Override
    public void remove(int no) {
        synchronized (editLock) {
            // no is a playlist position, and out-of-range values are ignored. For example, with
            // currentNo 2 in NORMAL mode, remove(0) lowers currentNo to 1.
            if (no < 0 || no >= this.playlist.size()) {
                return;
            }

            IPlayable removed = this.playlist.remove(no);
            // indexOf finds the first equal item in the shuffled list.
            int shuffleNo = this.shufflePlaylist.indexOf(removed);
            this.shufflePlaylist.remove(shuffleNo);

            // currentNo indexes the shuffled list in a shuffle mode.
            if ((this.playShuffle.isShuffle() ? shuffleNo : no) < this.currentNo) {
                this.currentNo--;
            }

            // Removing the current item leaves currentNo on the item that followed it; if it was
            // the last item, currentNo equals the new size and is reset to 0, e.g. size 3 with
            // currentNo 2, remove(2) gives 0.
            if (this.currentNo < 0 || this.currentNo >= this.playlist.size()) {
                this.currentNo = 0;
            }
        }
    }

    @Override
    public List<IPlayable> getPlaylist() {
        // Returns the internal list itself, not a copy; the lock covers only reading the
        // reference.
        synchronized (editLock) {
            return this.playlist;
        }
    }

    @Override
    public List<IPlayable> getDisplayPlaylist() {
        return this.getDisplayPlaylist(true);
    }

    @Override
    public List<IPlayable> getDisplayPlaylist(boolean showingShuffle) {
        synchronized (editLock) {
            // The shuffled list is returned only when the caller asks for it and the mode is a
            // shuffle mode.
            if (showingShuffle && this.playShuffle.isShuffle()) {
                return this.shufflePlaylist;
            } else {
                return this.playlist;
            }
        }
    }

    @Override
    public int getDisplayIndex() {
        return this.getDisplayIndex(true);
    }

    @Override
    public int getDisplayIndex(boolean showingShuffle) {
        // With showingShuffle true, currentNo is returned as is, matching
        // getDisplayPlaylist(true). With false in a shuffle mode, the shuffled position is mapped
        // to playlist: plain A B C D, shuffled C A D B and currentNo 2 (D) give 3.
        if (showingShuffle) {
            return this.currentNo;
        } else if (this.playShuffle.isShuffle()) {
            IPlayable playable = this.shufflePlaylist.get(this.currentNo);
            return this.playlist.indexOf(playable);
        } else {
            return this.currentNo;
        }
    }

    @Override
    public int getCurrentNo() {
        return this.currentNo;
    }

    @Override
    public boolean setCurrentNo(int no) {
        // no is a playlist position in every mode, and the method returns false when it is out of
        // range; shuffle modes translate it, so with plain A B C D and shuffled C A D B,
        // setCurrentNo(1) picks B and sets currentNo to 3.
        if (no < 0 || no >= this.playlist.size()) {
            return false;
        }

        if (this.playShuffle.isShuffle()) {
            IPlayable playable = this.playlist.get(no);
            this.currentNo = this.shufflePlaylist.indexOf(playable);
        } else {
            this.currentNo = no;
        }

        return true;
    }

    @Override
    public int getTotalNo() {
        synchronized (editLock) {
            return this.playlist.size();
        }
    }

    @Override
    public IPlayable getPlayable(int no) {
        synchronized (editLock) {
            // Looks up by playlist position in every mode and returns null when the position is
            // out of range.
            if (no < 0 || no >= this.playlist.size()) {
                return null;
            }
            return this.playlist.get(no);
        }
    }

    @Override
    public IPlayable currentPlayable() {
        synchronized (editLock) {
            // Null when currentNo is out of range, such as -1 after clear(); otherwise reads the
            // list that currentNo indexes.
            if (this.currentNo < 0 || this.currentNo >= this.playlist.size()) {
                return null;
            }
            if (this.playShuffle.isShuffle()) {
                return this.shufflePlaylist.get(this.currentNo);
            }
            return this.playlist.get(this.currentNo);
        }
    }

    @Override
    public IPlayable nextPlayable(boolean isNext, boolean fromUser) {
        // Moves currentNo only when the mode yields a position; -1 leaves it unchanged and returns
        // null. isNext false steps back, and fromUser changes the result only in REPEAT_ONE and
        // SHUFFLE_ONE.
        int no = this.getNextNo(isNext, fromUser);
        if (no == -1) {
            return null;
        }

        this.currentNo = no;
        return this.currentPlayable();
    }

    @Override
    public IPlayable getNext() {
        // Previews an automatic step without moving currentNo; in REPEAT_ONE and SHUFFLE_ONE it
        // returns the current item.
        int no = this.getNextNo(true, false);
        if (no == -1) {
            return null;
        }
        if (this.playShuffle.isShuffle()) {
            return this.shufflePlaylist.get(no);
        }
        return this.playlist.get(no);
    }

    private int getNextNo(boolean isNext, boolean fromUser) {
        // Returns -1 for an empty list or when the mode stops at an end. The helpers use
        // playlist.size() for both lists, since the two always hold the same number of items.
        if (this.playlist.size() == 0) {
            return -1;
        }

        switch (this.playShuffle) {
            case NORMAL:
                return this.nextNormal(isNext);
            case REPEAT_ALL:
                return this.nextRepeatAll(isNext);
            case REPEAT_ONE:
                return this.nextRepeatOne(isNext, fromUser);
            case SHUFFLE:
                return this.nextShuffle(isNext);
            case SHUFFLE_ALL:
                return this.nextShuffleAll(isNext);
            case SHUFFLE_ONE:
                return this.nextShuffleOne(isNext, fromUser);
        }
        return -1;
    }

    private int nextNormal(boolean isNext) {
        int no;
        // Stops at both ends: with 4 items and currentNo 3, next gives 4 and so -1; with currentNo
        // 0, previous gives -1.
        if (isNext) {
            no = this.currentNo + 1;
            if (no >= this.playlist.size()) {
                return -1;
            }
        } else {
            no = this.currentNo - 1;
            if (no < 0) {
                return -1;
            }
        }

        return no;
    }

    private int nextRepeatAll(boolean isNext) {
        int no = isNext ? (this.currentNo + 1) : (this.currentNo - 1);
        // Wraps at both ends; adding the size before % keeps a step back from 0 non-negative: with
        // 4 items, (-1 + 4) % 4 = 3.
        no = (no + this.playlist.size()) % this.playlist.size();
        return no;
    }

    // only a user action leaves the repeated playable
    private int nextRepeatOne(boolean isNext, boolean fromUser) {
        // An automatic step repeats currentNo; a user step moves and wraps, so next from position
        // 3 of 4 gives 0.
        int no = fromUser ? (isNext ? this.currentNo + 1 : this.currentNo - 1) : this.currentNo;
        no = (no + this.playlist.size()) % this.playlist.size();
        return no;
    }

    private int nextShuffle(boolean isNext) {
        // Next stops with -1 after the last shuffled item, but previous from position 0 stays at 0
        // instead of returning -1.
        if (isNext) {
            int no = this.currentNo + 1;
            return (no >= this.playlist.size()) ? -1 : no;
        } else {
            int no = this.currentNo - 1;
            return (no < 0) ? 0 : no;
        }
    }

    private int nextShuffleAll(boolean isNext) {
        // Same wrap as nextRepeatAll, applied to positions in the shuffled list.
        int no = isNext ? (this.currentNo + 1) : (this.currentNo - 1);
        no = (no + this.playlist.size()) % this.playlist.size();
        return no;
    }

    private int nextShuffleOne(boolean isNext, boolean fromUser) {
        // Same rule as nextRepeatOne, applied to shuffled positions.
        int no = fromUser ? (isNext ? this.currentNo + 1 : this.currentNo - 1) : this.currentNo;
        no = (no + this.playlist.size()) % this.playlist.size();
        return no;
    }

    @Override
    public PlayShuffle getPlayShuffle() {
        return this.playShuffle;
    }

    @Override
    public void setPlayShuffle(PlayShuffle playShuffle) {
        synchronized (editLock) {
            // Read under the old mode, since currentNo points into a different list once the mode
            // changes.
            IPlayable playable = this.currentPlayable();
            this.playShuffle = playShuffle;
            shuffle();

            // With no current item, such as after clear(), currentNo is left as it was.
            if (playable == null) {
                return;
            }

            // Points currentNo at the captured item in the list the new mode reads, wherever
            // shuffle() left it.
            if (playShuffle.isShuffle()) {
                this.currentNo = this.shufflePlaylist.indexOf(playable);
            } else {
                this.currentNo = this.playlist.indexOf(playable);
            }
        }
    }

    @Override
    public IPlaylist clone() {
        // The constructor copies the items into new lists, so the clone shares the playables but
        // not the lists; its currentNo starts at 0, and in shuffle modes its shuffled order is
        // drawn anew.
        return new PlaylistImpl(this.playShuffle, this.playlist);
    }

    @Override
    public void clear() {
        this.playlist.clear();
        this.shufflePlaylist.clear();
        // currentNo -1 makes currentPlayable return null; a later append keeps -1, and
        // nextPlayable(true, ...) in NORMAL mode then starts at position 0.
        this.currentNo = -1;
    }

    protected void shuffle() {
        int size = this.playlist.size();
        // An empty list resets currentNo to 0 in every mode.
        if (size == 0) {
            this.currentNo = 0;
            return;
        }

        // One or two items keep their order.
        if (size < 3) {
            return;
        }

        if (!this.playShuffle.isShuffle()) {
            return;
        }

        Random rand = new Random();
        // In a shuffle mode the current item is read from the shuffled list; after clear() there
        // is none to keep.
        IPlayable playable = this.currentPlayable();

        // Performs size swaps of two random positions, which may coincide, so some items can stay
        // where they were.
        for (int i = 0; i < size; i++) {
            int position1 = rand.nextInt(size);
            int position2 = rand.nextInt(size);
            Collections.swap(this.shufflePlaylist, position1, position2);
        }

        // keep the current playable at the current position
        int shuffleNo = this.shufflePlaylist.indexOf(playable);
        // Swaps the current item back to currentNo, e.g. with currentNo 1 and the item landing at
        // 4, positions 4 and 1 are swapped; with no current item nothing is swapped.
        if (playable != null && shuffleNo != this.currentNo) {
            Collections.swap(this.shufflePlaylist, shuffleNo, this.currentNo);
        }
    }
}
