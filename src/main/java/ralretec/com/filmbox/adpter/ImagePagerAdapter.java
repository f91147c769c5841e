/*
 * Pages through slider banners in a ViewPager, one full-size black RelativeLayout per entry with
 * the poster centred at a fixed width. Each page layout is built once, cached by position in
 * imgviewList and re-attached on later instantiateItem calls. destroyItem only detaches a page.
 * Tapping a poster looks the entry up again in the AppConfiguration singleton and opens a browser,
 * the channel screen or the movie detail screen.
 */
package ralretec.com.filmbox.adpter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import ralretec.com.filmbox.channel.ChannelSelectActivity;
import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.config.Common;
import ralretec.com.filmbox.config.ImageElement;
import ralretec.com.filmbox.movie.MovieDetailActivity_nw;

import java.util.ArrayList;

public class ImagePagerAdapter extends PagerAdapter
{
 
   private Context context;
   private ArrayList<ImageElement> imgList;
   private ArrayList<RelativeLayout> imgviewList;
   private ImageLoader imgloader;
   private int width;
    /**
     * Releases cached pages by nulling their slots, keeping the list as long as imgList so
     * instantiateItem rebuilds them.
     */
    public void ClearAll()
    {
        for (int i=0;i<imgviewList.size();i++)
        {

            RelativeLayout layout=imgviewList.get(i);

            imgviewList.set(i,null);
        }
    }
    @Override
    public int getCount() 
    {
        return imgList.size();

    }
    public ImagePagerAdapter(Context context, ArrayList<ImageElement> imgList,ImageLoader imgloader,int width)
    {
        this.width=width;
        this.context = context;
        this.imgList = imgList;
        this.imgviewList=new ArrayList<RelativeLayout>(this.imgList.size());
        this.imgloader=imgloader;
        // One null slot per image, so get and set by position work in instantiateItem.
        for (int i=0;i<this.imgList.size();i++)
          this.imgviewList.add(null);

    }
    @Override
    public boolean isViewFromObject(View view, Object object) 
    {
        // instantiateItem returns the page layout itself, so an identity comparison matches a page
        // to its key.
        return view == ((View)object);  
    }
    @Override
    public Object instantiateItem(ViewGroup container, final int position) 
    {
    	ImageView imageView;
    	RelativeLayout rl;
        if (imgviewList.get(position)==null)
        {
           rl= new RelativeLayout(context);
           rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
           rl.setBackgroundColor(Color.BLACK);
           imageView = new ImageView(context);
           imageView.setScaleType(ImageView.ScaleType.FIT_XY);

           imgloader.displayImage(imgList.get(position).posterUrl,imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // position indexes AppConfiguration.sliderElements here but imgList below, so
                    // both lists must hold the same entries in the same order.
                    AppConfiguration appconfig= AppConfiguration.SharedInstance();

                    ImageElement imgel=appconfig.sliderElements.get(position);
                    if (imgel.isweburl)
                    {
                        // Web slides keep the address in Id, and it is opened with ACTION_VIEW.
                        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(imgel.Id));
                        context.startActivity(viewIntent);
                    }
                    else
                    if (imgel.contentType==Common.ContentType.ContentTypeChannel)
                    {
                        Intent iMovieList = new Intent(context, ChannelSelectActivity.class);
                        // Channel slides pass the Id string under slider_ind, while movie slides
                        // below pass the int position under the same key.
                        iMovieList.putExtra("slider_ind", imgList.get(position).Id );
                        context.startActivity(iMovieList);
                    }
                    else
                      {
                        Intent iMovieList = new Intent(context, MovieDetailActivity_nw.class);
                        iMovieList.putExtra("slider_ind", position);
                        context.startActivity(iMovieList);

                      }
                }
            });
            // The poster takes the constructor's width and the full height, centred, so the black
            // background shows on either side.
            RelativeLayout.LayoutParams limg = new RelativeLayout.LayoutParams(width,RelativeLayout.LayoutParams.MATCH_PARENT);

            limg.addRule(RelativeLayout.CENTER_HORIZONTAL);
           imageView.setLayoutParams(limg);
           rl.addView(imageView);
           imgviewList.set(position,rl);
        }
        else
            rl=imgviewList.get(position);

      
        ((ViewPager) container).addView(rl,0);
       
        // The returned layout is the key later handed to isViewFromObject and destroyItem.
        return rl;
    }
    /**
     * Detaches the page but leaves it in imgviewList, so the next instantiateItem for this
     * position adds the same layout again.
     */
    @Override
   public void destroyItem(ViewGroup container, int position, Object object) 
    {
        ((ViewPager) container).removeView((RelativeLayout) object);
   }

}
