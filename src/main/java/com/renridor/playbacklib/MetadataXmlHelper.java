/*
 * Builds one DIDL-Lite document with a single music-track item from a playable's getters. Title,
 * artist, album and album art become child elements when they are present. A res element carries
 * the protocol info, the optional bitrate and duration, and the URI. Any serializer error gives an
 * empty string in place of partial XML.
 */
package com.renridor.playbacklib;

import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

/**
 * Writes DIDL-Lite XML for any playable from its IPlayable getters, for playables that are not
 * DIDL items themselves (e.g. web streams). getMimeType() of such playables is a codec name.
 */
public class MetadataXmlHelper {
    private static final String NAMESPACE = "";

    /**
     * Maps a codec name such as "MP3" to a MIME type; unknown codecs leave the renderer to
     * decide.
     */
    static String toMimeType(String codec) {
        // A missing codec is treated like an unknown one.
        if (codec == null) {
            return "*";
        }
        // Upper-casing makes the match ignore case, so "mp3" and "Mp3" both give "audio/mpeg".
        switch (codec.toUpperCase()) {
            case "MP3":
                return "audio/mpeg";
            case "AAC":
                return "audio/mp4";
            case "FLAC":
                return "audio/x-flac";
            case "WMAV2":
                return "audio/x-ms-wma";
            case "OGG":
            case "VORBIS":
                return "application/ogg";
            default:
                return "*";
        }
    }

    public static String getMetadata(IPlayable playable) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(NAMESPACE, "DIDL-Lite");
            serializer.attribute(NAMESPACE, "xmlns", "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/");
            serializer.attribute(NAMESPACE, "xmlns:upnp", "urn:schemas-upnp-org:metadata-1-0/upnp/");
            serializer.attribute(NAMESPACE, "xmlns:dc", "http://purl.org/dc/elements/1.1/");

            serializer.startTag(NAMESPACE, "item");
            // Without a key the item still gets an id, since the id attribute is always written.
            serializer.attribute(NAMESPACE, "id", playable.getKey() == null ? "1" : playable.getKey());
            serializer.attribute(NAMESPACE, "parentID", "1");
            serializer.attribute(NAMESPACE, "restricted", "1");
            text(serializer, "upnp:class", "object.item.audioItem.musicTrack");
            text(serializer, "dc:title", playable.getTitle());
            // The artist value is written twice, once as the Dublin Core creator and once as the
            // UPnP artist.
            text(serializer, "dc:creator", playable.getArtist());
            text(serializer, "upnp:artist", playable.getArtist());
            text(serializer, "upnp:album", playable.getAlbum());
            text(serializer, "upnp:albumArtURI", playable.getAlbumArt());

            serializer.startTag(NAMESPACE, "res");
            // For example, a codec of "MP3" gives "http-get:*:audio/mpeg:*", and an unknown codec
            // gives "http-get:*:*:*".
            serializer.attribute(NAMESPACE, "protocolInfo", "http-get:*:" + toMimeType(playable.getMimeType()) + ":*");
            // A zero or negative bitrate means it is unknown, so the attribute is left out;
            // duration below is handled the same way.
            if (playable.getBitrate() > 0) {
                serializer.attribute(NAMESPACE, "bitrate", String.valueOf(playable.getBitrate()));
            }
            if (playable.getDuration() > 0) {
                serializer.attribute(NAMESPACE, "duration", TimeUtil.toTimeString(playable.getDuration()));
            }
            // A null URI still writes an empty res element, so the document keeps the same shape.
            serializer.text(playable.getURI() == null ? "" : playable.getURI());
            serializer.endTag(NAMESPACE, "res");
            serializer.endTag(NAMESPACE, "item");

            serializer.endTag(NAMESPACE, "DIDL-Lite");
            serializer.endDocument();
            return writer.toString();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Empty values are left out.
     */
    private static void text(XmlSerializer serializer, String tag, String value) throws IOException {
        // Null is handled like empty, so for example a playable without an album gets no
        // upnp:album element at all.
        if (value == null || value.isEmpty()) {
            return;
        }
        serializer.startTag(NAMESPACE, tag);
        serializer.text(value);
        serializer.endTag(NAMESPACE, tag);
    }
}
