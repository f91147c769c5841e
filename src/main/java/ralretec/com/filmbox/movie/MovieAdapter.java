/*
 * Shows movie posters in a grid. Each row view is built once for its position and kept in `views`,
 * a list that runs parallel to `items`; a null entry means "not built yet". `add`, `addAll` and
 * `remove` change both lists together, so `views` stays the same length as `items`. `getView`
 * inflates a row and sizes the poster from `Helper` measurements. It then asks the shared
 * `ImageLoader` to load the movie's thumbnail, showing a placeholder until the thumbnail arrives.
 */
package ralretec.com.filmbox.movie;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import ralretec.com.filmbox.R;
import ralretec.com.filmbox.objects.Movie;
import ralretec.com.filmbox.utility.Helper;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps one cached row view per movie position, as long as the list has not been reset.
 */
public class MovieAdapter extends ArrayAdapter<Movie> {

	private Context context;
		public ArrayList<Movie> items;
		private static View cnvView;
		private static ImageView poster;
		/**
		 * Holds the movie count at construction time and is not updated by later `add` or `remove`
		 * calls. `MovieListActivity` compares it with the current favourites size.
		 */
		public int count;
		private ArrayList<View> views;
		private ImageLoader imageLoader;
	
		@Override
		public int getCount() {
			// Counts cached slots rather than movies. This stays correct because every mutator
			// keeps both lists the same length.
			return views.size();
		}
		public int GetSize() {
				return items.size();
		}
		@Override
		public void remove(Movie object) {
			System.out.print(" -- Destroy -- remove -- ");
			System.out.print(" -- Destroy -- remove -- ");
			// items is the adapter's backing list, so look the position up before removing
			int index = items.indexOf(object);
			views.remove(index);
			super.remove(object);
		}
		/**
		 * Clears every cached view and drops the movie list itself, so the adapter cannot hand out
		 * movies after this call.
		 */
		public void RemoveAllItem() {
			for (int i = 0; i < views.size(); i++) {
				views.set(i, null);
			}
			items = null;
		}
		/**
		 * Clears cached views in the half-open range [posmin, posmax), so those rows are rebuilt
		 * on their next `getView`. Indexes at or past the end are skipped; for example, with 5
		 * views, `RemoveItem(3, 8)` clears only 3 and 4.
		 */
		public void RemoveItem(int posmin,int posmax) {
			for (int i = posmin; i < posmax; i++) {
				if (i<views.size()) {
					views.set(i, null);
				}
			}
		}
		@Override
		public void add(Movie object) {
			// Does not call the superclass, so each new movie only gets an empty cache slot here.
			items.add(object);
			views.add(null);
		}

		@Override
		public void addAll(Collection<? extends Movie> collection) {
			items.addAll(collection);
			for (int i = 0; i < collection.size(); i++) {
			    views.add(null);
			}

		}
	
		@Override
		public Movie getItem(int position) {
			return items.get(position);
		}
	
		public MovieAdapter(Context context, ArrayList<Movie> items, ImageLoader imageLoader) {
			super(context, R.layout.moviemenuimgitem, items);
			this.context = context;
			this.items = items;
			this.count = items.size();
			this.views = new ArrayList<View>();
			this.imageLoader=imageLoader;
			// Adds one null slot per initial movie. For example, 12 movies give 12 empty slots.
			fillList();
		}
		private void fillList() {
			for (int i = 0; i < count; i++) {
				views.add(null);
			}
		}
		/**
		 * Requests the `img_empty` drawable for the loading, empty-URI and failure states. It
		 * caches in memory and on disc, and decodes at RGB_565 with power-of-two subsampling
		 * (IN_SAMPLE_INT) to keep bitmaps small.
		 */
		private DisplayImageOptions GetOptions() {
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

		public View getView(int position, View convertView, ViewGroup parent) {
			// row views are built once per position and cached in views
			if (views.get(position) == null) {
				View rowView = cnvView;
				if (rowView == null) {
					LayoutInflater vi = (LayoutInflater) context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					Helper helper = Helper.GetInstnce();
					rowView = vi.inflate(R.layout.moviemenuimgitem, parent, false);
					poster=(ImageView)rowView.findViewById(R.id.moviemenuitem);
					// Scales a 5-pixel margin by `Wrate`. For example, a `Wrate` of 1.5 gives
					// (int)7.5 = 7 pixels above and below.
					int margin=(int)(5*helper.Wrate);
					
					// Sets height to width times `IMAGE_RATE`. For example, a width of 200 with a
					// rate of 1.5 gives a 200×300 poster.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(helper.IMAGE_WIDTH_GENRE, (int)(helper.IMAGE_WIDTH_GENRE*helper.IMAGE_RATE) );
					lp.setMargins(0, margin, 0, margin);//left,top right,bottom
				    lp.gravity=Gravity.CENTER;
					poster.setLayoutParams(lp);
					poster.setScaleType(ImageView.ScaleType.FIT_XY);
				} 
				if (poster != null) {
					// Resets to the placeholder first, so the empty image shows until the loader
					// replaces it.
					poster.setImageResource(R.drawable.img_empty);
				}
				if (poster!= null && items != null) {
					imageLoader.displayImage(items.get(position).thumbnail, poster, GetOptions());
				}
				
				views.set(position, rowView);
			}
			return views.get(position);
		}
	}
