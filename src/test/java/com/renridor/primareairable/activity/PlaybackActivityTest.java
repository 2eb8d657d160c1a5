/*
 * Follows playback from a browse screen to the harness's renderer and the now-playing screen.
 * setUp starts the harness and its server, opens the services screen and keeps the renderer the
 * harness supplies. Tests log in to Deezer or open TuneIn, tap an entry and follow the
 * PlaybackActivity it starts, then wait until the renderer's URI ends with the expected media path
 * and its state is PLAYING. Assertions read the screen's views, the app-wide PrimareAirApp state
 * and the renderer's URI, state and volume. These change some time after a click, which is why
 * most checks are waits rather than plain asserts.
 */
package com.renridor.primareairable.activity;

import static com.renridor.primareairable.AppHarness.follow;
import static com.renridor.primareairable.AppHarness.started;
import static com.renridor.primareairable.AppHarness.waitFor;
import static com.renridor.primareairable.activity.AccountsAndActionsTest.pick;
import static com.renridor.primareairable.activity.AccountsAndActionsTest.waitForToast;
import static com.renridor.primareairable.activity.ServiceBrowseActivityTest.loaded;
import static com.renridor.primareairable.activity.ServiceBrowseActivityTest.loginToDeezer;
import static com.renridor.primareairable.activity.ServiceBrowseActivityTest.open;
import static com.renridor.primareairable.activity.ServiceBrowseActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renridor.airable.entity.ProgramEntry;
import com.renridor.playbacklib.IPlaylist;
import com.renridor.playbacklib.PlayShuffle;
import com.renridor.primareairable.AppHarness;
import com.renridor.primareairable.PrimareAirApp;
import com.renridor.primareairable.R;
import com.renridor.primareairable.util.PreferenceUtil;
import com.renridor.standin.StandInRenderer;

import org.fourthline.cling.support.model.TransportState;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


/**
 * Playing service items on the renderer stand-in, from the browse screen to the now-playing screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackActivityTest {
    private AppHarness harness;
    private SelectServicesActivity services;
    /**
     * The renderer every test plays on and asserts against, taken from the harness.
     */
    private StandInRenderer renderer;

    @Before
    public void setUp() throws Exception {
        harness = AppHarness.start();
        harness.startServer();
        services = harness.openServices();
        renderer = harness.renderer();
        View deezer = services.findViewById(R.id.service_deezer);
        waitFor(() -> deezer.getVisibility() == View.VISIBLE);
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    /**
     * Logs in to Deezer, finishes the login activity that loginToDeezer returns, then opens the
     * Deezer index from the services screen.
     */
    private ServiceBrowseActivity deezerIndex() throws Exception {
        loginToDeezer(services).finish();
        return open(services, R.id.service_deezer);
    }

    private ServiceBrowseActivity deezerAlbum(String title) throws Exception {
        ServiceBrowseActivity index = deezerIndex();
        tap(index, "New releases");
        ServiceBrowseActivity albums = loaded(follow(index));
        tap(albums, title);
        return loaded(follow(albums));
    }

    private void waitForRenderer(String mediaEnd) throws InterruptedException {
        // Needs both conditions, so a URI that is set but not yet playing does not match. The last
        // path segment follows the quality preference: 1 by default, and 2 once
        // aNewStreamQualityRestartsTheCurrentTrack saves high quality.
        waitFor(() -> renderer.getUri().endsWith(mediaEnd) && renderer.getTransportState() == TransportState.PLAYING);
    }

    private static String text(PlaybackActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aTappedTrackPlaysWithItsAvailableSiblings() throws Exception {
        ServiceBrowseActivity album = deezerAlbum("Blue Hours");
        // "Hidden Track" cannot be played: the tap only shows the unavailable toast.
        tap(album, "Hidden Track");
        assertEquals(album.getString(R.string.toast_track_unavailable), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        tap(album, "Late Train");
        IPlaylist queue = PrimareAirApp.instance.getMyPlaylist();
        // The queue holds 4 entries, the album's playable tracks. Late Train is current because it
        // was the one tapped, not because it comes first.
        assertEquals(4, queue.getTotalNo());
        assertEquals("Late Train", queue.currentPlayable().getTitle());
        PlaybackActivity playing = follow(album);
        waitForRenderer("deezer.track.t3/1.mp3");
        assertEquals("Late Train", text(playing, R.id.txt_track_title));
        assertEquals("The Quartet", text(playing, R.id.txt_track_subtitle));
        assertEquals("03:19", text(playing, R.id.txt_track_duration));
        assertEquals("Living Room", text(playing, R.id.txt_actionbar_title));

        // The mini player of the browse screen follows, pauses and opens the playing item.
        playing.findViewById(R.id.action_back).performClick();
        assertTrue(playing.isFinishing());
        Robolectric.buildActivity(ServiceBrowseActivity.class, album.getIntent()).setup();
        album.findViewById(R.id.btn_mini_play_pause).performClick();
        waitFor(() -> renderer.getTransportState() == TransportState.PAUSED_PLAYBACK);
        album.findViewById(R.id.img_mini_albumart).performClick();
        Intent reopen = AppHarness.startedIntent(album, PlaybackActivity.class);
        // The mini player opens the screen with BUNDLE_KEY_IS_START_PLAYBACK set to false (true is
        // only the read's default), so the reopened screen shows the current track and the
        // renderer stays on t3.
        assertFalse(reopen.getBooleanExtra(ServiceBrowseActivity.BUNDLE_KEY_IS_START_PLAYBACK, true));
        PlaybackActivity again = Robolectric.buildActivity(PlaybackActivity.class, reopen).setup().get();
        assertEquals("Late Train", text(again, R.id.txt_track_title));
        assertTrue(renderer.getUri().endsWith("deezer.track.t3/1.mp3"));
    }

    @Test
    public void nowPlayingControlsTheRenderer() throws Exception {
        ServiceBrowseActivity album = deezerAlbum("Blue Hours");
        tap(album, "Blue Morning");
        PlaybackActivity playing = follow(album);
        waitForRenderer("deezer.track.t1/1.mp3");
        // The volume label starts at "vol 30" once the screen has read the renderer's volume.
        waitFor(() -> text(playing, R.id.txt_volume).equals("vol 30"));

        playing.findViewById(R.id.btn_next).performClick();
        waitForRenderer("deezer.track.t2/1.mp3");
        playing.findViewById(R.id.btn_previous).performClick();
        waitForRenderer("deezer.track.t1/1.mp3");
        playing.findViewById(R.id.btn_play_pause).performClick();
        waitFor(() -> renderer.getTransportState() == TransportState.PAUSED_PLAYBACK);

        playing.findViewById(R.id.btn_volume_plus).performClick();
        playing.findViewById(R.id.btn_volume_plus).performClick();
        // After two clicks the label already reads 32, with no wait. The renderer reaches 32
        // later, and one minus click brings it to 31.
        assertEquals("vol 32", text(playing, R.id.txt_volume));
        waitFor(() -> renderer.getVolume() == 32);
        playing.findViewById(R.id.btn_volume_minus).performClick();
        waitFor(() -> renderer.getVolume() == 31);

        // A held button steps on until its touch ends, also when the touch is cancelled.
        View minus = playing.findViewById(R.id.btn_volume_minus);
        // ACTION_DOWN followed by a long click starts the repeated stepping, which takes the label
        // from 31 to 29. ACTION_CANCEL must stop it. The first sleep and idle let an already
        // queued step run; the label read then must not change over a further 600 ms.
        long held = SystemClock.uptimeMillis();
        minus.dispatchTouchEvent(MotionEvent.obtain(held, held, MotionEvent.ACTION_DOWN, 1, 1, 0));
        minus.performLongClick();
        waitFor(() -> text(playing, R.id.txt_volume).equals("vol 29"));
        minus.dispatchTouchEvent(MotionEvent.obtain(held, held + 500, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        String stopped = text(playing, R.id.txt_volume);
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stopped, text(playing, R.id.txt_volume));

        playing.findViewById(R.id.btn_repeat).performClick();
        // One repeat click gives REPEAT_ALL, and one shuffle click gives SHUFFLE_ALL, which also
        // switches the shuffle notice image to its "on" resource.
        assertEquals(PlayShuffle.REPEAT_ALL, PrimareAirApp.instance.getMyPlayback().getPlayShuffle());
        playing.findViewById(R.id.btn_shuffle).performClick();
        assertEquals(PlayShuffle.SHUFFLE_ALL, PrimareAirApp.instance.getMyPlayback().getPlayShuffle());
        ImageView notice = playing.findViewById(R.id.img_notification_shuffle);
        assertEquals(R.mipmap.notification_shuffle_on, shadowOf(notice.getDrawable()).getCreatedFromResId());

        // A quick downward swipe on the art closes the screen.
        View art = playing.findViewById(R.id.img_albumart);
        // Down at y 100, then y 200 after 20 ms, then up at y 400 after 40 ms: a 300 px downward
        // swipe in 40 ms.
        long now = SystemClock.uptimeMillis();
        art.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        art.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 100, 200, 0));
        art.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(playing.isFinishing());
    }

    @Test
    public void aRadioShowsNoLengthAndTheRendererGoingAwayEndsPlayback() throws Exception {
        // TuneIn opens without any login step.
        ServiceBrowseActivity index = open(services, R.id.service_tunein);
        tap(index, "Local radio");
        ServiceBrowseActivity local = loaded(follow(index));
        tap(local, "Radio Oslo");
        PlaybackActivity playing = follow(local);
        waitForRenderer("airable.radio.r1/0.mp3");
        // A radio stream shows txt_infinite in place of a duration.
        assertEquals(playing.getString(R.string.txt_infinite), text(playing, R.id.txt_track_duration));

        // Removing the renderer from the registry makes the playing screen start MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP and clears the app's playback.
        harness.registry().removeDevice(renderer.getDevice());
        Intent back = AppHarness.startedIntent(playing, MainActivity.class);
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertNull(PrimareAirApp.instance.getMyPlayback());
    }

    @Test
    public void aNewStreamQualityRestartsTheCurrentTrack() throws Exception {
        ServiceBrowseActivity album = deezerAlbum("Northern Sky");
        tap(album, "Aurora");
        PlaybackActivity playing = follow(album);
        waitForRenderer("deezer.track.t6/1.mp3");

        // The setup dialog is shown after the looper idles. Choosing high and saving stores
        // quality 2 (read here with default 1), and the current track restarts from its "/2.mp3"
        // stream.
        playing.findViewById(R.id.action_setup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_high).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
        assertEquals(2, PreferenceUtil.getInt(playing, "quality", 1));
        waitForRenderer("deezer.track.t6/2.mp3");
    }

    @Test
    public void aProgramSkipsWhileSkipsLast() throws Exception {
        ServiceBrowseActivity index = deezerIndex();
        tap(index, "Flow");
        // A program starts PlaybackActivity itself, with previous and shuffle disabled on it.
        PlaybackActivity playing = started(index, PlaybackActivity.class);
        waitForRenderer("deezer.track.t6/1.mp3");
        assertFalse(playing.findViewById(R.id.btn_previous).isEnabled());
        assertFalse(playing.findViewById(R.id.btn_shuffle).isEnabled());

        playing.findViewById(R.id.btn_next).performClick();
        waitForRenderer("deezer.track.t7/1.mp3");
        // The skip count read after each next goes from 1 to 0. A third next then gets the
        // freemium toast, and the renderer stays on t8.
        waitFor(() -> PrimareAirApp.instance.getProgramEntry().getSkipProperty().getAvailable() == 1);
        playing.findViewById(R.id.btn_next).performClick();
        waitForRenderer("deezer.track.t8/1.mp3");
        waitFor(() -> PrimareAirApp.instance.getProgramEntry().getSkipProperty().getAvailable() == 0);
        playing.findViewById(R.id.btn_next).performClick();
        waitForToast(playing.getString(R.string.toast_deezer_freemium_skip_unavailable));
        assertTrue(renderer.getUri().endsWith("deezer.track.t8/1.mp3"));
    }

    @Test
    public void aProgramReloadsWhenItsQueueIsUsedUp() throws Exception {
        // Two tracks of two seconds: the second follows by itself, and once it has ended the
        // program is fetched again and plays on. It starts on a fresh renderer, as an event about
        // a track played just before would arrive after the new one was set and read as a
        // takeover by another controller.
        ServiceBrowseActivity index = deezerIndex();
        tap(index, "Quick Flow");
        started(index, PlaybackActivity.class);
        // The program is kept so that its refetch can be detected by object identity: the wait
        // below compares with != rather than by contents.
        ProgramEntry program = PrimareAirApp.instance.getProgramEntry();
        waitFor(() -> renderer.getUri().endsWith("deezer.track.s2/1.mp3"));
        waitFor(() -> PrimareAirApp.instance.getProgramEntry() != program);
        waitFor(() -> renderer.getTransportState() == TransportState.PLAYING);
        assertTrue(PrimareAirApp.instance.isPlayingProgram());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void onATabletTheQueueShowsBesideThePlayer() throws Exception {
        ServiceBrowseActivity album = deezerAlbum("Blue Hours");
        tap(album, "Blue Morning");
        PlaybackActivity playing = follow(album);
        waitForRenderer("deezer.track.t1/1.mp3");
        ListView queue = playing.findViewById(R.id.list_playlist);
        assertEquals(4, queue.getAdapter().getCount());
        TextView current = queue.getAdapter().getView(0, null, queue).findViewById(R.id.txt_content_title);
        // Row 0 is the current track, so its title uses colorAccent.
        assertEquals(playing.getColor(R.color.colorAccent), current.getCurrentTextColor());

        // Tapping row 2 in the queue plays t3 (Late Train); that row's more button then offers the
        // same actions as the browse rows.
        queue.performItemClick(queue.getAdapter().getView(2, null, queue), 2, 2);
        waitForRenderer("deezer.track.t3/1.mp3");
        queue.getAdapter().getView(2, null, queue).findViewById(R.id.btn_more_action).performClick();
        pick("Add to favourites");
        waitForToast("Late Train was added to your favourites");

        Robolectric.buildActivity(ServiceBrowseActivity.class, album.getIntent()).setup();
        // The browse screen's mini player skips to t4, and its minus button takes the volume from
        // 30 to 29, shown as "vol 29" in the mini label.
        album.findViewById(R.id.btn_mini_next).performClick();
        waitForRenderer("deezer.track.t4/1.mp3");
        album.findViewById(R.id.btn_mini_volume_minus).performClick();
        waitFor(() -> renderer.getVolume() == 29);
        assertEquals("vol 29", ((TextView) album.findViewById(R.id.txt_mini_volume)).getText().toString());
    }
}
