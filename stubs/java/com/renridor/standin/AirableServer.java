/*
 * Stand-in for the radio and streaming web API that com.renridor.airable talks to (a server that
 * can't be had here). It answers from a catalog file (stubs/airable/catalog.json) in the shapes the
 * client parses: it issues access tokens for a correctly signed request and refuses requests whose
 * Authorization header does not check out, pages listings, searches the catalog, keeps per-service
 * logins, favourites, user playlists and program skips, and resolves streams to media it serves
 * itself.
 */
package com.renridor.standin;

import android.util.Base64;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AirableServer extends NanoHTTPD {
    /** Entries per page of a listing. */
    public static final int PAGE_SIZE = 25;
    /** How far, in seconds, the time in a request signature may be from the server's clock. */
    static final int SIGNATURE_WINDOW = 300;
    private static final String[] IMAGE_TYPES = {"radio", "track", "album", "artist", "playlist", "feed", "genre"};
    private static final String[] FAVORITE_TYPES = {"radio", "track", "album", "artist", "playlist", "feed"};
    private static final String[] SEARCH_TYPES = {"artist", "album", "track", "playlist"};

    private final String secret;
    private final String base;
    private final byte[] cover;
    private final JSONObject users;
    private final List<JSONObject> services = new ArrayList<>();
    /** Every catalog node by its key, and the service each key belongs to. */
    private final Map<String, JSONObject> nodes = new LinkedHashMap<>();
    private final Map<String, String> serviceOf = new HashMap<>();

    private final Set<String> tokens = new HashSet<>();
    private final Set<String> loggedIn = new HashSet<>();
    private final Set<String> oauthCodes = new HashSet<>();
    private final Map<String, Set<String>> favorites = new HashMap<>();
    /** User playlists by service: playlist id to its title and track keys. */
    private final Map<String, Map<String, UserPlaylist>> playlists = new HashMap<>();
    private final Map<String, Integer> skips = new HashMap<>();

    private static class UserPlaylist {
        final String title;
        final List<String> tracks = new ArrayList<>();

        UserPlaylist(String title) {
            this.title = title;
        }
    }

    /**
     * Listens on 127.0.0.1 at the given port; requests are signed with the given secret.
     */
    public AirableServer(File catalogFile, String secret, int port) throws IOException, JSONException {
        super("127.0.0.1", port);
        this.secret = secret;
        this.base = "http://127.0.0.1:" + port + "/";
        this.cover = Files.readAllBytes(new File(catalogFile.getParentFile(), "cover.png").toPath());
        JSONObject catalog = new JSONObject(new String(Files.readAllBytes(catalogFile.toPath()), StandardCharsets.UTF_8));
        users = catalog.optJSONObject("users") == null ? new JSONObject() : catalog.getJSONObject("users");
        JSONArray serviceArray = catalog.getJSONArray("services");
        for (int i = 0; i < serviceArray.length(); i++) {
            JSONObject service = serviceArray.getJSONObject(i);
            services.add(service);
            index(service, key(service));
        }
        JSONObject userPlaylists = catalog.optJSONObject("playlists");
        for (JSONObject service : services) {
            String svc = service.getJSONArray("id").getString(0);
            Map<String, UserPlaylist> own = new LinkedHashMap<>();
            JSONArray list = userPlaylists == null ? null : userPlaylists.optJSONArray(svc);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject playlist = list.getJSONObject(i);
                UserPlaylist userPlaylist = new UserPlaylist(playlist.getString("title"));
                JSONArray tracks = playlist.getJSONArray("tracks");
                for (int t = 0; t < tracks.length(); t++) {
                    userPlaylist.tracks.add(tracks.getString(t));
                }
                own.put(playlist.getString("id"), userPlaylist);
            }
            playlists.put(svc, own);
            favorites.put(svc, new LinkedHashSet<String>());
        }
    }

    private void index(JSONObject node, String serviceKey) throws JSONException {
        if (node.has("ref")) {
            return;
        }
        String key = key(node);
        nodes.put(key, node);
        serviceOf.put(key, serviceKey);
        if (node.has("skip")) {
            skips.put(key, node.getInt("skip"));
        }
        JSONArray children = node.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            index(children.getJSONObject(i), serviceKey);
        }
    }

    private static String key(JSONObject node) throws JSONException {
        JSONArray id = node.getJSONArray("id");
        return id.getString(0) + "." + id.getString(1) + "." + id.getString(2);
    }

    private static String type(JSONObject node) throws JSONException {
        return node.getJSONArray("id").getString(1);
    }

    /**
     * Drops every token issued so far, as a restarted server would; clients must fetch new ones.
     */
    public synchronized void expireTokens() {
        tokens.clear();
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            Map<String, String> parms = new HashMap<>(session.getParms());
            if (session.getMethod() == Method.POST) {
                session.parseBody(new HashMap<String, String>());
                parms.putAll(session.getParms());
            }
            String[] path = session.getUri().replaceAll("^/+", "").split("/");
            switch (path[0]) {
                case "authentication":
                    return json(authenticate(parms));
                case "image":
                    return new Response(Response.Status.OK, "image/png", new ByteArrayInputStream(cover));
                case "media":
                    return new Response(Response.Status.OK, "audio/mpeg", new ByteArrayInputStream(silence()));
                case "oauth":
                    return oauth(path, parms);
                default:
                    break;
            }
            if (!authorized(session.getHeaders().get("authorization"))) {
                return json(error("auth", "Authentication failed"));
            }
            return json(api(path, parms));
        } catch (Exception e) {
            e.printStackTrace();
            return new Response(Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
        }
    }

    private static Response json(JSONObject body) {
        return new Response(Response.Status.OK, "application/json", body.toString());
    }

    private JSONObject api(String[] path, Map<String, String> parms) throws JSONException {
        String svc = path.length > 1 ? path[1] : null;
        switch (path[0]) {
            case "":
                return root();
            case "entry":
                return entry(path[1], parms);
            case "stream":
                return redirect(path[1], path[2]);
            case "skip":
                return skip(path[1], path.length > 2);
            case "login":
                return login(svc, parms);
            case "logout":
                synchronized (this) {
                    loggedIn.remove(svc);
                }
                return message(svc, "logout", "notice", "Logged out", "You are logged out");
            case "search":
                return path.length > 2 ? searchResult(svc, parms) : searchForm(svc);
            case "favorite":
                return favorite(path[1], parms.get("ref"));
            case "playlist":
                return playlist(path[1], path[2], parms);
            default:
                return error("notfound", "Unknown request");
        }
    }

    // --- tokens and signatures -------------------------------------------------------------

    private synchronized JSONObject authenticate(Map<String, String> parms) throws JSONException {
        String signature = md5(parms.get("device") + parms.get("locale") + parms.get("salt") + secret);
        if (!signature.equals(parms.get("signature"))) {
            return error("authentication", "Invalid signature");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return new JSONObject().put("id", id("airable", "accesstoken", token))
                .put("token", token).put("time", now());
    }

    /**
     * The header is "Basic " + base64(token + ":" + md5(token + secret + time)) for a time near
     * the server's clock.
     */
    private synchronized boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String decoded;
        try {
            decoded = new String(Base64.decode(header.substring(6), Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = decoded.lastIndexOf(':');
        if (colon < 0 || !tokens.contains(decoded.substring(0, colon))) {
            return false;
        }
        String token = decoded.substring(0, colon);
        String hash = decoded.substring(colon + 1);
        long now = now();
        for (long t = now - SIGNATURE_WINDOW; t <= now + SIGNATURE_WINDOW; t++) {
            if (md5(token + secret + t).equals(hash)) {
                return true;
            }
        }
        return false;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- browsing ------------------------------------------------------------------------

    private JSONObject root() throws JSONException {
        JSONArray entries = new JSONArray();
        for (JSONObject service : services) {
            entries.put(summary(service));
        }
        return new JSONObject().put("id", id("airable", "listing", "root")).put("title", "Services")
                .put("url", base).put("content", new JSONObject().put("entries", entries));
    }

    private JSONObject entry(String key, Map<String, String> parms) throws JSONException {
        String svc = serviceName(key);
        JSONObject gate = loginGate(svc);
        if (gate != null) {
            return gate;
        }
        int offset = parms.containsKey("offset") ? Integer.parseInt(parms.get("offset")) : 0;
        String[] parts = key.split("\\.", 3);
        if ("favorites".equals(parts[2]) && "directory".equals(parts[1])) {
            return listing(svc, "favorites", "Favourites", entryUrl(key), favoriteNodes(svc), offset);
        }
        if ("myplaylists".equals(parts[2]) && "directory".equals(parts[1])) {
            List<JSONObject> own = new ArrayList<>();
            for (String id : playlistIds(svc)) {
                own.add(userPlaylistNode(svc, id));
            }
            return listing(svc, "myplaylists", "My playlists", entryUrl(key), own, offset);
        }
        if (parts[2].startsWith("user.") && "playlist".equals(parts[1])) {
            JSONObject playlist = userPlaylistNode(svc, parts[2].substring(5));
            return playlist == null ? error("notfound", "No such playlist") : full(playlist, offset);
        }
        JSONObject node = nodes.get(key);
        if (node == null) {
            return error("notfound", "No such entry");
        }
        if ("service".equals(parts[1])) {
            return serviceIndex(svc, node);
        }
        return full(node, offset);
    }

    private String serviceName(String key) {
        return key.substring(0, key.indexOf('.'));
    }

    /**
     * A service that needs a login answers with its login form or web login notice until the
     * user has logged in.
     */
    private synchronized JSONObject loginGate(String svc) throws JSONException {
        JSONObject service = serviceNode(svc);
        String login = service == null ? null : service.optString("login", null);
        if (login == null || loggedIn.contains(svc)) {
            return null;
        }
        if ("oauth".equals(login)) {
            return message(svc, "oauth", "notice", "Log in",
                    "Please log in to " + service.getString("title") + " on its web page")
                    .put("url", base + "oauth/" + svc);
        }
        return new JSONObject().put("id", id(svc, "form", "login"))
                .put("title", service.getString("title") + " login")
                .put("description", "Log in with your " + service.getString("title") + " account")
                .put("url", base + "login/" + svc)
                .put("fields", new JSONArray()
                        .put(field(svc, "username", "text", "User name", null))
                        .put(field(svc, "password", "password", "Password", null)));
    }

    private JSONObject serviceNode(String svc) throws JSONException {
        for (JSONObject service : services) {
            if (service.getJSONArray("id").getString(0).equals(svc)) {
                return service;
            }
        }
        return null;
    }

    /**
     * The index of a service: its catalog entries, then search, favourites, the user's playlists
     * and, for services with a login, logout.
     */
    private synchronized JSONObject serviceIndex(String svc, JSONObject service) throws JSONException {
        List<JSONObject> children = children(service);
        children.add(directory(svc, "search", "Search", base + "search/" + svc));
        children.add(directory(svc, "favorites", "Favourites", null));
        if (!playlists.get(svc).isEmpty() || service.has("login")) {
            children.add(directory(svc, "myplaylists", "My playlists", null));
        }
        if (service.has("login")) {
            children.add(directory(svc, "logout", "Log out", base + "logout/" + svc));
        }
        return listing(svc, "index", service.getString("title"), entryUrl(key(service)), children, 0);
    }

    private JSONObject directory(String svc, String id, String title, String url) throws JSONException {
        return new JSONObject().put("id", id(svc, "directory", id)).put("title", title)
                .put("url", url == null ? entryUrl(svc + ".directory." + id) : url);
    }

    private List<JSONObject> children(JSONObject node) throws JSONException {
        List<JSONObject> children = new ArrayList<>();
        JSONArray array = node.optJSONArray("children");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject child = array.getJSONObject(i);
            children.add(child.has("ref") ? nodes.get(child.getString("ref")) : child);
        }
        return children;
    }

    private JSONObject listing(String svc, String id, String title, String url, List<JSONObject> entries, int offset)
            throws JSONException {
        return new JSONObject().put("id", id(svc, "listing", id)).put("title", title).put("url", url)
                .put("content", content(entries, url, offset));
    }

    /**
     * One page of entries, with a link to the next page while more are left.
     */
    private JSONObject content(List<JSONObject> entries, String url, int offset) throws JSONException {
        JSONArray page = new JSONArray();
        for (int i = offset; i < entries.size() && i < offset + PAGE_SIZE; i++) {
            JSONObject entry = entries.get(i);
            page.put(entry.has("children") || nodes.containsKey(key(entry)) ? summary(entry) : entry);
        }
        JSONObject content = new JSONObject().put("entries", page);
        if (offset + PAGE_SIZE < entries.size()) {
            content.put("pagination", new JSONObject()
                    .put("next", url + (url.contains("?") ? "&" : "?") + "offset=" + (offset + PAGE_SIZE)));
        }
        return content;
    }

    /**
     * A node as its own reply: a directory becomes a listing, a feed holds its episodes in one
     * nested listing, a program tells its skips.
     */
    private JSONObject full(JSONObject node, int offset) throws JSONException {
        JSONObject reply = summary(node);
        String type = type(node);
        String key = key(node);
        if (!node.has("children")) {
            return reply;
        }
        if ("directory".equals(type)) {
            reply.put("id", id(serviceName(key), "listing", node.getJSONArray("id").getString(2)));
        }
        JSONObject content = content(children(node), reply.getString("url"), offset);
        if ("feed".equals(type)) {
            JSONObject episodes = new JSONObject().put("id", id(serviceName(key), "listing", key + ".episodes"))
                    .put("title", node.getString("title")).put("url", reply.getString("url")).put("content", content);
            content = new JSONObject().put("entries", new JSONArray().put(episodes));
        }
        reply.put("content", content);
        if ("program".equals(type)) {
            synchronized (this) {
                reply.put("skip", new JSONObject().put("available", skips.get(key))
                        .put("status", base + "skip/" + key + "/status").put("url", base + "skip/" + key));
            }
        }
        return reply;
    }

    /**
     * A node as a child entry: its fields with url, images, actions and streams, without its
     * children.
     */
    private JSONObject summary(JSONObject node) throws JSONException {
        String key = key(node);
        String type = type(node);
        String svc = serviceName(key);
        JSONObject reply = new JSONObject();
        for (String name : new String[]{"id", "title", "description", "slogan", "duration", "release"}) {
            if (node.has(name)) {
                reply.put(name, node.get(name));
            }
        }
        reply.put("url", node.has("url") ? node.getString("url") : entryUrl(key));
        for (String name : new String[]{"artist", "album"}) {
            JSONObject ref = node.optJSONObject(name);
            if (ref != null) {
                reply.put(name, new JSONObject().put("id", ref.getJSONArray("id")).put("title", ref.getString("title"))
                        .put("url", entryUrl(key(ref))));
            }
        }
        if (contains(IMAGE_TYPES, type)) {
            reply.put("images", new JSONArray().put(new JSONObject().put("src", base + "image/" + key)
                    .put("width", 300).put("height", 300)));
        }
        if ("playlist".equals(type)) {
            reply.put("tracks", children(node).size());
        }
        JSONArray actions = new JSONArray();
        if (contains(FAVORITE_TYPES, type) && nodes.containsKey(key)) {
            boolean favorite;
            synchronized (this) {
                favorite = favorites.get(svc).contains(key);
            }
            String action = favorite ? "favorite.remove" : "favorite.insert";
            actions.put(action(svc, action, favorite ? "Remove from favourites" : "Add to favourites",
                    base + "favorite/" + (favorite ? "remove" : "insert") + "?ref=" + key));
        }
        if ("track".equals(type) && !"airable".equals(svc)) {
            actions.put(action(svc, "playlist.insert", "Add to playlist", base + "playlist/choose/" + svc + "?ref=" + key));
        }
        JSONArray extra = node.optJSONArray("actions");
        for (int i = 0; extra != null && i < extra.length(); i++) {
            actions.put(extra.get(i));
        }
        if (actions.length() > 0) {
            reply.put("actions", actions);
        }
        JSONArray streams = node.optJSONArray("streams");
        if (streams != null) {
            JSONArray rendered = new JSONArray();
            for (int i = 0; i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                rendered.put(new JSONObject().put("id", id(svc, "stream", key + "." + i))
                        .put("url", base + "stream/" + key + "/" + i)
                        .put("codec", new JSONObject().put("name", stream.getString("codec"))
                                .put("bitrate", stream.getInt("bitrate"))));
            }
            reply.put("streams", rendered);
        }
        return reply;
    }

    private JSONObject action(String svc, String id, String title, String url) throws JSONException {
        return new JSONObject().put("id", id(svc, "action", id)).put("title", title).put("url", url);
    }

    private String entryUrl(String key) {
        return base + "entry/" + key;
    }

    private static boolean contains(String[] values, String value) {
        for (String v : values) {
            if (v.equals(value)) {
                return true;
            }
        }
        return false;
    }

    // --- playing ---------------------------------------------------------------------------

    private JSONObject redirect(String key, String stream) throws JSONException {
        JSONObject node = nodes.get(key);
        if (node == null || node.optJSONArray("streams") == null
                || Integer.parseInt(stream) >= node.getJSONArray("streams").length()) {
            return error("notfound", "No such stream");
        }
        return new JSONObject().put("id", id(serviceName(key), "redirect", key + "." + stream))
                .put("url", base + "media/" + key + "/" + stream + ".mp3");
    }

    /**
     * One second of silent MPEG audio frames (128 kbit/s, 44.1 kHz).
     */
    private static byte[] silence() {
        byte[] frames = new byte[417 * 38];
        for (int i = 0; i < frames.length; i += 417) {
            frames[i] = (byte) 0xFF;
            frames[i + 1] = (byte) 0xFB;
            frames[i + 2] = (byte) 0x90;
        }
        return frames;
    }

    /**
     * The status request only reports the skips left; the skip request uses one.
     */
    private synchronized JSONObject skip(String key, boolean statusOnly) throws JSONException {
        Integer available = skips.get(key);
        if (available == null) {
            return error("notfound", "No such program");
        }
        if (!statusOnly && available > 0) {
            skips.put(key, --available);
        }
        return new JSONObject().put("available", available);
    }

    // --- logins ----------------------------------------------------------------------------

    private synchronized JSONObject login(String svc, Map<String, String> parms) throws JSONException {
        JSONObject user = users.optJSONObject(svc);
        if (user == null || !user.getString("username").equals(parms.get("username"))
                || !user.getString("password").equals(parms.get("password"))) {
            return message(svc, "login", "error", "Login failed", "Wrong user name or password");
        }
        loggedIn.add(svc);
        return serviceIndex(svc, serviceNode(svc));
    }

    /**
     * The web login: a page with an allow link; allowing logs the service in and sends the browser
     * on to the app's "/oauth?code=" address.
     */
    private synchronized Response oauth(String[] path, Map<String, String> parms) {
        if (path.length == 1) {
            String page = oauthCodes.contains(parms.get("code")) ? "Logged in" : "Unknown code";
            return new Response(Response.Status.OK, "text/html", "<html><body>" + page + "</body></html>");
        }
        String svc = path[1];
        if (path.length > 2 && "allow".equals(path[2])) {
            loggedIn.add(svc);
            String code = UUID.randomUUID().toString();
            oauthCodes.add(code);
            Response response = new Response(Response.Status.REDIRECT, "text/html", "");
            response.addHeader("Location", base + "oauth?code=" + code);
            return response;
        }
        return new Response(Response.Status.OK, "text/html", "<html><body><p>Allow the app to use your account?</p>"
                + "<a id=\"allow\" href=\"" + base + "oauth/" + svc + "/allow\">Allow</a></body></html>");
    }

    // --- search ----------------------------------------------------------------------------

    private JSONObject searchForm(String svc) throws JSONException {
        JSONObject gate = loginGate(svc);
        if (gate != null) {
            return gate;
        }
        JSONObject options = new JSONObject().put("all", "All");
        for (String type : SEARCH_TYPES) {
            options.put(type, type);
        }
        return new JSONObject().put("id", id(svc, "form", "search")).put("title", "Search")
                .put("url", base + "search/" + svc + "/results")
                .put("fields", new JSONArray().put(field(svc, "q", "text", "Search for", null))
                        .put(field(svc, "type", "select", "In", null).put("options", options)));
    }

    /**
     * Radios whose title holds the keyword for the radio service; for the others one listing per
     * kind (artists, albums, tracks, playlists), or only the kind asked for.
     */
    private JSONObject searchResult(String svc, Map<String, String> parms) throws JSONException {
        JSONObject gate = loginGate(svc);
        if (gate != null) {
            return gate;
        }
        String keyword = parms.get("q") == null ? "" : parms.get("q").trim().toLowerCase(Locale.ROOT);
        String kind = parms.get("type") == null ? "all" : parms.get("type");
        String url = base + "search/" + svc + "/results?q=" + encode(keyword);
        int offset = parms.containsKey("offset") ? Integer.parseInt(parms.get("offset")) : 0;
        if ("airable".equals(svc)) {
            return listing(svc, "search", "Search", url, matches(svc, "radio", keyword), offset);
        }
        if (!"all".equals(kind)) {
            return listing(svc, "search." + kind, kind, url + "&type=" + kind, matches(svc, kind, keyword), offset);
        }
        List<JSONObject> categories = new ArrayList<>();
        for (String type : SEARCH_TYPES) {
            categories.add(listing(svc, "search." + type, type, url + "&type=" + type, matches(svc, type, keyword), 0));
        }
        return listing(svc, "search", "Search", url, categories, 0);
    }

    private List<JSONObject> matches(String svc, String type, String keyword) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (Map.Entry<String, JSONObject> node : nodes.entrySet()) {
            if (node.getKey().startsWith(svc + "." + type + ".") && !keyword.isEmpty()
                    && node.getValue().getString("title").toLowerCase(Locale.ROOT).contains(keyword)) {
                found.add(node.getValue());
            }
        }
        return found;
    }

    private static String encode(String text) {
        try {
            return java.net.URLEncoder.encode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- favourites and playlists ------------------------------------------------------------

    private synchronized JSONObject favorite(String action, String ref) throws JSONException {
        if (ref == null || !nodes.containsKey(ref)) {
            return error("notfound", "No such entry");
        }
        String svc = serviceName(ref);
        String title = nodes.get(ref).getString("title");
        if ("insert".equals(action)) {
            favorites.get(svc).add(ref);
            return message(svc, "favorite", "notice", "Favourites", title + " was added to your favourites");
        }
        favorites.get(svc).remove(ref);
        return message(svc, "favorite", "notice", "Favourites", title + " was removed from your favourites");
    }

    private synchronized List<JSONObject> favoriteNodes(String svc) {
        List<JSONObject> found = new ArrayList<>();
        for (String key : favorites.get(svc)) {
            found.add(nodes.get(key));
        }
        return found;
    }

    private synchronized List<String> playlistIds(String svc) {
        return new ArrayList<>(playlists.get(svc).keySet());
    }

    /**
     * A user playlist as a catalog node: its tracks carry the action that takes them out of it.
     * Null when there is no such playlist.
     */
    private synchronized JSONObject userPlaylistNode(String svc, String id) throws JSONException {
        UserPlaylist playlist = playlists.get(svc).get(id);
        if (playlist == null) {
            return null;
        }
        JSONArray children = new JSONArray();
        for (String track : playlist.tracks) {
            JSONObject child = new JSONObject(nodes.get(track).toString());
            child.put("actions", new JSONArray().put(action(svc, "playlist.remove", "Remove from playlist",
                    base + "playlist/remove/" + svc + "?playlist=" + id + "&ref=" + track)));
            children.put(child);
        }
        return new JSONObject().put("id", id(svc, "playlist", "user." + id)).put("title", playlist.title)
                .put("children", children)
                .put("actions", new JSONArray().put(action(svc, "playlist.delete", "Delete playlist",
                        base + "playlist/delete/" + svc + "?playlist=" + id)));
    }

    /**
     * choose: the form to pick a playlist, or a new one; add: into an existing one, or the form
     * to name a new one; create: a new playlist with the track; remove and delete.
     */
    private synchronized JSONObject playlist(String step, String svc, Map<String, String> parms) throws JSONException {
        JSONObject gate = loginGate(svc);
        if (gate != null) {
            return gate;
        }
        Map<String, UserPlaylist> own = playlists.get(svc);
        String ref = parms.get("ref");
        UserPlaylist playlist = own.get(parms.get("playlist"));
        switch (step) {
            case "choose": {
                JSONObject options = new JSONObject().put("new", "New playlist");
                for (Map.Entry<String, UserPlaylist> entry : own.entrySet()) {
                    options.put(entry.getKey(), entry.getValue().title);
                }
                return form(svc, "playlist.choose", "Add to playlist", base + "playlist/add/" + svc,
                        field(svc, "playlist", "select", "Playlist", null).put("options", options),
                        field(svc, "ref", "hidden", null, ref));
            }
            case "add":
                if ("new".equals(parms.get("playlist"))) {
                    return form(svc, "playlist.create", "New playlist", base + "playlist/create/" + svc,
                            field(svc, "title", "text", "Name", null), field(svc, "ref", "hidden", null, ref));
                }
                if (playlist == null || !nodes.containsKey(ref)) {
                    return error("notfound", "No such playlist");
                }
                playlist.tracks.add(ref);
                return message(svc, "playlist", "notice", "Playlists",
                        nodes.get(ref).getString("title") + " was added to " + playlist.title);
            case "create": {
                String title = parms.get("title");
                if (title == null || title.trim().isEmpty() || !nodes.containsKey(ref)) {
                    return message(svc, "playlist", "error", "Playlists", "A playlist needs a name");
                }
                UserPlaylist created = new UserPlaylist(title.trim());
                created.tracks.add(ref);
                own.put("mine" + (own.size() + 1) + "-" + UUID.randomUUID().toString().substring(0, 4), created);
                return message(svc, "playlist", "notice", "Playlists", "Playlist " + created.title + " was created");
            }
            case "remove":
                if (playlist == null || !playlist.tracks.remove(ref)) {
                    return error("notfound", "No such track in the playlist");
                }
                return message(svc, "playlist", "notice", "Playlists",
                        nodes.get(ref).getString("title") + " was removed from " + playlist.title);
            case "delete":
                if (playlist == null) {
                    return error("notfound", "No such playlist");
                }
                own.values().remove(playlist);
                return message(svc, "playlist", "notice", "Playlists", "Playlist " + playlist.title + " was deleted");
            default:
                return error("notfound", "Unknown request");
        }
    }

    // --- shapes ----------------------------------------------------------------------------

    private static JSONArray id(String service, String type, String id) {
        return new JSONArray().put(service).put(type).put(id);
    }

    private static JSONObject error(String id, String message) throws JSONException {
        return new JSONObject().put("id", id("airable", "error", id)).put("message", message);
    }

    private static JSONObject message(String svc, String id, String type, String title, String description)
            throws JSONException {
        return new JSONObject().put("id", id(svc, "message", id)).put("type", type).put("title", title)
                .put("description", description);
    }

    private static JSONObject field(String svc, String id, String type, String title, String value)
            throws JSONException {
        JSONObject field = new JSONObject().put("id", id(svc, "field", id)).put("type", type);
        if (title != null) {
            field.put("title", title);
        }
        if (value != null) {
            field.put("value", value);
        }
        return field;
    }

    private static JSONObject form(String svc, String id, String title, String url, JSONObject... fields)
            throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject field : fields) {
            array.put(field);
        }
        return new JSONObject().put("id", id(svc, "form", id)).put("title", title).put("url", url).put("fields", array);
    }
}
