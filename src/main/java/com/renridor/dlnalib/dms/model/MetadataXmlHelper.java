/*
 * Builds and reads DIDL-Lite XML describing a single audio item. One getMetadata overload
 * serializes a cling MusicTrack, keeping its ids and writing only the fields that are present. The
 * other serializes a playable and fills the item attributes and class with fixed values.
 * getPlayableFromMetadata walks a DIDL-Lite string with a pull parser and copies title, artist,
 * album, album art, duration and resource URI into a MetadataPlayable, with parseTag handling one
 * start tag at a time. Both writers return an empty string when serialization throws one of the
 * exceptions they catch. The static MIME_TYPES table maps file extensions to MIME types.
 */
package com.renridor.dlnalib.dms.model;

import android.text.TextUtils;
import android.util.Xml;

import com.renridor.dlnalib.dms.MediaServerUtil;
import com.renridor.playbacklib.IPlayable;
import com.renridor.playbacklib.TimeUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.MusicTrack;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MetadataXmlHelper {
    private static final String TAG = "MetadataXmlHelper";

    /**
     * The serializer is given an empty namespace. Prefixed names such as "upnp:class" are written
     * literally, and the xmlns declarations are added as plain attributes on the root.
     */
    public final static String NAMESPACE = "";

    /**
     * Tag names include their prefixes, because the writers emit them as literal names and
     * parseTag rebuilds "prefix:name" before comparing.
     */
    interface Tag {
        String item = "item";
        String upnp_class = "upnp:class";
        String dc_title = "dc:title";
        String dc_creator = "dc:creator";
        String upnp_artist = "upnp:artist";
        String upnp_album = "upnp:album";
        String upnp_originalTrackNumber = "upnp:originalTrackNumber";
        String res = "res";
        String upnp_albumArtURI = "upnp:albumArtURI";
        String DIDL_Lite = "DIDL-Lite";
    }

    interface Attribute {

        // <DIDL-Lite>
        String xmlns = "xmlns";
        String xmlns_value = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite";
        String xmlns_upnp = "xmlns:upnp";
        String xmlns_upnp_value = "urn:schemas-upnp-org:metadata-1-0/upnp/";
        String xmlns_dc = "xmlns:dc";
        String xmlns_dc_value = "http://purl.org/dc/elements/1.1/";
        String xmlns_dlna = "xmlns:dlna";
        String xmlns_dlna_value = "urn:schemas-dlna-org:metadata-1-0/";


        //<item>
        String item_id = "id";
        String item_parentID = "parentID";
        String item_restricted = "restricted";

        // 音频数据
        String res_duration = "duration";
        String res_protocolInfo = "protocolInfo";
        /**
         * This replaces a protocolInfo fourth field of "*" in the MusicTrack writer.
         */
        String res_protocolInfo_dlna_value = "DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01700000000000000000000000000000";
        String res_bitrate = "bitrate";
        String res_sampleFrequency = "sampleFrequency";
        String res_nrAudioChannels = "nrAudioChannels";
        String res_size = "size";

    }

    /**
     * This maps a file extension without the dot, such as "mp3", to its MIME type.
     */
    static HashMap<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        // Tokens are separated by whitespace and arrive in extension/type pairs. The loop below
        // takes two tokens per entry, so the string must keep an even token count.
        StringTokenizer st = new StringTokenizer("" + //
                "css		text/css " + //
                "js			text/javascript " + //
                "htm		text/html " + //
                "html		text/html " + //
                "txt		text/plain " + //
                "asc		text/plain "
                + //
                "gif		image/gif "
                + //
                "jpg		image/jpeg "
                + //
                "jpeg		image/jpeg "
                + //
                "png		image/png "
                + //
                "mp3		audio/mpeg "
                + //
                "wav		audio/wav "
                + //
                "flac		audio/x-flac "
                + //
                "wma		audio/x-ms-wma "
                + //
                "m3u		audio/mpeg-url "
                + //
                "m4a		audio/mp4 "
                + //
                "aac		audio/mp4 "
                + //
                "aiff		audio/x-aiff "
                + //
                "pdf		application/pdf "
                + //
                "doc		application/msword "
                + //
                "ogg		application/ogg "
                + //
                "zip		application/octet-stream "
                + //
                "exe		application/octet-stream "
                + //
                "class		application/octet-stream ");
        while (st.hasMoreTokens())
            MIME_TYPES.put(st.nextToken(), st.nextToken());
    }


    //获取普通音乐列表元数据
    public static String getMetadata(MusicTrack musicTrack) {
        // Holds the resource text written as the body of the res element, or "" when the first
        // resource or its value is absent. Unlike DIDLPlayable, the query string is kept here.
        String mUri;
        //uri
        if (musicTrack.getFirstResource() == null || musicTrack.getFirstResource().getValue() == null) {
            mUri = "";
        } else {
            mUri = musicTrack.getResources().get(0).getValue();
        }
        //id
        String mId = musicTrack.getId();
        //parentID
        String mParentID = musicTrack.getParentID();
        //restricted
        String mRestricted = musicTrack.isRestricted() ? "1" : "0";
        //class
        String mObjectClass = musicTrack.getClazz().getValue();
        //title
        String mTitle = musicTrack.getTitle();
        //albumTitle
        String mAlbumTitle = musicTrack.getAlbum();
        //albumArtURI
        String mAlbumArtUri = null;
        URI uriAlbumArt = musicTrack.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
        if (uriAlbumArt != null) {
            mAlbumArtUri = uriAlbumArt.toString();
        }
        //creator 有可能是NULL
        String mCreator = musicTrack.getCreator();
        // The artist falls back to the creator, and the first upnp:artist replaces it when
        // present. A track with only a creator therefore gets both dc:creator and upnp:artist with
        // the same text.
        String mArtist = musicTrack.getCreator();
        if (musicTrack.getFirstArtist() != null)
            mArtist = musicTrack.getFirstArtist().getName();
        Integer mOriginalTrackNumber = musicTrack.getOriginalTrackNumber();
        // A track without a resource is written without a res element.
        Res res = musicTrack.getFirstResource();
        //protocolInfo
        String mProtocolInfoProtocol = res == null ? null : res.getProtocolInfo().getProtocol().toString();//0
        String mProtocolInfoNetwork = res == null ? null : res.getProtocolInfo().getNetwork(); //1
        String mProtocolInfoContentFormat = res == null ? null : res.getProtocolInfo().getContentFormat();//2
        String mProtocolInfoAdditionalInfo = res == null ? null : res.getProtocolInfo().getAdditionalInfo();//3
        String mProtocolInfoAll = res == null ? null : res.getProtocolInfo().toString();
        // When the fourth protocolInfo field is "*", the first three fields are kept and the DLNA
        // constant is put in its place. For example, "http-get:*:audio/flac:*" becomes
        // "http-get:*:audio/flac:" followed by that constant. Otherwise the track's protocolInfo
        // is written as it stands.
        if ("*".equals(mProtocolInfoAdditionalInfo)) {
            mProtocolInfoAll = mProtocolInfoProtocol + ":" + mProtocolInfoNetwork + ":" + mProtocolInfoContentFormat + ":" + Attribute.res_protocolInfo_dlna_value;
        }
        //bitrate
        Long mBitrate = res == null ? null : res.getBitrate();
        //sampleFrequency
        Long mSampleFrequency = res == null ? null : res.getSampleFrequency();
        //nrAudioChannels
        Long mNrAudioChannels = res == null ? null : res.getNrAudioChannels();
        //size
        Long mSize = res == null ? null : res.getSize();
        //duration
        String mDuration = res == null ? null : res.getDuration();

        // Everything is written into a string buffer, so no output reaches the caller unless the
        // whole document completes.
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(NAMESPACE, Tag.DIDL_Lite);
            serializer.attribute(NAMESPACE, Attribute.xmlns, Attribute.xmlns_value);
            serializer.attribute(NAMESPACE, Attribute.xmlns_upnp, Attribute.xmlns_upnp_value);
            serializer.attribute(NAMESPACE, Attribute.xmlns_dc, Attribute.xmlns_dc_value);
            serializer.attribute(NAMESPACE, Attribute.xmlns_dlna, Attribute.xmlns_dlna_value);

                serializer.startTag(NAMESPACE, Tag.item);
                //id
                serializer.attribute(NAMESPACE, Attribute.item_id, mId);
                //parentID
                serializer.attribute(NAMESPACE, Attribute.item_parentID, mParentID);
                //restricted
                serializer.attribute(NAMESPACE, Attribute.item_restricted, mRestricted);
                {
                    //class
                    serializer.startTag(NAMESPACE, Tag.upnp_class);
                    // The class is always written, while the optional elements below appear only
                    // when their value is present and non-empty.
                    serializer.text(mObjectClass);
                    serializer.endTag(NAMESPACE, Tag.upnp_class);
                    //title
                    if (!TextUtils.isEmpty(mTitle)) {
                        serializer.startTag(NAMESPACE, Tag.dc_title);
                        serializer.text(mTitle);
                        serializer.endTag(NAMESPACE, Tag.dc_title);
                    }
                    if (!TextUtils.isEmpty(mCreator)) {
                        serializer.startTag(NAMESPACE, Tag.dc_creator);
                        serializer.text(mCreator);
                        serializer.endTag(NAMESPACE, Tag.dc_creator);
                    }
                    if (!TextUtils.isEmpty(mArtist)) {
                        serializer.startTag(NAMESPACE, Tag.upnp_artist);
                        serializer.text(mArtist);
                        serializer.endTag(NAMESPACE, Tag.upnp_artist);
                    }
                    if (!TextUtils.isEmpty(mAlbumTitle)) {
                        serializer.startTag(NAMESPACE, Tag.upnp_album);
                        serializer.text(mAlbumTitle);
                        serializer.endTag(NAMESPACE, Tag.upnp_album);
                    }
                    if (mAlbumArtUri != null && !mAlbumArtUri.isEmpty()) {
                        serializer.startTag(NAMESPACE, Tag.upnp_albumArtURI);
                        serializer.text(mAlbumArtUri);
                        serializer.endTag(NAMESPACE, Tag.upnp_albumArtURI);
                    }
                    // The track number is written only when present, so a missing number produces
                    // no element rather than 0.
                    if (mOriginalTrackNumber != null) {
                        serializer.startTag(NAMESPACE, Tag.upnp_originalTrackNumber);
                        serializer.text(mOriginalTrackNumber.toString());
                        serializer.endTag(NAMESPACE, Tag.upnp_originalTrackNumber);
                    }
                    // A track without a resource gets no res element, so its URI, format and
                    // duration are absent from the XML.
                    if (res != null) {
                        serializer.startTag(NAMESPACE, Tag.res);
                        //protocolInfo
                        serializer.attribute(NAMESPACE, Attribute.res_protocolInfo, mProtocolInfoAll);
                        //bitrate
                        if (mBitrate != null && mBitrate.longValue() != 0)
                            serializer.attribute(NAMESPACE, Attribute.res_bitrate, mBitrate.toString());
                        //sampleFrequency
                        if (mSampleFrequency != null)
                            serializer.attribute(NAMESPACE, Attribute.res_sampleFrequency, mSampleFrequency.toString());
                        //nrAudioChannels
                        if (mNrAudioChannels != null)
                            serializer.attribute(NAMESPACE, Attribute.res_nrAudioChannels, mNrAudioChannels.toString());
                        //size
                        if (mSize != null)
                            serializer.attribute(NAMESPACE, Attribute.res_size, mSize.toString());
                        //duration
                        if (!TextUtils.isEmpty(mDuration))
                            serializer.attribute(NAMESPACE, Attribute.res_duration, mDuration);
                        // The URI is the text content of res, which parseTag reads back as the
                        // item's URI.
                        serializer.text(mUri);
                        serializer.endTag(NAMESPACE, Tag.res);
                    }
                }
                serializer.endTag(NAMESPACE, Tag.item);


            serializer.endTag(NAMESPACE, Tag.DIDL_Lite);
            serializer.endDocument();
            return writer.toString();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Describes the playable as one music track with fixed id, parentID and restricted values of
     * "1" and a fixed musicTrack class. Its protocolInfo and size are read through a cast, so the
     * argument must be a DIDLPlayable or a ClassCastException is thrown.
     */
    public static String getMetadata(IPlayable playable) {
        String mUri = playable.getURI();
        String mAlbum = playable.getAlbum();
        String mAlbumArtUri = playable.getAlbumArt();
        String mArtist = playable.getArtist();

        DIDLPlayable didlPlayable = (DIDLPlayable) playable;
        String mProtocolInfo = didlPlayable.getProtocolInfo();
        long mBitrate = playable.getBitrate();
        long mSize = didlPlayable.getSize();


        //duration(秒换成标准显示)
        String mDuration = TimeUtil.toTimeString(playable.getDuration());

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startTag(NAMESPACE, Tag.DIDL_Lite);
            serializer.attribute(NAMESPACE, Attribute.xmlns, Attribute.xmlns_value);
            serializer.attribute(NAMESPACE, Attribute.xmlns_upnp, Attribute.xmlns_upnp_value);
            serializer.attribute(NAMESPACE, Attribute.xmlns_dc, Attribute.xmlns_dc_value);
            serializer.attribute(NAMESPACE, Attribute.xmlns_dlna, Attribute.xmlns_dlna_value);

            serializer.startTag(NAMESPACE, Tag.item);
            //id
            serializer.attribute(NAMESPACE, Attribute.item_id, "1");
            //parentID
            serializer.attribute(NAMESPACE, Attribute.item_parentID, "1");
            //restricted
            serializer.attribute(NAMESPACE, Attribute.item_restricted, "1");

            {
                //class
                serializer.startTag(NAMESPACE, Tag.upnp_class);
                serializer.text("object.item.audioItem.musicTrack");
                serializer.endTag(NAMESPACE, Tag.upnp_class);

                //title
                serializer.startTag(NAMESPACE, Tag.dc_title);
                // Title, creator, artist and album are written unconditionally. Creator and artist
                // both come from getArtist, so they always match.
                serializer.text(playable.getTitle());
                serializer.endTag(NAMESPACE, Tag.dc_title);
                //creator
                serializer.startTag(NAMESPACE, Tag.dc_creator);
                serializer.text(playable.getArtist());
                serializer.endTag(NAMESPACE, Tag.dc_creator);
                //artist
                serializer.startTag(NAMESPACE, Tag.upnp_artist);
                serializer.text(mArtist);
                serializer.endTag(NAMESPACE, Tag.upnp_artist);
                //albumTitle
                serializer.startTag(NAMESPACE, Tag.upnp_album);
                serializer.text(mAlbum);
                serializer.endTag(NAMESPACE, Tag.upnp_album);
                //albumArtURI
                if (mAlbumArtUri != null && !mAlbumArtUri.isEmpty()) {
                    serializer.startTag(NAMESPACE, Tag.upnp_albumArtURI);
                    serializer.text(mAlbumArtUri);
                    serializer.endTag(NAMESPACE, Tag.upnp_albumArtURI);
                }
                {
                    serializer.startTag(NAMESPACE, Tag.res);
                    //protocolInfo
                    serializer.attribute(NAMESPACE, Attribute.res_protocolInfo, mProtocolInfo);
                    //bitrate
                    if (mBitrate != 0)
                        serializer.attribute(NAMESPACE, Attribute.res_bitrate, "" + mBitrate);
                    //size
                    if (mSize != 0)
                        serializer.attribute(NAMESPACE, Attribute.res_size, "" + mSize);

                    //duration
                    serializer.attribute(NAMESPACE, Attribute.res_duration, mDuration);

                    serializer.text(mUri);
                    serializer.endTag(NAMESPACE, Tag.res);
                }
            }
            serializer.endTag(NAMESPACE, Tag.item);

            serializer.endTag(NAMESPACE, Tag.DIDL_Lite);
            serializer.endDocument();

            return writer.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The result keeps the raw input string and is filled as each start tag is visited. A parse or
     * read error returns null instead of a partly filled object.
     */
    public static MetadataPlayable getPlayableFromMetadata(String strInput) {
        MetadataPlayable musicInfo = new MetadataPlayable(strInput);
        XmlPullParser pullParser = Xml.newPullParser();
        try {
            // Passing null as the encoding leaves the parser to take it from the XML declaration
            // or its default.
            pullParser.setInput(new ByteArrayInputStream(strInput.getBytes()), null);
            int event = pullParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG:
                        parseTag(musicInfo, pullParser);
                }
                // parseTag may already have moved onto the element's text, so this next() steps
                // past that text. Tags not listed in parseTag, such as upnp:class, are passed
                // over.
                event = pullParser.next();
            }
            return musicInfo;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static void parseTag(MetadataPlayable playable, XmlPullParser pullParser) throws IOException, XmlPullParserException {
        // The full "prefix:name" form is rebuilt so matching works whether or not the parser
        // splits off prefixes. With a prefix "dc" and name "title" this gives "dc:title". Without
        // a prefix, the name is used as it stands.
        String prefix = pullParser.getPrefix() == null ? "" : pullParser.getPrefix() + ":";
        String name = pullParser.getName();
        String type = prefix + name;

        if (type.equals(Tag.dc_title)) {
            // The parser is moved one event forward to reach the element text. An empty element
            // yields END_TAG instead, so the field keeps its earlier value.
            pullParser.next();
            if (pullParser.getEventType() == XmlPullParser.TEXT) {
                playable.setTitle(pullParser.getText());
            }
        } else if (type.equals(Tag.dc_creator)) {
            pullParser.next();
            if (pullParser.getEventType() == XmlPullParser.TEXT) {
                // dc:creator and upnp:artist both set the artist, so whichever comes later in the
                // document wins. In the XML these writers produce, upnp:artist follows dc:creator.
                playable.setArtist(pullParser.getText());
            }
        } else if (type.equals(Tag.upnp_artist)) {
            pullParser.next();
            if (pullParser.getEventType() == XmlPullParser.TEXT) {
                playable.setArtist(pullParser.getText());
            }
        } else if (type.equals(Tag.upnp_album)) {
            pullParser.next();
            if (pullParser.getEventType() == XmlPullParser.TEXT) {
                playable.setAlbum(pullParser.getText());
            }
        } else if (type.equals(Tag.upnp_albumArtURI)) {
            pullParser.next();
            if (pullParser.getEventType() == XmlPullParser.TEXT) {
                playable.setAlbumArt(pullParser.getText());
            }
        } else if (type.equals(Tag.res)) {
            //duration
            String mDuration = pullParser.getAttributeValue(null, Attribute.res_duration);
            if (mDuration != null) {
                // The fraction is dropped before parsing, as in DIDLPlayable. For example,
                // "0:04:10.000" becomes "0:04:10", which gives 250 seconds.
                int dotIdx = mDuration.indexOf(".");
                if (dotIdx != -1)
                    mDuration = mDuration.substring(0, dotIdx);
                int duration = (int) ModelUtil.fromTimeString(mDuration);
                String durationText = MediaServerUtil.toTimeString(duration);
                playable.setDuration(duration);
                playable.setDurationText(durationText);
            } else {
                // A res without a duration sets both fields explicitly to zero, so a value from an
                // earlier res element does not stay in place.
                playable.setDuration(0);
                playable.setDurationText("00:00:00");
            }
            pullParser.next();
            // The resource URI is the text content of res. An empty res leaves the URI unchanged.
            if (pullParser.getEventType() == XmlPullParser.TEXT) {
                String uri = pullParser.getText();
                playable.setUri(uri);
            }
        }
    }
}
