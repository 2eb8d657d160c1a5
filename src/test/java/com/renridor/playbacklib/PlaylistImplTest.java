/*
 * Tests PlaylistImpl's play modes and edits, built from MetadataPlayable items with distinct URIs.
 * The first test steps through NORMAL, REPEAT_ALL, REPEAT_ONE and SHUFFLE on one three-item list,
 * continuing from the current position each time. The second repeats append, insert, move and
 * remove edits in SHUFFLE_ALL and checks that the current item is kept and a removed item is never
 * returned.
 */
package com.renridor.playbacklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renridor.dlnalib.dms.model.MetadataPlayable;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlaylistImplTest {

    /**
     * Static, so URIs stay unique across every call of items in the JVM, not only within one list.
     */
    private static int made;

    /** Items with URIs of their own, so that no two are equal. */
    private static List<IPlayable> items(int count) {
        List<IPlayable> items = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            MetadataPlayable item = new MetadataPlayable("");
            item.setUri("http://host/" + made++);
            items.add(item);
        }
        return items;
    }

    @Test
    public void nextAndPreviousFollowThePlayMode() {
        List<IPlayable> items = items(3);
        PlaylistImpl playlist = new PlaylistImpl(PlayShuffle.NORMAL, items);
        // The list starts at item 0, so forward steps give items 1 and 2, then null in NORMAL.
        assertSame(items.get(1), playlist.nextPlayable(true, false));
        assertSame(items.get(2), playlist.nextPlayable(true, false));
        assertNull("normal stops after the last", playlist.nextPlayable(true, false));

        playlist.setPlayShuffle(PlayShuffle.REPEAT_ALL);
        assertSame(items.get(0), playlist.nextPlayable(true, false));
        // Here the first argument is false and the step goes backward: from 0, REPEAT_ALL wraps to
        // the last item, 2.
        assertSame(items.get(2), playlist.nextPlayable(false, true));

        playlist.setPlayShuffle(PlayShuffle.REPEAT_ONE);
        assertSame("the track repeats by itself", items.get(2), playlist.nextPlayable(true, false));
        // At item 2, (true, true) leaves the repeated track and wraps forward to item 0.
        assertSame("the user leaves it", items.get(0), playlist.nextPlayable(true, true));

        playlist.setPlayShuffle(PlayShuffle.SHUFFLE);
        IPlayable current = playlist.currentPlayable();
        assertSame("switching keeps the current item", items.get(0), current);
        Set<IPlayable> played = new HashSet<>();
        played.add(current);
        IPlayable next;
        // The loop ends on null. Together with the current item, each of the three must appear
        // exactly once.
        while ((next = playlist.nextPlayable(true, false)) != null) {
            assertTrue("each item once", played.add(next));
        }
        assertEquals(3, played.size());
    }

    @Test
    public void editsInAShuffleModeKeepTheCurrentItemAndThePlayOrder() {
        // The order is random, so the edits are tried on several orders.
        for (int round = 0; round < 20; round++) {
            editInShuffleMode();
        }
    }

    private void editInShuffleMode() {
        List<IPlayable> items = items(6);
        PlaylistImpl playlist = new PlaylistImpl(PlayShuffle.SHUFFLE_ALL, items);
        assertTrue(playlist.setCurrentNo(2));
        IPlayable current = playlist.currentPlayable();
        assertSame(items.get(2), current);

        playlist.append(items(1).get(0));
        assertSame("append", current, playlist.currentPlayable());
        playlist.insertNextPlayable(items(2));
        assertSame("insert", current, playlist.currentPlayable());

        playlist.move(0, 5);
        assertSame("move", current, playlist.currentPlayable());

        // The item is captured before remove, so the following loop can compare by identity.
        IPlayable removed = playlist.getPlayable(4);
        playlist.remove(4);
        assertSame("remove", current, playlist.currentPlayable());
        // Steps once per remaining item. A null step compares unequal, so it also passes.
        for (int i = 0; i < playlist.getTotalNo(); i++) {
            assertFalse("removed item is not played", playlist.nextPlayable(true, false) == removed);
        }

        // After clear, appending must start a fresh list of exactly four items.
        playlist.clear();
        playlist.append(items(4));
        assertEquals(4, playlist.getTotalNo());
    }
}
