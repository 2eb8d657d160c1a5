/*
 * Runs two cling UPnP services in one JVM and shares a playlist between them. The host service
 * carries the renderer and the ShareMediaServer, and the harness's app service acts as the client.
 * The client discovers both devices, edits the playlist through SharePlaylistImpl and drives
 * playback through SharePlaybackController. The test then checks that the host's copy of the
 * playlist and the renderer's transport state follow. A second test round-trips evented LastChange
 * values through their XML text.
 */
package com.renridor.dlnalib.dsms;

import static com.renridor.primareairable.AppHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.renridor.dlnalib.HsDevice;
import com.renridor.dlnalib.dmc.PlaybackController;
import com.renridor.dlnalib.dmc.SharePlaybackController;
import com.renridor.dlnalib.dms.model.MetadataXmlHelper;
import com.renridor.dlnalib.dsms.service.lastchange.ShareMediaControllerLastChangeParser;
import com.renridor.dlnalib.dsms.service.lastchange.ShareMediaControllerVariable;
import com.renridor.dlnalib.dsms.service.lastchange.SharePlaylistLastChangeParser;
import com.renridor.dlnalib.dsms.service.lastchange.SharePlaylistVariable;
import com.renridor.playbacklib.IPlayable;
import com.renridor.primareairable.AppHarness;
import com.renridor.standin.StandInRenderer;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.model.types.UnsignedIntegerTwoBytes;
import org.fourthline.cling.support.lastchange.LastChange;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * A playlist shared from a host (its own UPnP service with the renderer stand-in) and changed
 * from the app's UPnP service as the share client, over loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareMediaServerTest {
    private AppHarness harness;
    /**
     * A second UpnpService with its own registry; devices added here are what the harness's
     * control point discovers over loopback.
     */
    private UpnpService host;
    private StandInRenderer renderer;

    @Before
    public void setUp() throws Exception {
        harness = AppHarness.start();
        host = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
        host.startup();
        renderer = new StandInRenderer("Living Room");
        host.getRegistry().addDevice(renderer.getDevice());
    }

    @After
    public void tearDown() {
        // Teardown runs in the reverse order of setup: renderer, then host, then the harness's
        // service.
        renderer.shutdown();
        host.shutdown();
        harness.stop();
    }

    /**
     * The name serves as item id, title and file name, so later checks can match titles and the
     * renderer URI. The track goes through DIDL metadata and back, so the IPlayable is built from
     * metadata text.
     */
    private static IPlayable item(String name) {
        MusicTrack track = new MusicTrack(name, "0", name, "Ada", "First Light", "Ada",
                new Res(new ProtocolInfo("http-get:*:audio/mpeg:*"), 1000L, "0:01:40", 128000L, "http://127.0.0.1:9/" + name + ".mp3"));
        return MetadataXmlHelper.getPlayableFromMetadata(MetadataXmlHelper.getMetadata(track));
    }

    /** The share services send at most one event each half second; a user's steps are slower. */
    private static void step() throws InterruptedException {
        // 600 ms is longer than the event interval, so each edit starts after the previous change
        // could have been evented.
        Thread.sleep(600);
    }

    /**
     * Keeps playlist order, so the result can be compared with an Arrays.asList of the expected
     * order.
     */
    private static List<String> titles(List<IPlayable> playlist) {
        List<String> titles = new ArrayList<>();
        for (IPlayable playable : playlist) {
            titles.add(playable.getTitle());
        }
        return titles;
    }

    @Test
    public void aClientChangesThePlaylistAndControlsTheSharedPlayback() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // create must run before getInstance, which returns the server it registered on the host.
        ShareMediaServer.create(context, host);
        ShareMediaServer sharer = ShareMediaServer.getInstance();
        // The host's part: the shared playlist drives the host's playback on its renderer.
        PlaybackController hostPlayback = new PlaybackController(host.getControlPoint(), new HsDevice(renderer.getDevice()));
        // Wired both ways: the sharer controls hostPlayback, and hostPlayback plays the sharer's
        // playlist.
        sharer.setPlayback(hostPlayback);
        hostPlayback.setPlaylist(sharer.getPlaylist());

        // Discovery is asynchronous, so this waits until the client has found both the shared
        // server and the renderer before taking one element from each set.
        waitFor(() -> !harness.upnp().getDeviceHandler().getSdms().isEmpty()
                && !harness.upnp().getDeviceHandler().getDmr().isEmpty());
        HsDevice shared = harness.upnp().getDeviceHandler().getSdms().iterator().next();
        HsDevice remoteRenderer = harness.upnp().getDeviceHandler().getDmr().iterator().next();
        SharePlaylistImpl playlist = new SharePlaylistImpl(harness.upnp().getControlPoint(), shared);
        SharePlaybackController control = new SharePlaybackController(harness.upnp().getControlPoint(), remoteRenderer);
        control.setPlaylist(playlist);
        control.setShareMediaServer(shared);
        // The share lock is turned off so the client's edits and commands take effect in this
        // test.
        control.setShareLock(false);

        step();
        List<IPlayable> items = new ArrayList<>();
        items.add(item("one"));
        items.add(item("two"));
        items.add(item("three"));
        playlist.append(items);
        // Waits for the client's view to reach three items, then checks that the host's playlist
        // holds three too.
        waitFor(() -> playlist.getTotalNo() == 3);
        assertEquals(3, sharer.getPlaylist().getTotalNo());

        step();
        // Moving index 0 to 2 turns [one, two, three] into [two, three, one], and the host's
        // playlist must show that order.
        playlist.move(0, 2);
        waitFor(() -> titles(sharer.getPlaylist().getPlaylist()).equals(java.util.Arrays.asList("two", "three", "one")));
        step();
        // Removing index 1 of [two, three, one] drops "three", leaving [two, one] on the client.
        playlist.remove(1);
        waitFor(() -> titles(playlist.getPlaylist()).equals(java.util.Arrays.asList("two", "one")));

        step();
        // Index 1 of [two, one] is "one", so the renderer's URI must end in one.mp3.
        playlist.setCurrentNo(1);
        assertTrue(control.setURI(playlist.currentPlayable()));
        waitFor(() -> renderer.getUri().endsWith("one.mp3") && renderer.getTransportState() == TransportState.PLAYING);
        control.pause();
        waitFor(() -> renderer.getTransportState() == TransportState.PAUSED_PLAYBACK);
        control.play();
        waitFor(() -> renderer.getTransportState() == TransportState.PLAYING);
        control.stop();
        waitFor(() -> renderer.getTransportState() == TransportState.STOPPED);
        // Both controllers are disposed before the device leaves, so neither keeps running after
        // the test.
        hostPlayback.dispose();
        control.dispose();

        // The sharer leaves: the client no longer lists it.
        host.getRegistry().removeDevice(shared.getDevice().getIdentity().getUdn());
        waitFor(() -> harness.upnp().getDeviceHandler().getSdms().isEmpty());
    }

    @Test
    public void lastChangeValuesSurviveTheRoundTrip() throws Exception {
        LastChange playlistChange = new LastChange(new SharePlaylistLastChangeParser());
        // Both values are set on instance 0. The JSON holds escaped quotes and angle brackets
        // inside XML, so this checks that escaping survives toString and the parse.
        playlistChange.setEventedValue(0, new SharePlaylistVariable.CurrentPlayableNo(new UnsignedIntegerTwoBytes(2)),
                new SharePlaylistVariable.PlaylistJson("{\"playables\":[{\"metadata\":\"<DIDL-Lite a=\\\"b\\\"/>\"}]}"));
        LastChange read = new LastChange(new SharePlaylistLastChangeParser(), playlistChange.toString());
        assertEquals(2, read.getEventedValue(0, SharePlaylistVariable.CurrentPlayableNo.class).getValue().getValue().intValue());
        assertEquals("{\"playables\":[{\"metadata\":\"<DIDL-Lite a=\\\"b\\\"/>\"}]}",
                read.getEventedValue(0, SharePlaylistVariable.PlaylistJson.class).getValue());

        LastChange controllerChange = new LastChange(new ShareMediaControllerLastChangeParser());
        controllerChange.setEventedValue(0, new ShareMediaControllerVariable.RendererKey("uuid:renderer"));
        // The controller parser is checked the same way with a single RendererKey value.
        assertEquals("uuid:renderer", new LastChange(new ShareMediaControllerLastChangeParser(), controllerChange.toString())
                .getEventedValue(0, ShareMediaControllerVariable.RendererKey.class).getValue());
    }
}
