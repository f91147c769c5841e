/*
 * Shows either the user's favourites (`res` 0) or the watching list as a grid of posters. The
 * choice comes from the "res" intent extra. On create it checks for a restored process without
 * menu data and jumps to the splash screen in that case. Otherwise it looks up the views, sets up
 * the image loader and action bar, and fetches details for the stored movie ids through
 * `MovieService`. The listener callbacks pass the results to `UpdateView`, which installs a
 * `MovieAdapter` or shows the no-content text. `onStart` reloads the favourites when their count
 * no longer matches the adapter's.
 */
package ralretec.com.filmbox.movie;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ralretec.com.filmbox.R;
import ralretec.com.filmbox.SplashActivity;
import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.interfaces.IMovieServiceListener;
import ralretec.com.filmbox.objects.Movie;
import ralretec.com.filmbox.utility.Helper;
import ralretec.com.filmbox.utility.MovieService;

import java.util.ArrayList;

public class MovieListActivity extends Activity {
	ImageLoader imageLoader;
	GridView grpSearch;
	ProgressBar pBarSearch;
	TextView txtSearch, txtnocontent;
	Helper helper;
	/**
	 * Set by `CheckAppFailed` when the activity is being abandoned for the splash screen. Later
	 * steps check it so they skip work on a half-built screen.
	 */
	Boolean destroy=false;
	/**
	 * Stays null when `onCreate` bailed out, which makes `onStart` skip the adapter check.
	 */
	Integer res;
	
	@Override
    protected void onStart() {
        super.onStart();
        // Only the favourites screen is refreshed here. For example, if the adapter was built with
        // 4 movies and the favourites list now holds 3, the grid is reloaded.
        if (res!=null && res==0) {
        	MovieAdapter adpt=(MovieAdapter)grpSearch.getAdapter();
        	AppConfiguration config = AppConfiguration.SharedInstance();
	        if ((adpt!=null)&&adpt.count!=config.fav_list.size()) {
				UpdateAdapter();
			}
		}
		
    }
	/**
	 * Hides the grid and shows the progress bar, then requests details for every id in the chosen
	 * list.
	 */
	private void UpdateAdapter() {
		grpSearch.setVisibility(View.GONE);
		pBarSearch.setVisibility(View.VISIBLE);
		AppConfiguration config = AppConfiguration.SharedInstance();
		ArrayList<String> list;
		if (res==0) {
			list=config.fav_list;				
		}
		else {
			list=config.watching_list;	
		}
		// Needs a non-empty list, a connection and a live screen. If any is missing, the
		// no-content message appears at once instead.
		if ((list.size()> 0)&&helper.isOnline(this)&&!destroy) {
			MovieService movservice = new MovieService();
			movservice.SetMovieServiceListener(new IMovieServiceListener() {
	
				@Override
				public void MovieResult(Movie result) {
					// A single result is wrapped in a one-element list so `UpdateView` handles
					// both callbacks the same way.
					ArrayList<Movie> movs=new ArrayList<Movie>(1);
					movs.add(result);
					UpdateView(movs);
					pBarSearch.setVisibility(View.GONE);
					grpSearch.setVisibility(View.VISIBLE);
				}

				@Override
				public void MovieListResult(ArrayList<Movie> result) {
					UpdateView(result);
					pBarSearch.setVisibility(View.GONE);
					grpSearch.setVisibility(View.VISIBLE);
				}

			});
			movservice.GetMovieDetailsRequestWithIds(Getitem(list));

		} else {
			pBarSearch.setVisibility(View.GONE);
			UpdateView(null);
		}
	}
	
	private DisplayImageOptions ImageBuilder() {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.img_empty)
				.showImageForEmptyUri(R.drawable.img_empty)
				.showImageOnFail(R.drawable.img_empty)
				.cacheInMemory()
				.cacheOnDisc()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();	
		return options;
	}
	private ImageLoaderConfiguration GetImgLoaderConfig() {
		ImageLoaderConfiguration config= new ImageLoaderConfiguration.Builder(this)
			.build();
		return config;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Column count depends on screen width, so it is recomputed after rotation.
		UpdateColumbsCount();
	}
	/**
	 * Tags the view with the user id as custom dimension 1 when a user is known, then dispatches
	 * it immediately rather than waiting for the periodic send.
	 */
	public void SendAnalyticsLog(String text) {
		if (!destroy) {
			EasyTracker.getInstance().setContext(getApplicationContext());
	    	Tracker tracker=EasyTracker.getTracker(); 
	    	tracker.setAppScreen(text); 
	    	AppConfiguration cfg=AppConfiguration.SharedInstance();
	    	if (cfg.user!=null&&cfg.user.id!=null) {
	    		tracker.setCustomDimension(1, cfg.user.id);
	    	}
	    	tracker.sendView();
	    	GAServiceManager.getInstance().dispatch();
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mylists);
		// Must run before any view lookup. When it sets `destroy`, the rest of `onCreate` is
		// skipped and the screen fields stay null.
		CheckAppFailed(savedInstanceState);
		if (!destroy) {
			FindView();
			UpdateImageLoader();
			UpdateActionBar();
			Bundle b = getIntent().getExtras();
			// A missing "res" value defaults to 0, which means favourites.
			res = b.getInt("res", 0);
			grpSearch.setColumnWidth(helper.IMAGE_WIDTH_GENRE);
			UpdateSearchText(res);
			UpdateAdapter();
		}
	
	}

	private void UpdateSearchText(int res) {
		String s="mylist";
		if (res==0) {
			s="mylist";				
		}
		else {
			s="watchinglist";	
		}
		
		txtSearch.setText(helper.Translate(s, 0));
		txtSearch.setTextSize(helper.MOVDET_TEXT_BIG_SIZE);
	}
	private void FindView() {
		txtnocontent = (TextView) findViewById(R.id.txtSearchnocontent_list);
		pBarSearch = (ProgressBar) findViewById(R.id.pBarSearch_list);
		pBarSearch.setVisibility(View.VISIBLE);
		grpSearch = (GridView) findViewById(R.id.gridViewSearch_list);
		txtSearch = (TextView) findViewById(R.id.txtSearch_list);
	}

	private void UpdateActionBar() {
		helper = Helper.GetInstnce();
		helper.CustomizeActionBarBasic(this);	
	}

	private void UpdateImageLoader() {
		imageLoader = ImageLoader.getInstance();
		// The `ImageLoader` singleton is initialised once per process; later activities reuse it
		// as is.
		if (!imageLoader.isInited()) {
			ImageBuilder();
			ImageLoader.getInstance().init(GetImgLoaderConfig());
		}
	}

	private void CheckAppFailed(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			System.out.println("saved !!! packages -------------- ");
			AppConfiguration appconfig = AppConfiguration.SharedInstance();
			// a restored activity without loaded menu data goes back to the splash screen
			try {
				appconfig.menu.menuElements.get(0);
			} catch (Exception e) {
				destroy = true;
			}
			if (destroy) {
				Helper helper = Helper.GetInstnce();
				helper.GetData(this);
				Intent nn = new Intent(this, SplashActivity.class);
				nn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(nn);
				helper.ClearData(this);
			}
		}
	}

	/**
	 * An empty or null result shows the translated "no_content" text. Otherwise it builds a fresh
	 * adapter over the result.
	 */
	public void UpdateView(final ArrayList<Movie> result) {
		if (result==null || result.size()<1) {
			txtnocontent.setVisibility(View.VISIBLE);
			grpSearch.setVisibility(View.GONE);
			txtnocontent.setText(helper.Translate("no_content",0));
		} else {
			txtnocontent.setVisibility(View.GONE);
			grpSearch.setVisibility(View.VISIBLE);
			grpSearch.setAdapter(new MovieAdapter(this, result, imageLoader));
			grpSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adpter, View view,
						int position, long itemId) {
					
					Intent iMovieList = new Intent(MovieListActivity.this, MovieDetailActivity_nw.class);
					// The whole list goes as a Serializable extra along with the tapped index, so
					// the detail screen can page through all results.
					iMovieList.putExtra("movies", result);
					iMovieList.putExtra("position", position);
					startActivity(iMovieList);
				}
			});
			
			UpdateColumbsCount();
		}
	}
	private void UpdateColumbsCount() {
		// Uses integer division of screen width by poster width. For example, 1080 / 300 gives 3
		// columns.
		int clmbs=getWindowManager().getDefaultDisplay().getWidth()/helper.IMAGE_WIDTH;
		grpSearch.setNumColumns(clmbs);
		System.out.println(" -- clm -- :: " + clmbs);
	}

	/**
	 * Joins ids with commas and trims the trailing one: ["12","34"] becomes "12,34," and then
	 * "12,34". An empty list would make `substring(0, -1)` throw, which is why `UpdateAdapter`
	 * only calls it with at least one id.
	 */
	private String Getitem(ArrayList<String> list) {
		String ids="";
		for (String s : list) {
			ids+=s+",";
		}
		return ids.substring(0, ids.length()-1);
	}
}
