/*
 * Checks that the shared AppConfiguration turns a config document into settings, packages, menu
 * entries and content lists, that a failing menu parse ends in a service-error dialog, and that
 * XML comments between package elements are skipped. ParseAppConfigXml finishes in the background,
 * so the first two tests poll before asserting: each round sleeps 10 ms and idles the Robolectric
 * main looper, so that callbacks posted there get run.
 */
package ralretec.com.filmbox.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.w3c.dom.Document;

import ralretec.com.filmbox.R;

@RunWith(RobolectricTestRunner.class)
public class AppConfigurationTest {

    /**
     * Parses the UTF-8 bytes of a literal with a default DocumentBuilderFactory; it is public and
     * static so that other tests can build their XML input the same way.
     */
    public static Document xml(String text) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void parsesConfigDocumentWithChannelsMenuAndRows() throws Exception {
        AppConfiguration config = AppConfiguration.SharedInstance();
        // Channels are set before the parse so that the menu element whose source is "channels"
        // can take them up as sub-elements, as the assertions below expect.
        config.SetChannels(xml("<channels><channel name=\"c1\" display=\"One\" id=\"101\"><url>http://h/1</url></channel>"
                + "<channel name=\"c2\" display=\"Two\" id=\"102\"><url>http://h/2</url></channel></channels>"));
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals but still has to record that it was called.
        final boolean[] finished = {false};
        config.SetListener(new AppConfiguration.AppConfigListener() {
            public void AppConfigParsingFinished() { finished[0] = true; }
        });
        config.ParseAppConfigXml(xml("<config><app publisher_id=\"P1\" token=\"t\" referrer=\"android\"/>"
                + "<useticket enable=\"1\"/><download disable=\"nobrand\"/>"
                + "<userregister enable=\"1\" device=\"\" packageTariffId=\"5\" vouchercode=\"v\"/>"
                + "<packages><package id=\"10\" name=\"ultimate\"/><package id=\"11\" name=\"kids\"/></packages>"
                + "<menu><el name=\"Drama\" package=\"ultimate\" value=\"drama\" type=\"movie\"/>"
                + "<el name=\"Site\" type=\"web\" value=\"http://h/\"/>"
                + "<el name=\"Channels\" type=\"channel\" source=\"channels\"/></menu>"
                + "<main><el name=\"New\" package=\"kids\" value=\"\" type=\"movie\"/>"
                + "<el name=\"Live\" type=\"channel\"><img thumbnail=\"http://h/c1.jpg\" name=\"c1\" type=\"channel\"/></el></main>"
                + "</config>"), RuntimeEnvironment.getApplication());
        // At most 500 rounds of 10 ms, about five seconds, before the assertion reports that
        // parsing never finished.
        for (int i = 0; i < 500 && !finished[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(finished[0]);
        assertEquals("P1", config.publisher_id);
        assertTrue(config.UseTicket);
        assertEquals("nobrand", config.download);
        // enable="1" on userregister is expected to come back as the int 1, and
        // packageTariffId="5" as 5.
        assertEquals(1, config.userregister);
        assertEquals(5, config.packagetariffId);
        // The lookup ignores case: "KIDS" finds the package named "kids", whose id is 11; an
        // unknown name gives null.
        assertEquals("11", config.GetPackageByName("KIDS").id);
        assertNull(config.GetPackageByName("none"));

        // Index 2 is the "Channels" menu entry, the third el under menu.
        MenuElement channels = config.menu.menuElements.get(2);
        assertEquals(2, channels.SubElements.size());
        // The sub-elements follow the order of the channels: the display name becomes the name,
        // the channel name becomes the value, and the menu entry's name becomes the parent.
        assertEquals("Two", channels.SubElements.get(1).name);
        assertEquals("c2", channels.SubElements.get(1).value);
        assertEquals("Channels", channels.SubElements.get(1).parent);
        // the web item is no list tab: only Drama and the two channels remain
        ArrayList<MenuElement> tabs = config.GetMenuTabsForConfigItem(null);
        // The three tabs are Drama and the two channel sub-elements, and menu order is kept, so
        // Drama is first.
        assertEquals(3, tabs.size());
        assertEquals("Drama", tabs.get(0).name);

        // There is one content list for each el under main: "New" first and "Live" second.
        assertEquals(2, config.contentLists.size());
        ContentListItem live = config.contentLists.get(1);
        assertEquals(Common.ContentType.ContentTypeChannel, live.type);
        // The thumbnail attribute of the img child becomes the poster url.
        assertEquals("http://h/c1.jpg", live.imageElements.get(0).posterUrl);
        // "New" has no img children, so its image list is expected to stay null rather than empty.
        assertNull(config.contentLists.get(0).imageElements);
    }

    @Test
    public void menuParseErrorShowsServiceError() throws Exception {
        // an id list item without its url: fetching the ids throws in the background parse
        AppConfiguration.SharedInstance().ParseAppConfigXml(xml("<config><app publisher_id=\"P1\"/>"
                + "<menu><el name=\"Top\" type=\"movieidlist\" value=\"ids\"/></menu></config>"),
                RuntimeEnvironment.getApplication());
        // Polls until any alert dialog exists, with the same limit of about five seconds.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.service_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void skipsCommentsBetweenConfigElements() throws Exception {
        AppConfiguration config = AppConfiguration.SharedInstance();
        // Takes the packages root element directly, without a full config document; the two
        // comment nodes must not count as packages.
        config.ParsePackages(xml("<packages><!-- shop --><package id=\"10\" name=\"ultimate\"/>"
                + "<!-- children --><package id=\"11\" name=\"kids\"/></packages>").getDocumentElement());
        assertEquals(2, config.packages.size());
        assertEquals("11", config.GetPackageByName("kids").id);
    }
}
