/*
 * Lists six repeat and shuffle modes and the rules for moving between them. getNext walks a grid
 * where a short press changes the repeat kind and a long press toggles shuffle, getNextSimply
 * walks a three-mode cycle, and isShuffle marks the modes in which the playlist plays its shuffled
 * order.
 */
package com.renridor.playbacklib;

public enum PlayShuffle {
    NORMAL, // 0
    REPEAT_ALL, // 1
    REPEAT_ONE, // 2
    SHUFFLE, // 3
    SHUFFLE_ALL, // 4
    SHUFFLE_ONE; //5

    public static PlayShuffle getDefault() {
        return NORMAL;
    }

    /**
     * A short press cycles NORMAL, REPEAT_ALL, REPEAT_ONE and back, or SHUFFLE, SHUFFLE_ALL,
     * SHUFFLE_ONE and back; a long press swaps each mode with its partner: NORMAL with SHUFFLE,
     * REPEAT_ALL with SHUFFLE_ALL, REPEAT_ONE with SHUFFLE_ONE.
     */
    public static PlayShuffle getNext(PlayShuffle shuffle, boolean longClick) {
        PlayShuffle nextShuffle;
        switch (shuffle) {
            case NORMAL:
                nextShuffle = longClick ? SHUFFLE : REPEAT_ALL;
                break;
            case REPEAT_ALL:
                nextShuffle = longClick ? SHUFFLE_ALL : REPEAT_ONE;
                break;
            case REPEAT_ONE:
                nextShuffle = longClick ? SHUFFLE_ONE : NORMAL;
                break;
            case SHUFFLE:
                nextShuffle = longClick ? NORMAL : SHUFFLE_ALL;
                break;
            case SHUFFLE_ALL:
                nextShuffle = longClick ? REPEAT_ALL : SHUFFLE_ONE;
                break;
            case SHUFFLE_ONE:
                nextShuffle = longClick ? REPEAT_ONE : SHUFFLE;
                break;
            default:
                nextShuffle = getDefault();
        }
        return nextShuffle;
    }

    public static PlayShuffle getDefaultSimply() {
        return REPEAT_ALL;
    }

    /**
     * Cycles REPEAT_ALL to REPEAT_ONE to SHUFFLE_ALL; every other mode, SHUFFLE_ALL included, goes
     * back to REPEAT_ALL.
     */
    public static PlayShuffle getNextSimply(PlayShuffle shuffle) {
        PlayShuffle nextShuffle = REPEAT_ALL;
        switch (shuffle) {
            case REPEAT_ALL:
                nextShuffle = REPEAT_ONE;
                break;
            case REPEAT_ONE:
                nextShuffle = SHUFFLE_ALL;
                break;
        }
        return nextShuffle;
    }

    public boolean isShuffle() {
        switch (this) {
            case SHUFFLE:
            case SHUFFLE_ALL:
            case SHUFFLE_ONE:
                return true;
        }
        return false;
    }
}
