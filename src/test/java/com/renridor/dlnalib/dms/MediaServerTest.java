/*
 * Runs the app's local media server on a fake MediaStore and real temp files, and browses it as a
 * remote device through the app's UPnP service over loopback. The setup writes the files,
 * registers a ContentProvider under the "media" authority and points the Wi-Fi address at
 * 127.0.0.1. It then starts the app harness, plus a separate Cling host on which `MediaServer` is
 * created on a free port. The tests browse `ContentDirectoryService` directly, fetch files over
 * HTTP with ranges and ETags, browse through `UpnpMediaBrowser` and `MediaBrowser`, play a served
 * track on a renderer test device and read generated DIDL back through `BrowseResultXmlHelper`.
 * The provider's static file fields are shared with the tests and are set before the provider is
 * registered.
 */
package com.renridor.dlnalib.dms;

import static com.renridor.primareairable.AppHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.renridor.dlnalib.HsDevice;
import com.renridor.dlnalib.dms.model.BrowseResultXmlHelper;
import com.renridor.dlnalib.dms.model.DIDLPlayable;
import com.renridor.playbacklib.IPlayback;
import com.renridor.playbacklib.IPlayMediaBrowserListener;
import com.renridor.primareairable.AppHarness;
import com.renridor.primareairable.PrimareAirApp;
import com.renridor.standin.StandInRenderer;

import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.android.AndroidUpnpServiceConfiguration;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.DIDLAttribute;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.container.MusicAlbum;
import org.fourthline.cling.support.model.container.MusicArtist;
import org.fourthline.cling.support.model.container.MusicGenre;
import org.fourthline.cling.support.model.container.StorageFolder;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.fourthline.cling.support.model.TransportState;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.BrowseResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The local media server on audio files and MediaStore rows made here, browsed by the app's UPnP
 * service as a remote server over loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {
    private AppHarness harness;
    /**
     * A UPnP service of its own, so the media server appears to the app's control point as a
     * remote device.
     */
    private UpnpService host;
    /**
     * The same file as `FakeMediaStore.morning`; it is kept to compare served bytes against the
     * file's content.
     */
    private File song;
    private final Map<String, Object> events = new ConcurrentHashMap<>();

    /** MediaStore with one artist, album, genre and two tracks on real files. */
    public static class FakeMediaStore extends ContentProvider {
        /**
         * Static because the provider reads them at query time and `setUp` assigns them before
         * registering the provider.
         */
        static File morning;
        static File evening;
        static File cover;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A column written as "expr AS name" is renamed to the text after its last space, here
            // "name". Row values are positional, so each row lines up with the columns only in the
            // order the projection lists them.
            MatrixCursor cursor = new MatrixCursor(Arrays.stream(projection)
                    .map(column -> column.contains(" AS ") ? column.substring(column.lastIndexOf(' ') + 1) : column)
                    .toArray(String[]::new));
            String path = uri.getPath();
            // The table is chosen by the end of the URI path; any path that is not artists, albums
            // or genres gets the two track rows.
            if (path.endsWith("/artists")) {
                cursor.addRow(new Object[]{1, "Ada"});
            } else if (path.endsWith("/albums")) {
                cursor.addRow(new Object[]{10, "First Light", "1", "Ada", cover.getPath()});
            } else if (path.endsWith("/genres")) {
                cursor.addRow(new Object[]{5, "Jazz"});
            } else {
                // Track ids 100 and 101 give the node paths used later. The value 125000L is the
                // one that comes back as "00:02:05", that is 125 seconds, or 2 minutes and 5
                // seconds.
                cursor.addRow(new Object[]{100, "Morning", 1, "audio/mpeg", 125000L, morning.length(), 1, "morning.mp3",
                        null, "1", "Ada", "10", "First Light", morning.getPath(), "5"});
                cursor.addRow(new Object[]{101, "Evening", 1, "audio/mpeg", 61000L, evening.length(), 2, "evening.mp3",
                        null, "1", "Ada", "10", "First Light", evening.getPath(), "5"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining provider methods return no type and change nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        File dir = Files.createTempDirectory("music").toFile();
        FakeMediaStore.morning = new File(dir, "morning.mp3");
        FakeMediaStore.evening = new File(dir, "evening.mp3");
        FakeMediaStore.cover = new File(dir, "cover.jpg");
        // Byte i holds i cast to a byte, so a range can be checked against its offset; for
        // example, bytes 10 to 19 hold the values 10 to 19.
        byte[] audio = new byte[1000];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        Files.write(FakeMediaStore.morning.toPath(), audio);
        Files.write(FakeMediaStore.evening.toPath(), new byte[500]);
        Files.write(FakeMediaStore.cover.toPath(), new byte[64]);
        song = FakeMediaStore.morning;
        // Registering under "media" makes MediaStore URIs resolve to this provider during the
        // test.
        ShadowContentResolver.registerProviderInternal("media", new FakeMediaStore());

        // The server host's Wi-Fi address is this machine.
        Context context = RuntimeEnvironment.getApplication();
        // Gives the media server host the loopback address as its Wi-Fi address.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        harness = AppHarness.start();
        host = new UpnpServiceImpl(new AndroidUpnpServiceConfiguration());
        host.startup();
        int port;
        // Binding port 0 lets the system pick a free port, and the socket is closed before the
        // server binds that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // `create` must come before `getInstance`, and `start` is what makes the server begin
        // serving.
        MediaServer.create(context, host, port);
        MediaServer.getInstance().start();
    }

    @After
    public void tearDown() {
        // The media server is disposed while its host is still up, then the host and the app side
        // are shut down.
        MediaServer.dispose();
        host.shutdown();
        harness.stop();
    }

    /** The media server as the app's UPnP service sees it, once its scan is done and published. */
    private HsDevice remoteServer() throws InterruptedException {
        // Returns the first server the app lists; only one is started in these tests.
        waitFor(() -> !harness.upnp().getDeviceHandler().getDms().isEmpty());
        return harness.upnp().getDeviceHandler().getDms().iterator().next();
    }

    @Test
    public void servesTheScannedMusicAndItsFiles() throws Exception {
        HsDevice server = remoteServer();
        assertTrue(server.getName().startsWith("Media Server"));

        ContentDirectoryService directory = new ContentDirectoryService();
        // A metadata browse of the root describes the root alone, so the parsed result holds
        // exactly one container.
        BrowseResult root = directory.browse(ContentTree.ROOT_ID, BrowseFlag.METADATA, "*", 0, 0, null);
        assertEquals(1, new DIDLParser().parse(root.getResult()).getContainers().size());
        // Direct children of the tracks node, from index 0 for at most 10 entries: both tracks.
        DIDLContent tracks = new DIDLParser().parse(directory.browse(ContentTree.AUDIO_TRACKS_ID,
                BrowseFlag.DIRECT_CHILDREN, "*", 0, 10, null).getResult());
        assertEquals(2, tracks.getItems().size());
        MusicTrack morning = (MusicTrack) tracks.getItems().get(0);
        assertEquals("Morning", morning.getTitle());
        assertEquals("Ada", morning.getFirstArtist().getName());
        assertEquals("00:02:05", morning.getFirstResource().getDuration());
        DIDLContent item = new DIDLParser().parse(directory.browse(morning.getId(), BrowseFlag.METADATA, "*", 0, 0, null).getResult());
        assertEquals("Morning", item.getItems().get(0).getTitle());

        // The resource URL serves the file's exact bytes and sends an ETag.
        HttpURLConnection file = (HttpURLConnection) new URL(morning.getFirstResource().getValue()).openConnection();
        try (InputStream in = file.getInputStream()) {
            assertArrayEquals(Files.readAllBytes(song.toPath()), readAll(in));
        }
        assertNotNull(file.getHeaderField("ETag"));
        // The album art URL is served as well, with status 200.
        HttpURLConnection art = (HttpURLConnection) new URL(morning.getFirstPropertyValue(
                org.fourthline.cling.support.model.DIDLObject.Property.UPNP.ALBUM_ART_URI.class).toString()).openConnection();
        assertEquals(200, art.getResponseCode());

        // Once stopped, the server must not answer: `getResponseCode` has to throw an IOException.
        MediaServer.getInstance().stop();
        HttpURLConnection stopped = (HttpURLConnection) new URL(morning.getFirstResource().getValue()).openConnection();
        try {
            stopped.getResponseCode();
            throw new AssertionError("still serving");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void filesAreServedInRangesAndCheckedByETag() throws Exception {
        remoteServer();
        // Node 100 is the Morning track, the 1000-byte file.
        String url = MediaServer.getInstance().getNode("/external/audio/tracks/100").getItem().getFirstResource().getValue();
        HttpURLConnection part = (HttpURLConnection) new URL(url).openConnection();
        // The range is inclusive, so 10-19 gives 10 bytes: a 206 reply, "bytes 10-19/1000" and
        // file bytes 10 to 19.
        part.setRequestProperty("Range", "bytes=10-19");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 10-19/1000", part.getHeaderField("Content-Range"));
        try (InputStream in = part.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(song.toPath()), 10, 20), readAll(in));
        }
        HttpURLConnection tail = (HttpURLConnection) new URL(url).openConnection();
        // An open end runs to the last byte: 990- becomes 990-999.
        tail.setRequestProperty("Range", "bytes=990-");
        assertEquals("bytes 990-999/1000", tail.getHeaderField("Content-Range"));
        HttpURLConnection over = (HttpURLConnection) new URL(url).openConnection();
        // An end past the file is cut to the last byte, 999, leaving 10 bytes.
        over.setRequestProperty("Range", "bytes=990-2000");
        assertEquals("bytes 990-999/1000", over.getHeaderField("Content-Range"));
        assertEquals(10, over.getContentLengthLong());
        HttpURLConnection past = (HttpURLConnection) new URL(url).openConnection();
        // A range starting at 1000, the file length, starts past the last byte and gets a 416
        // reply.
        past.setRequestProperty("Range", "bytes=1000-1010");
        assertEquals(416, past.getResponseCode());
        HttpURLConnection same = (HttpURLConnection) new URL(url).openConnection();
        // Sending back the ETag from the ranged reply gets a 304 with no body.
        same.setRequestProperty("If-None-Match", part.getHeaderField("ETag"));
        assertEquals(304, same.getResponseCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void browsersReadTheRemoteServerAndItsTracksPlayOnTheRenderer() throws Exception {
        HsDevice server = remoteServer();
        UpnpMediaBrowser browser = new UpnpMediaBrowser(server, harness.upnp().getControlPoint(), "Music");
        // This recorder stores every call, Object methods included, under its name with its
        // arguments.
        browser.setListener((IPlayMediaBrowserListener<DIDLContent>) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IPlayMediaBrowserListener.class}, (proxy, method, args) -> {
                    events.put(method.getName(), args == null ? new Object[0] : args);
                    return null;
                }));
        browser.browseLatest();
        waitFor(() -> events.containsKey("onBrowseResult"));
        // Argument 3 is the browsed DIDL; the root's first container is Albums.
        DIDLContent root = (DIDLContent) ((Object[]) events.remove("onBrowseResult"))[3];
        Container albums = root.getContainers().get(0);
        assertEquals("Albums", albums.getTitle());
        // A double tap: the folder is asked for twice before either reply, and is entered once.
        browser.browse(server.getKey(), albums.getId(), albums.getTitle());
        browser.browse(server.getKey(), albums.getId(), albums.getTitle());
        waitFor(() -> events.containsKey("onBrowseResult"));
        assertEquals("First Light", ((DIDLContent) ((Object[]) events.remove("onBrowseResult"))[3]).getContainers().get(0).getTitle());
        // The pause leaves time for any second reply. Going back must then report the root as
        // argument 1 of `onBrowseStack`, which shows that only one level was entered.
        Thread.sleep(1000);
        browser.browseBack();
        assertEquals(root, ((Object[]) events.remove("onBrowseStack"))[1]);

        MediaBrowser paged = new MediaBrowser(server, harness.upnp().getControlPoint());
        // Each page is stored under "page" plus its start index, together with the full-page flag.
        paged.setListener(new IMediaBrowserListener() {
            @Override
            public void onBrowseSuccess(String key, String id, String title, DIDLContent didl, long from, boolean fullPage) {
                events.put("page" + from, new Object[]{didl, fullPage});
            }

            @Override
            public void onBrowseFail(String key, String id, String title, String msg, long from) {
                events.put("fail", msg);
            }
        });
        // Asks for one item from index 0; one comes back, so the page is full.
        paged.browse(server.getKey(), ContentTree.AUDIO_TRACKS_ID, "Tracks", 0, 1);
        waitFor(() -> events.containsKey("page0"));
        Object[] first = (Object[]) events.get("page0");
        assertEquals(true, first[1]);
        // The page from index 1 holds the second track, Evening.
        paged.browse(server.getKey(), ContentTree.AUDIO_TRACKS_ID, "Tracks", 1, 1);
        waitFor(() -> events.containsKey("page1"));
        MusicTrack evening = (MusicTrack) ((DIDLContent) ((Object[]) events.get("page1"))[0]).getItems().get(0);
        assertEquals("Evening", evening.getTitle());

        StandInRenderer renderer = new StandInRenderer("Living Room");
        harness.registry().addDevice(renderer.getDevice());
        String key = renderer.getDevice().getIdentity().getUdn().toString();
        waitFor(() -> harness.upnp().getDeviceHandler().get(key) != null);
        PrimareAirApp.instance.onMediaRendererChosen(harness.upnp().getControlPoint(), harness.upnp().getDeviceHandler().get(key));
        IPlayback playback = PrimareAirApp.instance.getMyPlayback();
        // The playable is owned by the server's key, so the renderer is sent the media server's
        // own URL for the track.
        DIDLPlayable playable = new DIDLPlayable(server.getKey(), evening);
        playback.setURI(playable);
        waitFor(() -> renderer.getTransportState() == TransportState.PLAYING);
        assertEquals(playable.getURI(), renderer.getUri());
        // This renderer is created inside the test, so it is shut down here and not in `tearDown`.
        renderer.shutdown();
    }

    @Test
    public void didlOfEachClassIsReadBack() throws Exception {
        DIDLContent content = new DIDLContent();
        String[] classes = {"object.container.album.musicAlbum", "object.container.person.musicArtist",
                "object.container.genre.musicGenre", "object.container.storageFolder"};
        // Each container sits at the same index as its expected UPnP class string.
        Container[] containers = {new MusicAlbum(), new MusicArtist(), new MusicGenre(), new StorageFolder()};
        for (int i = 0; i < containers.length; i++) {
            containers[i].setId("c" + i);
            containers[i].setParentID("0");
            containers[i].setTitle("C" + i);
            content.addContainer(containers[i]);
        }
        // Waiting for the server's scan to finish makes node 101 available.
        remoteServer();
        MusicTrack track = (MusicTrack) MediaServer.getInstance().getNode("/external/audio/tracks/101").getItem();
        content.addItem(track);
        // A track with no resource, an artist's role and a DLNA profile on its album art.
        MusicTrack bare = new MusicTrack();
        bare.setId("b");
        bare.setParentID("0");
        bare.setTitle("Bare");
        bare.setArtists(new PersonWithRole[]{new PersonWithRole("Ann", "Performer")});
        DIDLObject.Property.UPNP.ALBUM_ART_URI art = new DIDLObject.Property.UPNP.ALBUM_ART_URI(java.net.URI.create("http://host/art.jpg"));
        art.addAttribute(new DIDLObject.Property.DLNA.PROFILE_ID(new DIDLAttribute(DIDLObject.Property.DLNA.NAMESPACE.URI, "dlna", "JPEG_TN")));
        bare.addProperty(art);
        content.addItem(bare);

        // The DIDL is written by Cling's parser and read back by the app's helper; each container
        // must come back as the same Java class with the same UPnP class string.
        DIDLContent parsed = new BrowseResultXmlHelper().parse(new DIDLParser().generate(content));
        for (int i = 0; i < containers.length; i++) {
            assertEquals(containers[i].getClass(), parsed.getContainers().get(i).getClass());
            assertEquals(classes[i], parsed.getContainers().get(i).getClazz().getValue());
        }
        MusicTrack read = (MusicTrack) parsed.getItems().get(0);
        assertEquals("Evening", read.getTitle());
        assertEquals(track.getFirstResource().getValue(), read.getFirstResource().getValue());
        MusicTrack readBare = (MusicTrack) parsed.getItems().get(1);
        // The artist's role and the album art's profile attribute survive the round trip.
        assertEquals("Performer", readBare.getFirstArtist().getRole());
        assertEquals("JPEG_TN", readBare.getFirstProperty(DIDLObject.Property.UPNP.ALBUM_ART_URI.class)
                .getAttribute("profileID").getValue().getValue());
        // The metadata of a playable built on the bare track still carries its title.
        assertTrue(new DIDLPlayable("owner", readBare).getMetaData().contains("Bare"));
        // Equal playables are one in a set.
        assertEquals(1, new java.util.HashSet<>(Arrays.asList(new DIDLPlayable("owner", read), new DIDLPlayable("owner", track))).size());
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until `read` returns a value of zero or less, which includes
        // the -1 at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
