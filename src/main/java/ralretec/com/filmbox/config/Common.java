package ralretec.com.filmbox.config;

public class Common {

    /**
     * Kind of a menu item, home row or slide. The list types (channel, movie, id list) have
     * values below 4, so getValue()>>2 is 0 for them and not for web.
     */
    public static enum ContentType {
        ContentTypeChannel(0),
        ContentTypeMovie(1),
        ContentTypeMovieIdList(2),
        ContentTypeWeb(4);

        private int value;

        private ContentType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        public void setValue(int value)
        {
            this.value = value;
        }
    }
}
