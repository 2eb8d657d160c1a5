/*
 * Parses a DIDL-Lite XML string into a cling DIDLContent holding Container and Item objects, using
 * an Android pull parser. parse walks the top-level events, and parseRootTag checks the namespace
 * of each DIDL-Lite, container or item start tag. For a container or item it builds the object
 * from the tag's attributes and passes the one shared XmlPullParser to a ContainerParser or
 * ItemParser, which reads events up to that element's closing tag. DIDLObjectParser handles the
 * dc: and upnp: child elements common to both, and createResource turns res elements into Res
 * objects. All parsers move the same cursor, so each must return with the cursor on its own end
 * tag, so that the caller's next() carries on from there.
 */
package com.renridor.dlnalib.dms.model;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;

import org.fourthline.cling.model.types.Datatype;
import org.fourthline.cling.model.types.InvalidValueException;
import org.fourthline.cling.support.model.DIDLAttribute;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.DIDLObject.Property.DC;
import org.fourthline.cling.support.model.DIDLObject.Property.DLNA.PROFILE_ID;
import org.fourthline.cling.support.model.DIDLObject.Property.UPNP.*;
import org.fourthline.cling.support.model.Person;
import org.fourthline.cling.support.model.PersonWithRole;
import org.fourthline.cling.support.model.ProtocolInfo;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.StorageMedium;
import org.fourthline.cling.support.model.WriteStatus;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.Item;
import org.seamless.util.Exceptions;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Has no instance fields; every parse call makes its own pull parser and sub-parsers, so calls on
 * one instance don't share parsing state.
 */
public class BrowseResultXmlHelper {
    private static final String TAG = "BrowseResultXmlHelper";
    /**
     * Element names. The matching code compares un-prefixed local names from getName and checks
     * the namespace on its own, so the entries that carry a prefix do not match what the parser
     * reports.
     */
    interface Tag {
        public static final String DIDL_Lite = "DIDL-Lite";
        public static final String container = "container";
        public static final String item = "item";
        public static final String dc_title = "dc:title";
        public static final String dc_creator = "dc:creator";
        public static final String upnp_class = "upnp:class";
        public static final String upnp_artist = "upnp:artist";
        public static final String upnp_album = "upnp:album";
        public static final String upnp_originalTrackNumber = "upnp:originalTrackNumber";
        public static final String upnp_albumArtURI = "upnp:albumArtURI";
        
        public static final String res = "res";
    }
    
    /**
     * The namespace URI values here are also compared against getNamespace in DIDLObjectParser,
     * and xmlns_dlna_value becomes the namespace of the profileID attribute added to album art.
     */
    interface Attribute {
        public static final String xmlns = "xmlns";
        public static final String xmlns_value = "urn:schemas-upnp-org:metadata-1-0/DIDL-Lite";
        
        public static final String xmlns_dc = "xmlns:dc";
        public static final String xmlns_dc_value = "http://purl.org/dc/elements/1.1/";
        
        public static final String xmlns_upnp = "xmlns:upnp";
        public static final String xmlns_upnp_value = "urn:schemas-upnp-org:metadata-1-0/upnp/";
        
        public static final String xmlns_dlna = "xmlns_dlna";
        public static final String xmlns_dlna_value = "urn:schemas-dlna-org:metadata-1-0/";
        
        public static final String id = "id";
        public static final String parentID = "parentID";
        public static final String restricted = "restricted";
        public static final String searchable = "searchable";
        
        public static final String res_importUri = "importUri";
        public static final String res_protocolInfo = "protocolInfo";
        public static final String res_size = "size";
        public static final String res_duration = "duration";
        public static final String res_bitrate = "bitrate";
        public static final String res_sampleFrequency = "sampleFrequency";
        public static final String res_bitsPerSample = "bitsPerSample";
        public static final String res_nrAudioChannels = "nrAudioChannels";
        public static final String res_colorDepth = "colorDepth";
        public static final String res_protection = "protection";
        public static final String res_resolution = "resolution";
        
    }
    
    public BrowseResultXmlHelper() {
        
    }
    
    /**
     * Walks the events up to END_DOCUMENT and sends every start tag it reaches to parseRootTag.
     * Container and item subtrees are read inside parseRootTag, so this loop sees only the events
     * outside them.
     */
    public DIDLContent parse(String didl) throws XmlPullParserException, IOException, DIDLXmlException {
        DIDLContent result = new DIDLContent();
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect the encoding from the byte stream, but the bytes
        // themselves come from String.getBytes with the platform default charset.
        parser.setInput(new ByteArrayInputStream(didl.getBytes()), null);
        int eventType = parser.getEventType();
        do {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                case XmlPullParser.END_DOCUMENT:
                case XmlPullParser.END_TAG:
                    break;
                case XmlPullParser.START_TAG:
                    // For a container or item, parseRootTag returns with the cursor on that
                    // element's end tag, so the next() below moves past the whole subtree.
                    parseRootTag(result, parser);
                    break;
            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);
        
        // Runs after all objects are collected, so that the library can swap the plain Container
        // and Item objects for types chosen from their upnp:class values.
        result.replaceGenericContainerAndItems();
        
        return result;
    }
    
    private void parseRootTag(DIDLContent result, XmlPullParser parser) throws DIDLXmlException, IOException, XmlPullParserException {
        String tag = parser.getName();
        
        // The root element is only checked and makes no object; its children come back through
        // parse's loop as separate START_TAG events.
        if (tag.equals(Tag.DIDL_Lite)) {
            // Needs this exact namespace, trailing slash included. Any other value, or none,
            // throws DIDLXmlException and ends the whole parse.
            if (!"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/".equals(parser.getNamespace())) {
                throw new DIDLXmlException("namespace incorrect");
            }
            return;
        }
        if (tag.equals(Tag.container)) {
            if (!"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/".equals(parser.getNamespace())) {
                throw new DIDLXmlException("namespace incorrect");
            }
            
            // The container is added to the result before its children are read, so the
            // ContainerParser fills in the same instance the result already holds.
            Container container = createContainer(parser);
            result.addContainer(container);
            new ContainerParser(container, parser).run();
            return;
        }
        if (tag.equals(Tag.item)) {
            if (!"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/".equals(parser.getNamespace())) {
                throw new DIDLXmlException("namespace incorrect");
            }
            
            Item item = createItem(parser);
            result.addItem(item);
            new ItemParser(item, parser).run();
            return;
        }
    }
    
    private Container createContainer(XmlPullParser parser) {
        Container container = new Container();
        
        container.setId(parser.getAttributeValue(null, Attribute.id));
        container.setParentID(parser.getAttributeValue(null, Attribute.parentID));
        // An optional childCount such as "12" becomes 12. Non-numeric text throws an unchecked
        // NumberFormatException out of parse, because nothing catches it here.
        String childCountString = parser.getAttributeValue(null, "childCount");
        
        if (childCountString != null) {
            container.setChildCount(Integer.valueOf(childCountString));
        }
        
        // One try block covers both flags, so if reading restricted throws, searchable is skipped
        // too. A null result leaves the Container's default unchanged.
        try {
            Boolean restricted = (Boolean)Datatype.Builtin.BOOLEAN.getDatatype().valueOf(parser.getAttributeValue(null, Attribute.restricted));
            if (restricted != null)
                container.setRestricted(restricted);
            
            Boolean searchable = (Boolean)Datatype.Builtin.BOOLEAN.getDatatype().valueOf(parser.getAttributeValue(null, Attribute.searchable));
            if (searchable != null)
                container.setSearchable(searchable);
        } catch (Exception ex) {
            // Ignore
        }
        
        return container;
    }
    
    private Item createItem(XmlPullParser parser) {
        Item item = new Item();
        
        item.setId(parser.getAttributeValue(null, Attribute.id));
        item.setParentID(parser.getAttributeValue(null, Attribute.parentID));
        
        try {
            Boolean restricted = (Boolean)Datatype.Builtin.BOOLEAN.getDatatype().valueOf(parser.getAttributeValue(null, Attribute.restricted));
            if (restricted != null)
                item.setRestricted(restricted);
        } catch (Exception ex) {
            // Ignore
        }
        
        // refID is set only when the attribute is present.
        String refID = parser.getAttributeValue(null, "refID");
        if (refID != null)
            item.setRefID(refID);
        
        return item;
    }
    
    
	/**
	 * Reads only attributes, so it must run while the cursor is still on the res start tag, before
	 * the callers call nextText. Returns null when the protocolInfo is rejected, and the callers
	 * then drop the element.
	 */
	private Res createResource(XmlPullParser parser) {
		Res res = new Res();
		
		String importUri = parser.getAttributeValue(null, Attribute.res_importUri);
		if (importUri != null) {
			res.setImportUri(URI.create(importUri));
		}
		
		try {
			String protInfoString = parser.getAttributeValue(null, Attribute.res_protocolInfo);
			// A protocolInfo the ProtocolInfo constructor rejects with InvalidValueException is
			// logged, and the resource is dropped.
			res.setProtocolInfo(new ProtocolInfo(protInfoString));
		} catch (InvalidValueException ex) {
			Log.i(TAG, "In DIDLContent, invalid resource protocol info: " + Exceptions.unwrap(ex));
			return null;
		}
		
		// Numeric attributes go through toLongOrNull, so size="abc" stores null instead of failing
		// the parse. duration, protection and resolution are stored as raw strings.
		String size = parser.getAttributeValue(null, Attribute.res_size);
		if (size != null)
			res.setSize(toLongOrNull(size));
		
		String duration = parser.getAttributeValue(null, Attribute.res_duration);
		if (duration != null)
			res.setDuration(duration);
		
		String bitrate = parser.getAttributeValue(null, Attribute.res_bitrate);
		if (bitrate != null) {
			res.setBitrate(toLongOrNull(bitrate));					
		}
		
		String sampleFrequency = parser.getAttributeValue(null, Attribute.res_sampleFrequency);
		if (sampleFrequency != null)
			res.setSampleFrequency(toLongOrNull(sampleFrequency));
		
		String bitsPerSample = parser.getAttributeValue(null, Attribute.res_bitsPerSample);
		if (bitsPerSample != null)
			res.setBitsPerSample(toLongOrNull(bitsPerSample));
		
		String nrAudioChannels = parser.getAttributeValue(null, Attribute.res_nrAudioChannels);
		if (nrAudioChannels != null)
			res.setNrAudioChannels(toLongOrNull(nrAudioChannels));
		
		String colorDepth = parser.getAttributeValue(null, Attribute.res_colorDepth);
		if (colorDepth != null)
			res.setColorDepth(toLongOrNull(colorDepth));
		
		String protection = parser.getAttributeValue(null, Attribute.res_protection);
		if (protection != null)
			res.setProtection(protection);
		
		String resolution = parser.getAttributeValue(null, Attribute.res_resolution);
		if (resolution != null)
			res.setResolution(resolution);
		
		return res;
	}
    
    /**
     * Turns text into a Long, or null when it isn't a valid long: "4096" gives 4096L, while "4k"
     * and null both give null, because Long.valueOf throws NumberFormatException for each.
     */
    private Long toLongOrNull(String sint) {
        Long val = null;
        try {
            val = Long.valueOf(sint);
        } catch (NumberFormatException e) {
            // ignore
        }
        return val;
    }
    
    /**
     * Template for reading one element's subtree from the shared cursor. run sends start tags to
     * parseStartTag and end tags to parseEndTag until ending() accepts an end tag.
     */
    abstract class BaseParser {
        protected XmlPullParser pullParser;
        
        protected BaseParser(XmlPullParser pullParser) {
            this.pullParser = pullParser;
        }
        
        protected void run() throws IOException, XmlPullParserException {
            // Calls next() before the first check so that it steps past the start tag the caller
            // is still on.
            int eventType = pullParser.next();
            do {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        parseStartTag();
                        break;
                    case XmlPullParser.END_TAG:
                        // Returns while still on the accepted end tag, and the caller's own next()
                        // moves past it. That is the rule that lets parsers nest.
                        if (ending()) {
                            return;
                        } else {
                            parseEndTag();
                        }
                        break;
                }
                // Also stops at END_DOCUMENT, so input whose element is never closed ends the loop
                // rather than running past the end of the stream.
                eventType = pullParser.next();
            } while (eventType != XmlPullParser.END_DOCUMENT);
        }
        
        protected abstract void parseStartTag() throws IOException, XmlPullParserException;
        protected abstract void parseEndTag();
        protected abstract boolean ending();
    }
    
    /**
     * Holds the object being filled and maps dc: and upnp: child elements onto its title, creator,
     * class, write status and properties. Subclasses call this first, then handle
     * DIDL-Lite-namespace children such as res and item.
     */
    abstract class DIDLObjectParser<T extends DIDLObject> extends BaseParser {
        
        T didlObject;
        
        protected DIDLObjectParser(T didlObject, XmlPullParser pullParser) {
            super(pullParser);
            this.didlObject = didlObject;
        }
        
        @Override
        protected void parseStartTag() throws IOException, XmlPullParserException {
            // Elements are matched by namespace URI plus local name, and elements in any other
            // namespace are skipped here.
            String namespace = pullParser.getNamespace();
            String name = pullParser.getName();
            
            if (Attribute.xmlns_dc_value.equals(namespace)) {
                if ("title".equals(name)) {
                    // nextText returns the element's text and leaves the cursor on its end tag.
                    // run's next() then moves past that tag, so these end tags never reach
                    // ending().
                    didlObject.setTitle(pullParser.nextText());
                } else if ("creator".equals(name)) {
                    didlObject.setCreator(pullParser.nextText());
                } else if ("description".equals(name)) {
                    didlObject.addProperty(new DC.DESCRIPTION(pullParser.nextText()));
                } else if ("publisher".equals(name)) {
                    didlObject.addProperty(new DC.PUBLISHER(new Person(pullParser.nextText())));
                } else if ("contributor".equals(name)) {
                    didlObject.addProperty(new DC.CONTRIBUTOR(new Person(pullParser.nextText())));
                } else if ("date".equals(name)) {
                    didlObject.addProperty(new DC.DATE(pullParser.nextText()));
                } else if ("language".equals(name)) {
                    didlObject.addProperty(new DC.LANGUAGE(pullParser.nextText()));
                } else if ("rights".equals(name)) {
                    didlObject.addProperty(new DC.RIGHTS(pullParser.nextText()));
                } else if ("relation".equals(name)) {
                    // URI.create throws an unchecked IllegalArgumentException for malformed text,
                    // and nothing in this class catches it.
                    didlObject.addProperty(new DC.RELATION(URI.create(pullParser.nextText())));
                }
            } else if (Attribute.xmlns_upnp_value.equals(namespace)) {
                if ("writeStatus".equals(name)) {
                    String writeStatusString = pullParser.nextText();
                    try {
                        // The text must match a WriteStatus constant name exactly. Otherwise it is
                        // logged and left unset, and the cursor has already moved past the text
                        // either way.
                        didlObject.setWriteStatus(WriteStatus.valueOf(writeStatusString));
                    } catch (Exception ex) {
                        Log.i(TAG, "Ignoring invalid writeStatus value: " + writeStatusString);
                    }
                } else if ("class".equals(name)) {
                    // Attributes are read on the start tag, before nextText moves past it.
                    String className = pullParser.getAttributeValue(null, "name");
                    didlObject.setClazz(new DIDLObject.Class(pullParser.nextText(), className));
                } else if ("artist".equals(name)) {
                    String role = pullParser.getAttributeValue(null, "role");
                    didlObject.addProperty(new ARTIST(new PersonWithRole(pullParser.nextText(), role)));
                } else if ("actor".equals(name)) {
                    String role = pullParser.getAttributeValue(null, "role");
                    didlObject.addProperty(new ACTOR(new PersonWithRole(pullParser.nextText(), role)));
                } else if ("author".equals(name)) {
                    String role = pullParser.getAttributeValue(null, "role");
                    didlObject.addProperty(new AUTHOR(new PersonWithRole(pullParser.nextText(), role)));
                } else if ("producer".equals(name)) {
                    didlObject.addProperty(new PRODUCER(new Person(pullParser.nextText())));
                } else if ("director".equals(name)) {
                    didlObject.addProperty(new DIRECTOR(new Person(pullParser.nextText())));
                } else if ("longDescription".equals(name)) {
                    didlObject.addProperty(new LONG_DESCRIPTION(pullParser.nextText()));
                } else if ("storageUsed".equals(name)) {
                    // Unlike the res attributes, non-numeric text here throws
                    // NumberFormatException, which leaves parse uncaught. The same holds for the
                    // other Long.valueOf and Integer.valueOf elements below.
                    didlObject.addProperty(new STORAGE_USED(Long.valueOf(pullParser.nextText())));
                } else if ("storageTotal".equals(name)) {
                    didlObject.addProperty(new STORAGE_TOTAL(Long.valueOf(pullParser.nextText())));
                } else if ("storageFree".equals(name)) {
                    didlObject.addProperty(new STORAGE_FREE(Long.valueOf(pullParser.nextText())));
                } else if ("storageMaxPartition".equals(name)) {
                    didlObject.addProperty(new STORAGE_MAX_PARTITION(Long.valueOf(pullParser.nextText())));
                } else if ("storageMedium".equals(name)) {
                    didlObject.addProperty(new STORAGE_MEDIUM(StorageMedium.valueOrVendorSpecificOf(pullParser.nextText())));
                } else if ("genre".equals(name)) {
                    didlObject.addProperty(new GENRE(pullParser.nextText()));
                } else if ("album".equals(name)) {
                    didlObject.addProperty(new ALBUM(pullParser.nextText()));
                } else if ("playlist".equals(name)) {
                    didlObject.addProperty(new PLAYLIST(pullParser.nextText()));
                } else if ("region".equals(name)) {
                    didlObject.addProperty(new REGION(pullParser.nextText()));
                } else if ("rating".equals(name)) {
                    didlObject.addProperty(new RATING(pullParser.nextText()));
                } else if ("toc".equals(name)) {
                    didlObject.addProperty(new TOC(pullParser.nextText()));
                } else if ("albumArtURI".equals(name)) {
                    String profileID = null;
                    // Finds the first attribute whose name is profileID, whatever its namespace.
                    // It is read before nextText moves the cursor off the start tag.
                    for (int i = 0; i < pullParser.getAttributeCount(); i++) {
                        if ("profileID".equals(pullParser.getAttributeName(i))) {
                            profileID = pullParser.getAttributeValue(i);
                            break;
                        }
                    }
                    ALBUM_ART_URI albumArtURI = new ALBUM_ART_URI(URI.create(pullParser.nextText()));
                    if (profileID != null) {
                        // The profile id is attached as a dlna-prefixed attribute in the DLNA
                        // metadata namespace.
                        albumArtURI.addAttribute(new PROFILE_ID(new DIDLAttribute(Attribute.xmlns_dlna_value, "dlna", profileID)));
                    }
                    didlObject.addProperty(albumArtURI);
                } else if ("artistDiscographyURI".equals(name)) {
                    didlObject.addProperty(new ARTIST_DISCO_URI(URI.create(pullParser.nextText())));
                } else if ("lyricsURI".equals(name)) {
                    didlObject.addProperty(new LYRICS_URI(URI.create(pullParser.nextText())));
                } else if ("icon".equals(name)) {
                    didlObject.addProperty(new ICON(URI.create(pullParser.nextText())));
                } else if ("radioCallSign".equals(name)) {
                    didlObject.addProperty(new RADIO_CALL_SIGN(pullParser.nextText()));
                } else if ("radioStationID".equals(name)) {
                    didlObject.addProperty(new RADIO_STATION_ID(pullParser.nextText()));
                } else if ("radioBand".equals(name)) {
                    didlObject.addProperty(new RADIO_BAND(pullParser.nextText()));
                } else if ("channelNr".equals(name)) {
                    didlObject.addProperty(new CHANNEL_NR(Integer.valueOf(pullParser.nextText())));
                } else if ("channelName".equals(name)) {
                    didlObject.addProperty(new CHANNEL_NAME(pullParser.nextText()));
                } else if ("scheduledStartTime".equals(name)) {
                    didlObject.addProperty(new SCHEDULED_START_TIME(pullParser.nextText()));
                } else if ("scheduledEndTime".equals(name)) {
                    didlObject.addProperty(new SCHEDULED_END_TIME(pullParser.nextText()));
                } else if ("DVDRegionCode".equals(name)) {
                    didlObject.addProperty(new DVD_REGION_CODE(Integer.valueOf(pullParser.nextText())));
                } else if ("originalTrackNumber".equals(name)) {
                    didlObject.addProperty(new ORIGINAL_TRACK_NUMBER(Integer.valueOf(pullParser.nextText())));
                } else if ("userAnnotation".equals(name)) {
                    didlObject.addProperty(new USER_ANNOTATION(pullParser.nextText()));
                }
            }
        }
        
        /**
         * Left abstract so that each subclass names the end tag that stops its own run.
         */
        protected abstract boolean ending();
    }
    
    
    /**
     * Reads one container element: shared metadata, its res elements, and the item elements inside
     * it, each item read by its own ItemParser.
     */
    class ContainerParser extends DIDLObjectParser<Container> {
        
        /**
         * Shadows the outer TAG only within this class. The Log calls inherited from
         * DIDLObjectParser still use the outer constant.
         */
        static final String TAG = "container";
        
        protected ContainerParser(Container didlObject, XmlPullParser pullParser) {
            super(didlObject, pullParser);
        }
        
        @Override
        protected void parseEndTag() {
            
        }
        
        @Override
        protected void parseStartTag() throws IOException, XmlPullParserException {
            // The shared handling runs first. If it read text, the cursor now sits on that
            // element's end tag, whose dc or upnp namespace fails the check below, so nothing is
            // handled twice.
            super.parseStartTag();
            
            String namespace = pullParser.getNamespace();
            String name = pullParser.getName();
            
            if (!"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/".equals(namespace))
                return;
            if (Tag.item.equals(name)) {
                Item item = createItem(pullParser);
                didlObject.addItem(item);
                // The nested ItemParser stops at the item's own end tag. The container's end tag
                // is still ahead and is left for this parser's ending().
                new ItemParser(item, pullParser).run();
            } else if (Tag.res.equals(name)) {
            	Res res = createResource(pullParser);
            	
            	// A dropped res is skipped without nextText. Its text and end tag then pass
            	// through run's loop, and a res end tag does not satisfy ending(), so parsing goes
            	// on.
            	if (res == null)
            		return;
                
            	// The element text becomes the resource value, and the cursor ends on the res end
            	// tag.
            	String text = pullParser.nextText();
            	res.setValue(text);
            	didlObject.addResource(res);
			}
        }
        
        @Override
        protected boolean ending() {
            String namespace = pullParser.getNamespace();
            
            // Stops only on a DIDL-Lite container end tag. End tags of other names or namespaces
            // go to the empty parseEndTag.
            if ("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/".equals(namespace) && pullParser.getName().equals(Tag.container)) {
                return true;
            }
            return false;
        }
    }
    
    /**
     * Reads one item element: shared metadata through the superclass, plus its res elements.
     */
    class ItemParser extends DIDLObjectParser<Item> {
        
        static final String TAG = "item";
        
        protected ItemParser(Item didlObject, XmlPullParser pullParser) {
            super(didlObject, pullParser);
        }
        
        @Override
        protected void parseEndTag() {
            
        }
        
        @Override
        protected void parseStartTag() throws IOException, XmlPullParserException {
            super.parseStartTag();
            
            String namespace = pullParser.getNamespace();
            String name = pullParser.getName();
            
            if (!"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/".equals(namespace))
                return;
            // A res element is the only DIDL-Lite-namespace child handled for items. Its
            // attributes are read before nextText takes its text as the value.
            if (Tag.res.equals(name)) {
            	Res res = createResource(pullParser);
            	
            	if (res == null)
            		return;
                
            	String text = pullParser.nextText();
            	res.setValue(text);
            	didlObject.addResource(res);
			}
        }
        
        @Override
        protected boolean ending() {
            String namespace = pullParser.getNamespace();
            
            // Stops on the item's closing tag in the DIDL-Lite namespace, which returns control to
            // parseRootTag or to a ContainerParser.
            if ("urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/".equals(namespace) && pullParser.getName().equals(Tag.item))
                return true;
            return false;
        }
    }
}
