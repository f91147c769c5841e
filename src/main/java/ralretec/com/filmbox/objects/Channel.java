/*
 * Builds a channel from an XML element: name, display and id attributes, an optional map of image
 * sources keyed by type, the url text, an optional octourl, and an optional title and info from
 * desc. The same fields travel through an Android Parcel. writeToParcel writes them and the
 * private constructor reads them back in the same order, with the image map last as a count
 * followed by key and value pairs.
 */
package ralretec.com.filmbox.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Channel implements Parcelable{
    public String 		name;
    public String 		id;
    public String 		displayName;
    public String 		url;
    public String 		title;
    public String 		info;
    /**
     * Stays null when the element has no images child or that child is empty. After a trip through
     * a Parcel it is always a map, possibly empty.
     */
    public HashMap<String, String>	images;
    public String       octourl;
    public Channel(Element node)
    {
        name 		= node.getAttribute("name");
        displayName = node.getAttribute("display");
        id 			= node.getAttribute("id");
        // getElementsByTagName matches descendants at any depth, so the first images, url, octourl
        // or desc element found anywhere under the node is the one used.
        Element images_elm = (Element)node.getElementsByTagName("images").item(0);
        if(images_elm != null && images_elm.getFirstChild() != null)
        {
            NodeList img_list = images_elm.getElementsByTagName("img");
            images = new HashMap<String, String>();
            for (int i=0; i<img_list.getLength(); i++)
            {
                Element item 	= (Element)img_list.item(i);
                String key 		= item.getAttribute("type");
                String value 	= item.getAttribute("src");
                // A repeated type attribute overwrites the earlier src, so only the last image of
                // each type is kept.
                images.put(key, value);
            }
        }

        // The node must contain a url element, because item(0) yields null without one and
        // getTextContent is called on the result unchecked.
        url			= ((Element)node.getElementsByTagName("url").item(0)).getTextContent();
        if((Element)node.getElementsByTagName("octourl").item(0)  != null)
            octourl			= ((Element)node.getElementsByTagName("octourl").item(0)).getTextContent();

        Element desc = (Element)node.getElementsByTagName("desc").item(0);
        if(desc != null)
        {
            title		= desc.getElementsByTagName("title").item(0).getTextContent();
            info		= desc.getElementsByTagName("info").item(0).getTextContent();
            // Tabs are stripped first and the ends trimmed after, so "\t\tNews\n" becomes "News\n"
            // and then "News".
            info		= info.replace("\t", "").trim();
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }
    public static final Creator<Channel> CREATOR = new Creator<Channel>() {
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {

        out.writeString(name);
        out.writeString(displayName);
        out.writeString(url);
        out.writeString(id);
        out.writeString(title);
        out.writeString(info);
        out.writeString(octourl);

        // a channel without an images element has no image map
        final int N = images == null ? 0 : images.size();
        out.writeInt(N);
        if (N > 0) {
            for (Map.Entry<String, String> entry: images.entrySet())
            {
                out.writeString(entry.getKey());
                String val = entry.getValue();
                if (val == null) val = "";
                out.writeString(val);
            }
        }

    }

    private Channel(Parcel in) {
        name 		= in.readString();
        displayName = in.readString();
        url			= in.readString();
        id			= in.readString();
        title		= in.readString();
        info		= in.readString();
        octourl		= in.readString();

        images = new HashMap<String, String>();
        final int N = in.readInt();
        for (int i = 0; i<N; i++) {
            String key = in.readString();
            // A null key read back becomes "key" plus its index, for example key2 for the third
            // entry, so the entry still lands in the map.
            if (key == null) key = "key" + i;
            String val = in.readString();
            if (val == null) val = "";
            images.put(key, val);
        }
    }
}
