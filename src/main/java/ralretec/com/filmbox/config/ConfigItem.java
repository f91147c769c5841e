/*
 * Models a configuration entry (name, action, package, value, url, content type, string params and
 * a string list) that can be built from an XML element, copied, or sent through an Android Parcel.
 * writeToParcel and the Parcel constructor share one field order: name, type code, action, value,
 * packageName, url, param count and pairs, then a list flag and the list. Subclasses append their
 * own fields after this layout.
 */
package ralretec.com.filmbox.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ConfigItem implements Parcelable {
	
	public String name;
	public String action;
	public String packageName;
	public String value;
	public HashMap<String, String> params;
	public ArrayList<String> list;
	public String url;
	
	/**
	 * Default type, kept by the XML constructor when the type attribute matches none of its four
	 * names.
	 */
	public Common.ContentType type = Common.ContentType.ContentTypeChannel;
	
	public ConfigItem()
	{
		super();
	}
	
	protected ConfigItem(Parcel in)
	{		
		name = in.readString();
		try {
			// The type is stored as its code; -1 is written for null, and any code that matches no
			// ContentType leaves type null.
			int t = in.readInt();
			type = null;
			for (Common.ContentType ct : Common.ContentType.values()) {
				if (ct.getValue() == t) {
					type = ct;
					break;
				}
			}
		} catch (Exception e) {
			type = null;
		}

		action = in.readString();
		value = in.readString();
		packageName = in.readString();
		url = in.readString();

		// Params that were null or empty are written as count 0 and read back as null, not as an
		// empty map.
		int N = in.readInt();
		params = null;
		if (N > 0) {
			params = new HashMap<String, String>();
			for (int i=0; i<N; i++) {

				String key = in.readString();
				if (key == null) {
					// A null key becomes "key" plus its index, so the third entry becomes "key2";
					// a null value becomes "".
					key = "key"+i;
				}
				String val = in.readString();
				if (val == null) {
					val = "";
				}
				params.put(key, val);
			}
		}
		list = new ArrayList<String>();
		 // The flag is inverted: 0 means a list follows, 1 means the list was null.
		 int nl = in.readInt();
			if (nl == 0) {
				in.readStringList(list);
			}
			else{
				list = null;
			}

	}

	/**
	 * Expects packageName, name, action and value to be non-null on item. An empty action or value
	 * stays null in the copy, and a null list becomes an empty one.
	 */
	public ConfigItem(ConfigItem item){
		this.packageName = new String(item.packageName);
		this.type = item.type;
		this.name = new String(item.name);
		this.url = item.url;
		if (!item.action.isEmpty()) {
			this.action = new String(item.action);
		}
		if (!item.value.isEmpty()) {
			this.value = new String(item.value);
		}
		if (item.params!=null){
			this.params = new HashMap<String, String>(item.params);
		}
		if (item.list!=null){
			this.list = new ArrayList<String>(item.list);
		}
		else {
			this.list = new ArrayList<String>(0);
		}
	}

	/**
	 * DOM getAttribute returns "" for an absent attribute, so missing fields become empty strings;
	 * the type name is matched case-insensitively.
	 */
	public ConfigItem(Node xmlNode) {

		Element el = (Element)xmlNode;

		name = el.getAttribute("name");
		packageName = el.getAttribute("package");
		value = el.getAttribute("value");
		url = el.getAttribute("url");

		action = el.getAttribute("action");

		String cType = el.getAttribute("type");

		if (cType.equalsIgnoreCase("movieidlist")){
			type = Common.ContentType.ContentTypeMovieIdList;
		}
		else if (cType.equalsIgnoreCase("movie")){
			type = Common.ContentType.ContentTypeMovie;
		}
		else if (cType.equalsIgnoreCase("channel")){
			type = Common.ContentType.ContentTypeChannel;
		}
		else if (cType.equalsIgnoreCase("web")){
			type = Common.ContentType.ContentTypeWeb;
		}


	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		out.writeString(name);
		if (type!=null) {
			out.writeInt(type.getValue());
		}
		else {
			out.writeInt(-1);
		}
		out.writeString(action);
		out.writeString(value);
		out.writeString(packageName);
		out.writeString(url);

		 int N = params==null ? 0 : params.size();
		 out.writeInt(N);
		 if (N > 0) {
			 // Entries are written in the map's iteration order; the reader rebuilds a HashMap, so
			 // the order does not matter.
			 Iterator i = params.entrySet().iterator();
		     while (i.hasNext()){
		    	 Map.Entry pair = (Map.Entry)i.next();
		 		 out.writeString((String)pair.getKey());
		 		String val = (String)pair.getValue();
		 		if (val==null) val = "";
		 		out.writeString(val);
		     }
		 }

		if (list==null) {
			out.writeInt(1);
		}
		else {
			out.writeInt(0);
			out.writeStringList(list);
		}

	}
	
	public static final Parcelable.Creator<ConfigItem> CREATOR = new Parcelable.Creator<ConfigItem>() {

	    public ConfigItem createFromParcel(Parcel in) {
	        return new ConfigItem(in);
	    }

	    public ConfigItem[] newArray(int size) {
	        return new ConfigItem[size];
	    }
	};

}
