/*
 * Checks that a Movie is built from video JSON and a Channel from a channel XML element. The movie
 * tests cover the localised title, the key order at which reading stops, and values left null. The
 * channel test covers image lookup by type, trimmed info text, and the nulls a bare channel
 * leaves.
 */
package ralretec.com.filmbox.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.config.AppConfigurationTest;

@RunWith(RobolectricTestRunner.class)
public class MovieChannelTest {

    @Test
    public void movieReadsVideoJson() throws Exception {
        // With the country set to DE, title_de supplies title_country.
        AppConfiguration.SharedInstance().country = "DE";
        Movie m = new Movie(new JSONObject("{\"title\":\"T\",\"description\":\"D\",\"id\":\"7\",\"ovp_video_id\":\"o7\","
                + "\"ovp_name\":\"ovp\",\"is_paid\":\"0\",\"custom_attributes\":{\"title_de\":\"Titel\",\"genres_en\":\"Drama,War\","
                + "\"lg_source_url\":\"http://h/erstream/7\",\"duration\":95,\"thumbnail\":\"http://h/7.png\"}}"));
        assertEquals("Titel", m.title_country);
        // The JSON number 95 is kept as the string "95".
        assertEquals("95", m.duration);
        assertEquals("0", m.isPaid);
        assertNull(m.trailer);
    }

    @Test
    public void movieStopsAtFirstMissingRequiredKey() throws Exception {
        // ovp_name is absent here, so reading stops there. is_paid, which comes later, stays null
        // even though the JSON has it, and Id, which was read earlier, is set.
        Movie m = new Movie(new JSONObject("{\"title\":\"T\",\"description\":\"D\",\"id\":\"7\",\"ovp_video_id\":\"o7\","
                + "\"is_paid\":\"1\",\"custom_attributes\":{\"thumbnail\":\"x\"}}"));
        assertEquals("7", m.Id);
        assertNull(m.isPaid);
        assertNull(m.thumbnail);
    }

    @Test
    public void channelReadsXml() throws Exception {
        Channel c = new Channel(AppConfigurationTest.xml("<channel name=\"c1\" display=\"One\" id=\"101\"><images>"
                + "<img type=\"thumb\" src=\"http://h/t.png\"/><img type=\"thumb\" src=\"http://h/t2.png\"/>"
                + "<img type=\"iphoneL\" src=\"http://h/p.png\"/></images><url>http://h/live.m3u8</url>"
                + "<octourl>prirono://h/live</octourl><desc><title>News</title><info>\tAll day\n</info></desc></channel>")
                .getDocumentElement());
        // Both images are of type "thumb", and the later one, t2, is the one kept for that key.
        assertEquals("http://h/t2.png", c.images.get("thumb"));
        assertEquals("prirono://h/live", c.octourl);
        // The tab and newline around the info text are trimmed off.
        assertEquals("All day", c.info);

        Channel bare = new Channel(AppConfigurationTest.xml("<channel name=\"c2\" id=\"102\"><images/><url>u</url></channel>")
                .getDocumentElement());
        // An empty images element gives a null map rather than an empty one, and a missing desc
        // gives null info.
        assertNull(bare.images);
        assertNull(bare.info);
    }
}
