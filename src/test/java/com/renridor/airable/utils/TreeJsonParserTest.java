/*
 * Checks that `TreeJsonParser` picks the entry class from the second element of the `id` array,
 * and how listings and feeds keep their children. JSON is written with single quotes and turned
 * into double quotes before parsing, so a test value cannot contain an apostrophe. Radio streams
 * are read by a separate detail parse into an existing entry.
 */
package com.renridor.airable.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.renridor.airable.entity.AccessTokenEntry;
import com.renridor.airable.entity.AlbumEntry;
import com.renridor.airable.entity.EpisodeEntry;
import com.renridor.airable.entity.ErrorEntry;
import com.renridor.airable.entity.FeedEntry;
import com.renridor.airable.entity.FormEntry;
import com.renridor.airable.entity.ListingEntry;
import com.renridor.airable.entity.LoginFormEntry;
import com.renridor.airable.entity.MessageEntry;
import com.renridor.airable.entity.ProgramEntry;
import com.renridor.airable.entity.RadioEntry;
import com.renridor.airable.entity.RedirectEntry;
import com.renridor.airable.entity.SearchFormEntry;
import com.renridor.airable.entity.TrackEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TreeJsonParserTest {

    private static Object parse(String json) throws Exception {
        // Every single quote becomes a double quote, including any that sits inside a value.
        return TreeJsonParser.parse(json.replace('\'', '"'));
    }

    @Test
    public void dispatchesOnTheDataTypeOfTheId() throws Exception {
        assertEquals(AccessTokenEntry.class, parse("{'id':['airable','accesstoken','x'],'token':'t','time':1}").getClass());
        assertEquals(ErrorEntry.class, parse("{'id':['airable','error','x'],'message':'no'}").getClass());
        assertEquals(SearchFormEntry.class, parse("{'id':['s','form','search']}").getClass());
        assertEquals(LoginFormEntry.class, parse("{'id':['s','form','login']}").getClass());
        assertEquals(FormEntry.class, parse("{'id':['s','form','playlist.choose']}").getClass());
        assertEquals(RedirectEntry.class, parse("{'id':['s','redirect','x'],'url':'u'}").getClass());
        assertEquals(ProgramEntry.class, parse("{'id':['s','program','x'],'skip':{'available':1,'status':'a','url':'b'}}").getClass());
        // A data type the parser does not handle gives null rather than an entry.
        assertNull(parse("{'id':['s','custom','x']}"));
        assertEquals(EpisodeEntry.class, parse("{'id':['s','feed.episode','e'],'streams':[]}").getClass());
        // A radio whose streams carry no codec still has a best stream, and no MIME type.
        RadioEntry radio = (RadioEntry) parse("{'id':['s','radio','r']}");
        // The stream details are parsed into the radio that already exists, not into a new entry.
        JsonParser.parseRadioEntryDetail("{'id':['s','radio','r'],'streams':[{'id':['s','stream','1'],'url':'u'}]}".replace('\'', '"'), radio);
        assertEquals("", radio.getMimeType());

        MessageEntry message = (MessageEntry) parse("{'id':['s','message','oauth'],'type':'notice','title':'t','description':'d','url':'u'}");
        assertEquals("notice", message.getType());
        assertEquals("d", message.getDescription());
        assertEquals("u", message.getUrl());
    }

    @Test
    public void keepsOnlyBrowsableChildrenAndReadsNestedFeeds() throws Exception {
        // Five children come in: a radio, a form, a sorting, an album with a nested artist and a
        // track with one MP3 stream.
        ListingEntry listing = (ListingEntry) parse("{'id':['s','listing','x'],'content':{'entries':["
                + "{'id':['s','radio','r'],'title':'Radio'},{'id':['s','form','f']},{'id':['s','sorting','o']},"
                + "{'id':['s','album','a'],'artist':{'id':['s','artist','b'],'title':'B'}},"
                + "{'id':['s','track','t'],'streams':[{'id':['s','stream','1'],'url':'u','codec':{'name':'MP3','bitrate':128}}]}],"
                + "'pagination':{'next':'n'}}}");
        // Only the radio, album and track are kept, in their original order; the form and the
        // sorting are dropped.
        assertEquals(3, listing.getList().size());
        assertEquals(RadioEntry.class, listing.getList().get(0).getClass());
        assertEquals("B", ((AlbumEntry) listing.getList().get(1)).getArtistTitle());
        // The track counts as available because it has a stream with a codec.
        assertEquals(true, ((TrackEntry) listing.getList().get(2)).isAvailable());
        assertEquals("n", listing.getPagination().getNext());

        // The feed's single child is a listing; its entries and its pagination are read as the
        // feed's own.
        FeedEntry feed = (FeedEntry) parse("{'id':['s','feed','f'],'content':{'entries':[{'id':['s','listing','e'],"
                + "'content':{'entries':[{'id':['s','episode','1'],'streams':[]}],'pagination':{'next':'p2'}}}]}}");
        // `getID` returns the third element of the `id` array.
        assertEquals("1", feed.getList().get(0).getEntryID().getID());
        assertEquals("p2", feed.getPagination().getNext());
    }
}
