package ralretec.com.filmbox.objects;

import org.w3c.dom.Element;

/**
 * One child of &lt;packages&gt; in the app configuration, e.g. &lt;package id="10" name="ultimate"/&gt;.
 */
public class Package {

    public String id;
    public String name;

    public Package(Element el)
    {
        id = el.getAttribute("id");
        name = el.getAttribute("name");
    }
}
