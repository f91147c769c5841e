/*
 * Supplies list cells that show poster thumbnails, either for a list of movies or for a list of
 * channels. Each position's row is inflated once and cached in views; for channels its ImageView
 * is also kept in imgviews. Later getView calls return that cached row, so convertView is never
 * used. Images load asynchronously through the shared ImageLoader. A channel adapter can also draw
 * one position as selected.
 */
package ralretec.com.filmbox.adpter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import ralretec.com.filmbox.R;
import ralretec.com.filmbox.objects.Channel;
import ralretec.com.filmbox.objects.Movie;
import ralretec.com.filmbox.utility.Helper;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter 
{

    private Context context;
    private ArrayList<Movie> items;
    private ArrayList<Channel> itemschannel;
    /**
     * One cached row per position, null until getView first builds it; fillviews sizes the list so
     * set(position) works.
     */
    private ArrayList<View> views;
    /**
     * Created only by the channel constructor and left null for movies, so every use checks it
     * first.
     */
    private ArrayList<ImageView> imgviews;
    ImageLoader imgloader;
    int width;
    /**
     * Position drawn with the selected background in channel mode; -1, which the movie constructor
     * keeps, turns both channel backgrounds off.
     */
    int index=-1;
    /**
     * Nulls each slot instead of removing it, so the lists stay as long as getCount and the next
     * getView rebuilds the row.
     */
    public void RemoveAll()
    {
        for (int i=0;i<views.size();i++)
        {
            views.set(i, null);
            // the movie constructor does not create imgviews
            if (imgviews!=null)
                imgviews.set(i, null);
        }
    }

    /**
     * Every poster shows img_empty while loading, for an empty URI and on failure; bitmaps are
     * cached in memory and on disk, decoded as RGB_565 (2 bytes per pixel) and downsampled by a
     * whole-number factor.
     */
    private  DisplayImageOptions GetOptions()
    {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.img_empty)
        .showImageForEmptyUri(R.drawable.img_empty)
                .showImageOnFail(R.drawable.img_empty)
                .cacheInMemory()
                .cacheOnDisc()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
        return options;
        
    }

    /**
     * Channel mode: indx picks the highlighted channel and w becomes each poster's height in
     * pixels.
     */
    public ImageAdapter(Context c,ImageLoader imgloader,int w,ArrayList<Channel> data,int indx) 
    {
    	context = c; 
        this.imgloader=imgloader;
    	itemschannel = data;
        items=null;
        width=w;
        views=new ArrayList<View>(data.size());
        imgviews=new ArrayList<ImageView>(data.size());
        index=indx;
        fillviews();
    }

    public ImageAdapter(Context c,ImageLoader imgloader,ArrayList<Movie> data,int w) 
    {

        context = c;
        this.imgloader=imgloader;
        items= data;
        itemschannel=null;
        width=w;
        views=new ArrayList<View>(data.size());
        fillviews();

    }
    /**
     * Pads views, and imgviews when present, with one null per item, because getView reads and
     * sets slots by position.
     */
    private void fillviews()
    {
        int size;
        if (items!=null)
            size = items.size();
        else
            size=itemschannel.size();
        for (int i=0;i<size;i++)
         views.add(i,null);

        if (imgviews!=null)
        {
            for (int i=0;i<size;i++)
              imgviews.add(i,null);
        }
    }
    public int getCount() 
    {
        return items != null ? items.size():itemschannel.size();
    }

    public Object getItem(int pos) 
    {
        return items != null ? items.get(pos):itemschannel.get(pos);
    }
    public ImageView GetImageView(int pos)
    {
       return imgviews.get(pos);
    }
    public long getItemId(int position)
    {
    	return position;
    }

    /**
     * Builds a row only on the first request for a position; later calls return that same View
     * object.
     */
    public View getView(final int position, View convertView, ViewGroup parent) 
    {
        if (views.get(position)== null)
        {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		    View rowView = inflater.inflate(R.layout.moviemenuimgitem, parent, false);


	        
	        ImageView poster = (ImageView) rowView.findViewById(R.id.moviemenuitem);
            Helper helper= Helper.GetInstnce();
            // Vertical margin scales with the helper's Wrate and is truncated, e.g. Wrate 1.5
            // gives (int)4.5 = 4 px, while the side margins stay 3 px.
            int margin=(int)(helper.Wrate*3);

            poster.setScaleType(ImageView.ScaleType.FIT_XY);

            // Fills the row's width and fixes the height to the width value passed to the
            // constructor.
            LinearLayout.LayoutParams lp= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,(int)(width));
            lp.setMargins(3,margin,3,margin);
            lp.gravity= Gravity.CENTER;
            poster.setLayoutParams(lp);
			
	        
	        if (poster!=null)
	        {

                // Shows the placeholder at once; displayImage then replaces it when the thumbnail
                // arrives.
                poster.setImageResource(R.drawable.img_empty);

                if (items!=null)
                   imgloader.displayImage(items.get(position).thumbnail, poster,GetOptions());
                else
                   imgloader.displayImage(itemschannel.get(position).images.get("thumb"), poster,GetOptions());

                if (index!=-1)
                {
                    if (position==index)
                        poster.setBackgroundResource(R.drawable.channelselectedresource);
                    else
                        poster.setBackgroundResource(R.drawable.channelresource);
                }
	        }
	        if (imgviews!=null)
                imgviews.set(position,poster);

            views.set(position,rowView);

        }
        return views.get(position);
    }
	  
}
