/*
 * Checks that SrtParser turns SRT text into cues with times in milliseconds and text lines each
 * followed by "<br />". The input has a leading byte-order mark, which does not stop the first cue
 * from being read. A cue whose number breaks the sequence is dropped, and so is a cue with an
 * unreadable time.
 */
package ralretec.com.filmbox.utility;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;

import org.junit.Test;

public class SrtParserTest {

    @Test
    public void readsCuesInOrderAndDropsMisnumberedOnes() throws Exception {
        String srt = "\ufeff1\n00:00:01,500 --> 00:00:04,000\nHello\nthere\n\n"
                + "7\n00:00:05,000 --> 00:00:06,000\nskipped\n\n"
                + "2\n01:02:03,004 --> 01:02:05,000\nBye\n";
        ArrayList<SrtParser.SrtObj> cues = new SrtParser().ParseSrt(new BufferedReader(new StringReader(srt)));
        assertEquals(2, cues.size());
        assertEquals("Hello<br />there<br />", cues.get(0).Text);
        assertEquals(1500, cues.get(0).pos);
        assertEquals(4000, cues.get(0).posmax);
        // 01:02:03,004 is 3600000 + 120000 + 3000 + 4 = 3723004 ms.
        assertEquals(3723004, cues.get(1).pos);
        assertEquals("Bye<br />", cues.get(1).Text);
    }

    @Test
    public void dropsCueWithUnreadableTime() throws Exception {
        String srt = "1\nxx:00:01,500 --> 00:00:04,000\nHello\n\n2\n00:00:05,000 --> 00:00:06,000\nNext\n\n";
        ArrayList<SrtParser.SrtObj> cues = new SrtParser().ParseSrt(new BufferedReader(new StringReader(srt)));
        // The first cue's time cannot be read, so only cue 2 is kept, starting at 5000 ms.
        assertEquals(1, cues.size());
        assertEquals(5000, cues.get(0).pos);
    }
}
