/*
 * Serves media files over HTTP for content published by the MediaServer singleton. serve decodes
 * the request path and resolves it to a ContentNode. Only for a MusicTrack item or a MusicAlbum
 * container does it stream the node's filesystem path through serveFile; every other request gets
 * 404. serveFile handles single byte ranges, ETags and If-None-Match, and picks the MIME type from
 * MediaServer.MIME_TYPES by file extension.
 */
package com.renridor.dlnalib.dms;

import com.renridor.dlnalib.LogUtil;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.fourthline.cling.support.model.container.MusicAlbum;
import org.fourthline.cling.support.model.item.MusicTrack;

public class ContentHttpServer extends NanoHTTPD {
    private final static String TAG = ContentHttpServer.class.getSimpleName();
    /**
     * Root passed to serveFile; because it is "/", a node's full path resolves as an absolute file
     * path.
     */
    private File myRootDir = new File("/");

    private static final String MIME_DEFAULT_BINARY = "application/octet-stream";

    public ContentHttpServer(int port) {
        super(port);
    }

    public ContentHttpServer(String hostname, int port) {
        super(hostname, port);
    }


    @Override
    public Response serve(IHTTPSession session) {
        // Headers and parameters are only logged here; the node lookup uses the decoded path
        // alone.
        Method method = session.getMethod();
        String uri = session.getUri();
        LogUtil.d(TAG, method + " '" + uri + "' ");
        Map<String, String> headers = session.getHeaders();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            LogUtil.v(TAG, "  HDR: '" + entry.getKey() + "' = '" + entry.getValue() + "'");
        }

        Map<String, String> parms = session.getParms();
        for (Map.Entry<String, String> entry : parms.entrySet()) {
            LogUtil.v(TAG, "  PRM: '" + entry.getKey() + "' = '" + entry.getValue() + "'");
        }

        String decodeUri;
        try {
            // Decoding turns "%20" and also "+" into a space, so the node key is matched in
            // unescaped form.
            decodeUri = URLDecoder.decode(uri, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, Response.Status.NOT_FOUND.getDescription());
        }

        // Null before the media server exists, in which case every request gets 404.
        MediaServer server = MediaServer.getInstance();
        if (server == null) {
            return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, Response.Status.NOT_FOUND.getDescription());
        }

        ContentNode contentNode = server.getNode(decodeUri);
        if (contentNode == null) {
            return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, Response.Status.NOT_FOUND.getDescription());
        }

        // Both branches hand serveFile the node's stored full path; which file that is depends on
        // how the node was built.
        if (contentNode.isItem() && contentNode.getItem() instanceof MusicTrack) {
            return serveFile(contentNode.getFullPath(), myRootDir, session.getHeaders());
        } else if (!contentNode.isItem() && contentNode.getContainer() instanceof MusicAlbum) {
            return serveFile(contentNode.getFullPath(), myRootDir, session.getHeaders());
        } else {
            return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, Response.Status.NOT_FOUND.getDescription());
        }
    }

    @Deprecated
    private Response serveImage(String url) {
        MediaServer server = MediaServer.getInstance();
        if (server == null) {
            return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, Response.Status.NOT_FOUND.getDescription());
        }

        InputStream inputStream = server.getAlbumArt(url);
        if (inputStream == null) {
            return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, Response.Status.NOT_FOUND.getDescription());
        }

        Response res;
        try {
            res = new Response(Response.Status.OK, "image/jpeg", inputStream);
            res.addHeader("Content-Length", "" + inputStream.available());
            res.addHeader("ETag", Integer.toHexString(url.hashCode()));
        } catch (IOException ioe) {
            res = new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, Response.Status.NOT_FOUND.getDescription());
        }

        return res;
    }

    /**
     * Every outcome from here, errors included, leaves with the header Accept-Ranges: bytes.
     */
    private Response serveFile(String uri, File wwwroot, Map<String, String> header) {
        // Make sure we won't die of an exception later
        if (!wwwroot.isDirectory()) {
            return new Response(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, Response.Status.INTERNAL_ERROR.getDescription());
        }

        if (uri == null || uri.equals("")) {
            return new Response(Response.Status.FORBIDDEN, MIME_PLAINTEXT, Response.Status.FORBIDDEN.getDescription());
        }

        // Remove URL arguments
        uri = uri.trim().replace(File.separatorChar, '/');
        // Everything from the first '?' on is dropped, so "a.mp3?x=1" becomes "a.mp3".
        if (uri.indexOf('?') >= 0) {
            uri = uri.substring(0, uri.indexOf('?'));
        }

        // Joins the root and the path; with root "/", the path "/music/a.mp3" names the file
        // /music/a.mp3.
        File f = new File(wwwroot, uri);

        // File was not found
        if (!f.exists()) {
            return new Response(Response.Status.NOT_FOUND, MIME_PLAINTEXT, Response.Status.NOT_FOUND.getDescription());
        }

        if (f.isDirectory()) {
            return new Response(Response.Status.FORBIDDEN, MIME_PLAINTEXT, Response.Status.FORBIDDEN.getDescription());
        }

        Response response;
        // Get MIME type from file name extension, if possible
        String mime = null;
        try {
            // The extension is taken after the last dot of the canonical path and lowercased, so
            // "/music/Song.MP3" looks up "mp3". An unknown or missing extension falls back to
            // application/octet-stream.
            int dot = f.getCanonicalPath().lastIndexOf('.');
            if (dot >= 0) {
                mime = MediaServer.MIME_TYPES.get(f.getCanonicalPath().substring(dot + 1).toLowerCase());
            }
            if (mime == null) {
                mime = MIME_DEFAULT_BINARY;
            }

            // Support (simple) skipping:
            long startFrom = 0;
            long endAt = -1;
            // Header keys are read in lowercase, the form in which NanoHTTPD stores them.
            String range = header.get("range");

            // The ETag changes whenever the path, modification time or length changes; it is a hex
            // hash of those values, not a digest of the content.
            String etag = Integer.toHexString((f.getAbsolutePath() + f.lastModified() + "" + f.length()).hashCode());
            if (range != null) {
                // Only the "start-end" form is parsed. For "bytes=100-" the start parses to 100,
                // the empty end throws NumberFormatException, which is ignored, and endAt stays
                // -1. For "bytes=-500" the dash is at index 0, so nothing is parsed and the range
                // stays at 0 and -1; the same happens when the header lacks "bytes=".
                if (range.startsWith("bytes=")) {
                    range = range.substring("bytes=".length());
                    int minus = range.indexOf('-');
                    try {
                        if (minus > 0) {
                            startFrom = Long.parseLong(range.substring(0, minus));
                            endAt = Long.parseLong(range.substring(minus + 1));
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }

            // Change return code and add Content-Range header when skipping is
            // requested
            long fileLen = f.length();
            // Parsing never yields a negative start, because the text before the first dash holds
            // no minus sign. Any Range header therefore ends in 206 or 416; for example,
            // "bytes=-500" on a 1000-byte file serves bytes 0-999.
            if (range != null && startFrom >= 0) {
                // A start at or beyond the end of the file gets 416, with Content-Range "bytes
                // 0-0/" plus the file length.
                if (startFrom >= fileLen) {
                    response = new Response(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, Response.Status.RANGE_NOT_SATISFIABLE.getDescription());
                    response.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                    response.addHeader("ETag", etag);
                } else {
                    if (endAt < 0 || endAt >= fileLen) {
                        // An open end, or one past the file, means the last byte: for a 1000-byte
                        // file, "bytes=100-" serves bytes 100-999, which is 900 bytes.
                        endAt = fileLen - 1;
                    }
                    // For "bytes=200-299" on a 1000-byte file this gives 100 bytes. An end before
                    // the start would give a negative length, which is clamped to 0.
                    long newLen = endAt - startFrom + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }

                    final long dataLen = newLen;
                    // available is overridden to report the length of the requested slice instead
                    // of the bytes left in the file, truncated to int.
                    FileInputStream fis = new FileInputStream(f) {
                        @Override
                        public int available() throws IOException {
                            return (int) dataLen;
                        }
                    };

                    // Moves the stream to the range start before the response takes it over.
                    fis.skip(startFrom);
                    response = new Response(Response.Status.PARTIAL_CONTENT, mime, fis);
                    response.addHeader("Content-Length", "" + dataLen);
                    response.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    response.addHeader("ETag", etag);
                }
            } else {
                // Conditional requests are honored only when there is no Range header; a matching
                // ETag returns 304 with a text body instead of the file.
                if (etag.equals(header.get("if-none-match"))) {
                    response = new Response(Response.Status.NOT_MODIFIED, mime, Response.Status.NOT_MODIFIED.getDescription());
                } else {
                    FileInputStream fis = new FileInputStream(f);
                    response = new Response(Response.Status.OK, mime, fis);
                    response.addHeader("Content-Length", "" + fileLen);
                    response.addHeader("ETag", etag);
                }
            }
        } catch (IOException ioe) {
            // Any IOException while resolving the path, opening the file or skipping ahead becomes
            // 403.
            response = new Response(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: Reading file failed.");
        }

        response.addHeader("Accept-Ranges", "bytes");
        return response;
    }

}
