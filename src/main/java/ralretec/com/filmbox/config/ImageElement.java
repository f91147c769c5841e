package ralretec.com.filmbox.config;

import java.io.Serializable;

/**
 * One slider slide or one picture tile of a home row.
 */
public class ImageElement implements Serializable {

    private static final long serialVersionUID = 1L;

    public String posterUrl;
    public String name;
    public Common.ContentType contentType;
    public boolean isweburl;
    // Movie id, channel id or web address, depending on contentType and isweburl.
    public String Id;

    public ImageElement()
    {
        super();
    }
}
