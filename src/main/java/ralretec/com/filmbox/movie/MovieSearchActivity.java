/*
 * Shows movie search results in a grid for the "search_word" extra. When onCreate is restored from
 * saved state, it checks whether the shared AppConfiguration menu still exists. If the menu is
 * gone, it reloads saved data, relaunches SplashActivity and sets destroy, which then skips
 * analytics, state saving and the search. Otherwise it logs a screen view, builds a ConfigItem
 * filtering by the URL-encoded title, and hands it to MovieService, whose listener fills the grid
 * through UpdateView. Tapping a cell opens MovieDetailActivity_nw with the result list and the
 * tapped position, and the column count follows the screen width.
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
import ralretec.com.filmbox.config.Common;
import ralretec.com.filmbox.config.ConfigItem;
import ralretec.com.filmbox.interfaces.IMovieServiceListener;
import ralretec.com.filmbox.objects.Movie;
import ralretec.com.filmbox.utility.Helper;
import ralretec.com.filmbox.utility.MovieService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class MovieSearchActivity extends Activity{
	GridView grpSearch;
	TextView txtnocontent;
	ProgressBar pBarSearch;
	ImageLoader imageLoader ;
	Helper helper;
	/**
	 * Set in onCreate when restored state finds no menu; while true, state saving, analytics and
	 * the search are all skipped.
	 */
	Boolean destroy = false;
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// Nothing is saved when the activity is already being replaced by the splash screen.
		if(!destroy){
			System.out.println( "onSaveInstanceState ----------------------- ");
	    	outState.putInt("last_index_act",  1);
	    	Helper helper = Helper.GetInstnce();
			helper.SaveData(this);
		}
		super.onSaveInstanceState(outState);
	}
	
	private DisplayImageOptions ImageBuilder(){
		
		// img_empty is used while loading, for empty URIs and on failure; RGB_565 uses 2 bytes per
		// pixel instead of 4 for ARGB_8888.
		DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.img_empty)
		        .showImageForEmptyUri(R.drawable.img_empty).showImageOnFail(R.drawable.img_empty)
		        .cacheInMemory().cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
		return options;
	}
	
	private ImageLoaderConfiguration GetImgLoaderConfig(){
		
		ImageLoaderConfiguration  imgLoaderConfig = new ImageLoaderConfiguration.Builder(this)
			.build();
		return imgLoaderConfig ;
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the column count because rotation changes the display width.
        UpdateColumbsCount();
    }
	
	
	public void SendAnalyticsLog(String logTitle){
		if(!destroy){
			

			EasyTracker.getInstance().setContext(getApplicationContext());
			Tracker tracker =EasyTracker.getTracker();
			tracker.setAppScreen(logTitle);
			AppConfiguration cfg = AppConfiguration.SharedInstance();
			// Custom dimension 1 carries the user id, set only when both the user and the id are
			// present.
			if(cfg.user != null && cfg.user.id != null)
				tracker.setCustomDimension(1, cfg.user.id);
			tracker.sendView();
			
			// Sends queued hits immediately instead of waiting for the next scheduled dispatch.
			GAServiceManager.getInstance().dispatch();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Closes the analytics activity tracking for this screen.
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_search);
		
		if(savedInstanceState != null){
        	System.out.println( "saved !!! packages -------------- ");
        	// If the process was killed the menu is gone; restart from the splash screen
        	AppConfiguration appconfig = AppConfiguration.SharedInstance();
        	try{
        		 // Throws when the menu or its element list is null or empty; any exception counts
        		 // as a killed process.
        		 appconfig.menu.menuElements.get(0);
        	} catch (Exception e) {
				destroy = true;
			}
        	if(destroy){
        		
        		Helper helper = Helper.GetInstnce();
        		helper.GetData(this);
        		Intent nn = new Intent(this,  SplashActivity.class);
        		// CLEAR_TOP removes activities above an existing splash instance in the back
        		// stack.
        		nn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivity(nn);
        		helper.ClearData(this);
        	}
        	
		}
		
		imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, so it is configured only the first time.
		if(!imageLoader.isInited()){
			DisplayImageOptions defaultOptions = ImageBuilder();
			ImageLoaderConfiguration config =  GetImgLoaderConfig();
			ImageLoader.getInstance().init(config);
		}
		
		helper = Helper.GetInstnce();
		helper.CustomizeActionBarBasic(this);
	
		Bundle data =  getIntent().getExtras();
		// A missing search word becomes "", which is still logged and searched.
		String datasearch = data.getString("search_word", "");
		SendAnalyticsLog("Search: "+datasearch);
		
		txtnocontent = (TextView) findViewById(R.id.txtSearchnocontent);
		
		pBarSearch = (ProgressBar) findViewById(R.id.pBarSearch);
		pBarSearch.setVisibility(View.VISIBLE);
		
		grpSearch=(GridView)findViewById(R.id.gridViewSearch);
		grpSearch.setColumnWidth(helper.IMAGE_WIDTH_GENRE);
		
		imageLoader = ImageLoader.getInstance();
		
		TextView txtSearch = (TextView) findViewById(R.id.txtSearch);
		
		txtSearch.setText(helper.Translate("search_word",  0) + " " +datasearch );
		txtSearch.setTextSize(helper.MOVDET_TEXT_BIG_SIZE);
		
		// For Direct search
		if(helper.isOnline(this) && !destroy){
			MovieService movservice = new MovieService();
			movservice.SetMovieServiceListener(new IMovieServiceListener() {

				@Override
				public void MovieResult(Movie result) {
					// A single movie is wrapped in a one-element list so both result kinds go
					// through UpdateView.
					ArrayList<Movie> movs = new ArrayList<Movie>(1);
					movs.add(result);
					UpdateView(movs);
					pBarSearch.setVisibility(View.GONE);
				}

				@Override
				public void MovieListResult(ArrayList<Movie> result) {
					UpdateView(result);
					pBarSearch.setVisibility(View.GONE);
				}
				
			});
			movservice.GetMovieListWithConfigItem(Getitem(datasearch));
		} else {
			UpdateView(new ArrayList<Movie>());
			pBarSearch.setVisibility(View.GONE);
		}
		
	}

	public void UpdateView(ArrayList<Movie> result){
		
		if(result.size()>=1){
			txtnocontent.setVisibility(View.GONE);
			grpSearch.setVisibility(View.VISIBLE);
			grpSearch.setAdapter(new MovieAdapter(this, result, imageLoader));
			grpSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adpter, View view, int position, long arg3) {
					Intent iMovieList = new Intent(MovieSearchActivity.this, MovieDetailActivity_nw.class);
					// Passes the whole result list plus the tapped index rather than just the
					// chosen movie.
					iMovieList.putExtra("movies", result);
					iMovieList.putExtra("position", position);
					startActivity(iMovieList);
				}
			});
			UpdateColumbsCount();
		} else {
			txtnocontent.setVisibility(View.VISIBLE);
			grpSearch.setVisibility(View.GONE);
			txtnocontent.setText(helper.Translate("no_content", 0));
		}
	}
	
	private void UpdateColumbsCount(){
		// Integer division of screen width by image width, e.g. 1080 / 300 gives 3 columns.
		int clmbs = getWindowManager().getDefaultDisplay().getWidth() / (helper.IMAGE_WIDTH);
		grpSearch.setNumColumns(clmbs);
		System.out.println(" -- clm -- :: "+ clmbs);
	}
	
	private ConfigItem Getitem( String datasearch){
		
		ConfigItem item = new ConfigItem();
		
		item.name = datasearch;
		// Searches always use the "ultimate" package and the movie content type.
		item.packageName = "ultimate";
		item.type =Common.ContentType.ContentTypeMovie;
		item.params = new HashMap<String, String>();
		try {
			// Encodes the title for a query string, e.g. "star wars" becomes "star+wars"; if
			// encoding fails the error is only logged and no title filter is added.
			item.params.put("filter_by_title", String.format("%s", URLEncoder.encode(datasearch, "UTF-8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Requests at most 50 records in one page.
		item.params.put("records_per_page", "50");
		
		return item;
	}
	
	
}
