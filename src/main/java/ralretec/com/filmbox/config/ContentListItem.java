/*
 * Extends ConfigItem with a list of ImageElement. The list is appended to the parcel after the
 * parent's fields, as a flag (1 present, 0 null) followed by the list.
 */
package ralretec.com.filmbox.config;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class ContentListItem extends ConfigItem {

	public List<ImageElement> imageElements;

	public ContentListItem() {
		super();
	}

	public ContentListItem(Node doc){
		super(doc);
	}



	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt( imageElements==null ? 0 : 1 );

		if ( imageElements!=null ) {
			// writeList can only write elements that a Parcel knows how to write.
			out.writeList(imageElements);
		}
		else{
			 System.out.println(" imageElements NULL !!!");
		}


	}

	/**
	 * Reads the parent's fields first, mirroring writeToParcel, and restores the list elements
	 * with this class's class loader.
	 */
	private ContentListItem(Parcel in) {
		super(in);
		int nl = in.readInt();
		if (nl == 1) {
			imageElements = new ArrayList<ImageElement>();
			in.readList(this.imageElements,this.getClass().getClassLoader());
		}
		else{
			imageElements = null;
		}
	}

    /**
     * Needed so parcels rebuild this subclass rather than a plain ConfigItem.
     */
    public static final Parcelable.Creator<ContentListItem> CREATOR = new Parcelable.Creator<ContentListItem>() {

        public ContentListItem createFromParcel(Parcel in) {
            return new ContentListItem(in);
        }

        public ContentListItem[] newArray(int size) {
            return new ContentListItem[size];
        }
    };
}
