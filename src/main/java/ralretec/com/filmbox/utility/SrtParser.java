/*
 * Parses SubRip subtitle text into caption objects holding the text and the start and end times in
 * milliseconds. Blocks are separated by blank lines. Each block holds a caption number that must
 * equal the next expected number, a timing line whose first and last 12 characters are the times,
 * and text lines joined with <br /> tags. A block failing any check is skipped up to the next
 * blank line, and parsing stops at end of input.
 */
package ralretec.com.filmbox.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

public class SrtParser {
    // Skips a leading byte order mark, if there is one.
    private static void skip(Reader reader) throws IOException {
        // Marking one character lets a first character that is not a BOM be pushed back.
        reader.mark(1);
        char[] possibleBOM = new char[1];
        reader.read(possibleBOM);

        if (possibleBOM[0] != '\ufeff')
            reader.reset();
    }

    public ArrayList<SrtObj> ParseSrt(BufferedReader br) throws IOException {
        // Numbers must run 1, 2, 3 in order. An out-of-order number skips its block without
        // advancing the expected number.
        int captionNumber = 1;
        int lineCounter = 0;
        skip(br);
        String linestr = br.readLine();
        SrtObj srt;
        ArrayList<SrtObj> objs = new ArrayList<SrtObj>();
        while (linestr != null) {
            try {
                srt = new SrtObj();
                Time starttime = new Time();
                Time endtime = new Time();
                linestr = linestr.trim();
                lineCounter++;
                if (linestr.isEmpty() == false) {
                    Boolean allGood = false;
                    try {
                        int num = Integer.parseInt(linestr);
                        if (num == captionNumber)
                            captionNumber++;
                        else
                            throw new Exception();
                        allGood = true;
                    } catch (Exception e) {
                    }

                    if (allGood) {
                        lineCounter++;
                        try {

                            linestr = br.readLine();
                            linestr = linestr.trim();
                            // For example, "00:00:01,000 --> 00:00:04,000" yields 00:00:01,000 and
                            // 00:00:04,000. A missing or too-short line fails the block.
                            String start = linestr.substring(0, 12);
                            String end = linestr.substring(linestr.length() - 12, linestr.length());
                            starttime = new Time(start);
                            endtime = new Time(end);
                        } catch (Exception e) {
                            allGood = false;
                        }
                    }


                    if (allGood) {
                        lineCounter++;
                        linestr = br.readLine().trim();
                        String text = "";
                        while (linestr.isEmpty() == false) {
                            // A <br /> follows every line, so the text always ends with one; end
                            // of input counts as a blank line.
                            text += linestr + "<br />";
                            linestr = br.readLine();
                            linestr = linestr == null ? "" : linestr.trim();
                            lineCounter++;
                        }


                        srt.Text = text;
                        srt.pos = starttime.mseconds;
                        srt.posmax = endtime.mseconds;
                        objs.add(srt);
                    }


                    // After a failed check, lines are skipped up to the next blank one.
                    while (linestr.isEmpty() == false) {
                        linestr = br.readLine().trim();
                        lineCounter++;
                    }
                }
                linestr = br.readLine();
            } catch (NullPointerException e1) {
                break;
            }
        }
        return objs;
    }

    public class SrtObj {
        public String Text;
        /**
         * pos and posmax are the start and end times in milliseconds.
         */
        public int pos;
        public int posmax;
    }
}
