package ralretec.com.filmbox.utility;

/**
 * An SRT timestamp "HH:MM:SS,mmm" in milliseconds; "00:01:02,500" gives 62500.
 */
public class Time {

    public int mseconds;

    public Time()
    {
        mseconds = 0;
    }

    // Throws (NumberFormatException, StringIndexOutOfBoundsException) when the text is no timestamp.
    public Time(String time)
    {
        int hours = Integer.parseInt(time.substring(0, 2));
        int minutes = Integer.parseInt(time.substring(3, 5));
        int seconds = Integer.parseInt(time.substring(6, 8));
        int millis = Integer.parseInt(time.substring(9, 12));
        mseconds = ((hours * 60 + minutes) * 60 + seconds) * 1000 + millis;
    }
}
