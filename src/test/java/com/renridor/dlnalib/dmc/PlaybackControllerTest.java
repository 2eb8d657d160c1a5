/*
 * Drives the IPlayback the app hands out once a renderer is chosen, against a renderer test device
 * added to the app's UPnP registry. Each test waits until the app's device handler knows the
 * device, chooses it, sets a playlist and adds a listener that records callback names in arrival
 * order. Checks poll both the renderer's state and the recorded names with `waitFor`, since
 * commands and events arrive on other threads. The last test builds a `ServicePlaybackController`
 * directly for the same renderer.
 */
package com.renridor.dlnalib.dmc;

import static com.renridor.primareairable.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renridor.dlnalib.HsDevice;
import com.renridor.dlnalib.dms.model.DIDLPlayable;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.IPlayablePrepareListener;
import com.renridor.playbacklib.IPlayback;
import com.renridor.playbacklib.IPlaybackListener;
import com.renridor.playbacklib.PlayShuffle;
import com.renridor.playbacklib.PlaylistImpl;
import com.renridor.primareairable.AppHarness;
import com.renridor.primareairable.PrimareAirApp;
import com.renridor.standin.StandInRenderer;

import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Drives the playback the app hands out for the chosen renderer against the renderer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackControllerTest {
    private AppHarness harness;
    private StandInRenderer renderer;
    private HsDevice device;
    /**
     * Written from callback threads while `waitFor` reads it. Names are never cleared, so
     * `contains` also matches a callback from earlier in the same test.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Object methods are run on the test instance; every other call records only its method name
     * and returns null.
     */
    private final IPlaybackListener listener = (IPlaybackListener) Proxy.newProxyInstance(
            IPlaybackListener.class.getClassLoader(), new Class<?>[]{IPlaybackListener.class},
            (proxy, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(this, args);
                }
                events.add(method.getName());
                return null;
            });

    @Before
    public void setUp() throws Exception {
        harness = AppHarness.start();
        renderer = new StandInRenderer("Living Room");
        harness.registry().addDevice(renderer.getDevice());
        String key = renderer.getDevice().getIdentity().getUdn().toString();
        // The device becomes known to the handler asynchronously after `addDevice`, under its UDN
        // string as the key.
        waitFor(() -> harness.upnp().getDeviceHandler().get(key) != null);
        device = harness.upnp().getDeviceHandler().get(key);
    }

    @After
    public void tearDown() {
        harness.stop();
        // The app side stops first, then the renderer device.
        renderer.shutdown();
    }

    static DIDLPlayable track(String name, int seconds) {
        Res res = new Res(new ProtocolInfo("http-get:*:audio/mpeg:*"), 1000L,
                String.format("0:00:%02d", seconds), 128000L, "http://127.0.0.1:9/" + name + ".mp3");
        return new DIDLPlayable("owner", new MusicTrack(name, "0", name, "Artist", "Album", "Artist", res));
    }

    private IPlayback chosenPlayback(DIDLPlayable... queue) {
        PrimareAirApp app = PrimareAirApp.instance;
        // Choosing must succeed before `getMyPlayback` returns the playback for this renderer. The
        // playlist is set in NORMAL order, and the listener is added only after that.
        assertTrue(app.onMediaRendererChosen(harness.upnp().getControlPoint(), device));
        IPlayback playback = app.getMyPlayback();
        playback.setPlaylist(new PlaylistImpl(PlayShuffle.NORMAL, Arrays.<IPlayable>asList(queue)));
        playback.addListener(listener);
        return playback;
    }

    @Test
    public void controlsTheRendererAndReportsItsEvents() throws Exception {
        DIDLPlayable first = track("first", 50);
        DIDLPlayable second = track("second", 50);
        IPlayback playback = chosenPlayback(first, second);
        assertEquals("Living Room", playback.getPlayer());

        // The playlist's current item is the first track.
        playback.setURI(playback.getPlaylist().currentPlayable());
        waitFor(() -> renderer.getTransportState() == TransportState.PLAYING && events.contains("OnPlaying"));
        assertEquals(first.getURI(), renderer.getUri());
        assertTrue(renderer.getMetadata().contains("first"));
        // The switch and the set-URI are reported along the way to playing.
        assertTrue(events.containsAll(Arrays.asList("OnSwitching", "OnSetURI")));

        playback.triggerPlayPause();
        waitFor(() -> renderer.getTransportState() == TransportState.PAUSED_PLAYBACK && events.contains("OnPaused"));
        playback.play();
        waitFor(() -> renderer.getTransportState() == TransportState.PLAYING);

        // Stepping forward from the first track reaches the second. A further step forward is
        // refused, and `next` with false as its first argument goes back to the first track.
        assertTrue(playback.next(true, true));
        waitFor(() -> second.getURI().equals(renderer.getUri()) && renderer.getTransportState() == TransportState.PLAYING);
        assertFalse("no item after the last one", playback.next(true, true));
        assertTrue(playback.next(false, true));
        waitFor(() -> first.getURI().equals(renderer.getUri()));

        playback.seek(20);
        // The renderer's elapsed time must reach the sought position.
        waitFor(() -> renderer.getElapsedSeconds() >= 20);

        // A value set while another is on its way is sent once the first has arrived.
        playback.setVolume(41);
        playback.setVolume(42);
        waitFor(() -> renderer.getVolume() == 42);
        // A value above the maximum is not sent; after a 300 ms pause the renderer still holds 42.
        playback.setVolume(playback.getMaxVolume() + 1);
        Thread.sleep(300);
        assertEquals(42, renderer.getVolume());

        // Stop ends the current track, so the playback goes on with the next one.
        playback.stop();
        waitFor(() -> events.contains("OnStopped") && events.contains("OnCompletion")
                && second.getURI().equals(renderer.getUri()));
    }

    @Test
    public void movesOnByItselfAtTheEndOfATrack() throws Exception {
        // A one-second track makes the renderer reach the end of the first track quickly.
        DIDLPlayable first = track("first", 1);
        DIDLPlayable second = track("second", 30);
        IPlayback playback = chosenPlayback(first, second);

        playback.setURI(first);
        waitFor(() -> events.contains("OnCompletion") && second.getURI().equals(renderer.getUri())
                && renderer.getTransportState() == TransportState.PLAYING);
        // The playback's current item has moved to the second track, not only the renderer's URI.
        assertEquals(second, playback.getPlayable());
    }

    @Test
    public void aResetPlaybackStopsItsRendererAndLeavesItAlone() throws Exception {
        DIDLPlayable first = track("first", 50);
        IPlayback playback = chosenPlayback(first, track("second", 50));
        playback.setURI(first);
        waitFor(() -> renderer.getTransportState() == TransportState.PLAYING);

        // The reset comes only after the playback has reported playing, so its event handling is
        // already running.
        waitFor(() -> events.contains("OnPlaying"));

        PrimareAirApp.instance.resetMyPlayback();
        waitFor(() -> renderer.getTransportState() == TransportState.STOPPED);
        // The pause gives the reset playback time to send anything more; the renderer must stay
        // stopped and keep its old URI.
        Thread.sleep(1000);
        assertEquals(TransportState.STOPPED, renderer.getTransportState());
        assertEquals(first.getURI(), renderer.getUri());
    }

    @Test
    public void aPlayableThatCannotBePreparedIsNotSent() throws Exception {
        DIDLPlayable playing = track("playing", 50);
        IPlayback playback = chosenPlayback(playing);
        playback.setURI(playing);
        waitFor(() -> renderer.getTransportState() == TransportState.PLAYING);

        // This playable is never ready and reports a failed prepare at once, so `setURI` returns
        // false and reports `OnFailure`. Nothing is sent, and the renderer keeps the track that is
        // playing.
        DIDLPlayable broken = new DIDLPlayable("owner", track("broken", 50).getMusicTrack()) {
            @Override
            public boolean isReady() {
                return false;
            }

            @Override
            public void prepare(IPlayablePrepareListener prepareListener) {
                prepareListener.onFailed();
            }
        };
        assertFalse(playback.setURI(broken));
        assertTrue(events.contains("OnFailure"));
        assertEquals(playing.getURI(), renderer.getUri());
    }

    @Test
    public void serviceControllerDrivesTheRendererWithoutEvents() throws Exception {
        DIDLPlayable item = track("item", 50);
        // Built directly on the control point and device, without the app choosing the renderer.
        // Only `OnSetURI` is checked among its events.
        ServicePlaybackController playback = new ServicePlaybackController(harness.upnp().getControlPoint(), device);
        playback.addListener(listener);

        playback.setURI(item);
        waitFor(() -> renderer.getTransportState() == TransportState.PLAYING);
        assertEquals(item.getURI(), renderer.getUri());
        assertTrue(events.contains("OnSetURI"));

        // Play/pause toggles: playing becomes paused, paused becomes playing again.
        playback.triggerPlayPause();
        waitFor(() -> renderer.getTransportState() == TransportState.PAUSED_PLAYBACK);
        playback.triggerPlayPause();
        waitFor(() -> renderer.getTransportState() == TransportState.PLAYING);
        playback.stop();
        waitFor(() -> renderer.getTransportState() == TransportState.STOPPED);
    }
}
