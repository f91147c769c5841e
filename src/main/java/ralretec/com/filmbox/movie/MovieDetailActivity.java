/*
 * Shows one movie from a list in detail and lets the user switch to another list entry, play the
 * current one, or open a genre's listing. onCreate takes the list and starting index from intent
 * extras or saved state, or, when a "slider_ind" extra is present, builds the list from two
 * chained MovieService requests. ChangeCurrentitem fills the poster, texts and genres for one
 * movie. RunOtherProc does the same work and also builds the thumbnail strip or grid, wires the
 * play button and sizes the layout. The movies list and the lastind index are the shared state:
 * thumbnail taps change lastind, the play button and onStart read it, and onSaveInstanceState
 * stores both.
 */
package ralretec.com.filmbox.movie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import ralretec.com.filmbox.R;
import ralretec.com.filmbox.SplashActivity;
import ralretec.com.filmbox.adpter.ImageAdapter;
import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.config.ImageElement;
import ralretec.com.filmbox.interfaces.ILoginAndPromoListener;
import ralretec.com.filmbox.interfaces.IMovieServiceListener;
import ralretec.com.filmbox.objects.Movie;
import ralretec.com.filmbox.register.RegisterHome;
import ralretec.com.filmbox.utility.Helper;
import ralretec.com.filmbox.utility.MovieService;
import ralretec.com.filmbox.utility.RequestUtility;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Layout views are looked up by id on every use rather than kept in fields, so each method works
 * against whichever layout (portrait or landscape) is currently set.
 */
public class MovieDetailActivity extends Activity {

    /**
     * Set in onCreate before anything else runs; every click handler and layout method reads it,
     * so none of them may run before onCreate.
     */
    Helper helper;
    /**
     * List behind the thumbnail strip or grid; it is filled from the "movies" extra, from saved
     * state, or from the slider service results, and saved under "last_movies".
     */
    ArrayList<Movie> movies;
    /**
     * Index into movies of the movie on screen; ChangeCurrentitem sets it, the play button
     * requests details for it, onStart scrolls to it, and it is saved under "last_index".
     */
    int lastind = 0;
    /**
     * Becomes true when a restore finds the app menu missing; it then stops analytics hits and
     * stops onSaveInstanceState from calling helper.SaveData.
     */
    private boolean destroy=false;

    /**
     * Same singleton that onCreate assigns again before first use.
     */
    protected ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Names the analytics screen, adds the user id as custom dimension 1 when one is known, sends
     * the view and then dispatches at once instead of waiting for the next batch.
     */
    public void SendAnalyticsLog(String text) {

        if (destroy) return;

        EasyTracker.getInstance().setContext(this.getApplicationContext());
        Tracker tracker = EasyTracker.getTracker();
        tracker.setAppScreen(text);
        AppConfiguration cfg = AppConfiguration.SharedInstance();

        // The user object can be null before login, and a user can lack an id, so both are checked
        // before the dimension is set.
        if(cfg.user != null && cfg.user.id != null){
            tracker.setCustomDimension(1, cfg.user.id);
        }

        tracker.sendView();
        GAServiceManager.getInstance().dispatch();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Reports the stop to EasyTracker so its activity tracking sees this screen leave.
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Placeholder image for stub, empty URI and failure, memory and disk caching, and RGB_565
     * bitmaps, which take two bytes per pixel instead of four.
     */
    private DisplayImageOptions ImageBuilder() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.img_empty)
                .showImageForEmptyUri(R.drawable.img_empty)
                .showImageOnFail(R.drawable.img_empty)
                .cacheInMemory()
                .cacheOnDisc()
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        return options;
    }

    /**
     * Library defaults tied to this context; the shared ImageLoader must be initialised with a
     * configuration before displayImage is called.
     */
    private ImageLoaderConfiguration GetImgLoaderConfig() {
        return new ImageLoaderConfiguration.Builder(this)
                .build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        helper = Helper.GetInstnce();
        setContentView(R.layout.activity_moviedetail);

        // A non-null bundle means the activity is being rebuilt, for example after rotation or
        // after the process was killed.
        if(savedInstanceState!=null)
        {
            System.out.println("saved !!! packages -------------- ");

            AppConfiguration appconfig = AppConfiguration.SharedInstance();

            // Fails when the app state was lost and the menu was never loaded
            try {
                appconfig.menu.menuElements.get(0);
            }
            catch(Exception excep)
            {
                destroy=true;
            }

            // With the menu gone, stored data is reloaded, the splash screen is started on top of
            // a cleared task, and the stored data is cleared; the rest of onCreate still runs
            // afterwards.
            if(destroy) {
                Helper helper = Helper.GetInstnce();
                helper.GetData(this);

                Intent nn = new Intent(this, SplashActivity.class);
                nn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(nn);
                helper.ClearData(this);
            }
        }

        imageLoader = ImageLoader.getInstance();
        // Only the first screen to reach this point initialises the shared loader.
        if (!imageLoader.isInited()) {
            ImageBuilder();
            ImageLoader.getInstance().init(GetImgLoaderConfig());
        }

        // Applies text sizes only; view lookups happen later where needed.
        Findviews();
        helper.CustomizeActionBarBasic(this);

        // The launching intent is expected to carry extras, since data is used without a null
        // check.
        Bundle data = getIntent().getExtras();

        movies = new ArrayList<>();
        lastind = 0;

        // Two launch modes: "slider_ind" gives an index into the app's slider elements, otherwise
        // "movies" and "position" give the list and start index directly.
        if (data.containsKey("slider_ind")) {
            // Both keys must be present to reuse the saved list; otherwise the list is fetched
            // again from the service.
            if(savedInstanceState!=null && savedInstanceState.containsKey("last_movies") && savedInstanceState.containsKey("last_index")) {
                Log.e("TEST", " REset --> ");
                movies = savedInstanceState.getParcelableArrayList("last_movies");
                lastind = savedInstanceState.getInt("last_index");
                Movie movie = movies.get(lastind);
                ChangeCurrentitem(movie, lastind);
                RunOtherProc(movie, movies);
            }
            else {
                Log.e("TEST", " cre --> ");
                //Slider menu remote Id, if it has a value this means that open page from remote slider
                RunSliderProc(data.getInt("slider_ind", 0));
            }
        }
        else {
            // List mode: the list always comes from the intent, and only the index may come from
            // saved state.
            movies = data.getParcelableArrayList("movies");
            lastind = data.getInt("position");
            Movie movie = movies.get(data.getInt("position"));

            Movie movie1;

            // A saved index wins over the intent position, so if the screen opened at position 2
            // and the user tapped thumbnail 5 before rotating, movie 5 is shown again.
            if(savedInstanceState!=null && savedInstanceState.containsKey("last_index")) {
                lastind=savedInstanceState.getInt("last_index");
                movie1=movies.get(lastind);
                ChangeCurrentitem(movie1, lastind);
            }
            else
            {
                // On first creation this activity registers itself in helper.moviedetactivity.
                if(helper.moviedetactivity!=this) { helper.moviedetactivity = this; }
                movie1 = movies.get(lastind);
                ChangeCurrentitem(movie1, movies.indexOf(movie1));
            }

            // RunOtherProc draws the poster and texts a second time and then builds the
            // thumbnails, play button, genres and layout sizes.
            RunOtherProc(movie1, movies);
        }
    }

    /**
     * Shows a loading dialog and requests the movie tied to slider element pos. Its callback
     * starts a list request, and the list callback fills the screen, so the detail movie always
     * sits ahead of the list entries. A pos outside sliderElements throws before any request is
     * sent.
     */
    private void RunSliderProc(int pos)
    {
        final ProgressDialog progDailog = ProgressDialog.show(this, "", helper.Translate("loading", 0));
        MovieService mservice = new MovieService();

        mservice.SetMovieServiceListener(new IMovieServiceListener() {
            @Override
            public void MovieResult(Movie result) {

                // A null detail result is skipped, and the list request still runs.
                if (result != null)
                    movies.add(result);

                MovieService movservice = new MovieService();
                movservice.SetMovieServiceListener(new IMovieServiceListener() {
                    @Override
                    public void MovieResult(Movie result) {

                    }

                    @Override
                    public void MovieListResult(ArrayList<Movie> result) {

                        Log.e("TEST", "---  MovieListResult  ---");
                        if (result != null)
                            movies.addAll(result);

                        // If the detail call returned a movie, it was added first, so index 0
                        // shows it. If it returned null, index 0 is the first list entry. With
                        // neither, the loading dialog closes and the connection error shows.
                        if (movies.isEmpty()) {
                            progDailog.dismiss();
                            NoConnectionError(helper);
                            return;
                        }
                        lastind = 0;
                        ChangeCurrentitem(movies.get(lastind), lastind);
                        RunOtherProc(movies.get(lastind), movies);

                        // Both calls close the loading dialog once the screen is filled.
                        progDailog.cancel();
                        progDailog.dismiss();
                    }

                });
                Log.e("TEST", "---  GetMovieListWithPackageName  ---");

                // The list callback above builds the whole screen once this request answers.
                movservice.GetMovieListWithPackageName("ultimate", "", 10, 1);
            }

            @Override
            public void MovieListResult(ArrayList<Movie> result) {

            }
        });

        AppConfiguration appconfig = AppConfiguration.SharedInstance();
        // The slider element's Id picks the movie whose details are requested first.
        ImageElement img = appconfig.sliderElements.get(pos);
        mservice.GetMovieDetailRequestWithId(img.Id);
    }

    /**
     * Order: poster, detail texts, play button, thumbnails, genres, layout sizes, then resuming
     * the loader. The movies argument is the same list the play button and thumbnail handlers keep
     * using.
     */
    private void RunOtherProc(Movie movie, ArrayList<Movie> movies) {
        ImageDownload(movie);
        WriteMovDetail(movie);
        SetClickPlayImg(movies);
        WriteOtherMovie(movies);

        // A movie with null genres makes FindGenres throw; catching it here lets the layout still
        // be sized and the loader resumed.
        try {
            String[] genre = FindGenres(movie);
            WriteGenre(genre);
        } catch (Exception excep) {
            excep.printStackTrace();
        }

        SetScreenSize();

        // Restarts loading if the shared loader had been paused, so the poster and thumbnail
        // requests queued above proceed.
        imageLoader.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only the memory cache is dropped; disk-cached images stay and reload from disk.
        imageLoader.clearMemoryCache();
    }

    @Override
    protected void onStart() {
        super.onStart();

        final HorizontalScrollView lstViewMovDetOtherMovies = (HorizontalScrollView) findViewById(R.id.lstViewMovDetOtherMovies);

        // The scroll only happens when the index is 2 or more. For example, with lastind 3,
        // IMAGE_WIDTH 200 and Wrate 1.5, xpos = 600 + 13.5 = 613.
        if (lstViewMovDetOtherMovies != null && lastind > 1) {
            final Helper helper = Helper.GetInstnce();

            final int xpos = (int) (lastind * helper.IMAGE_WIDTH + helper.Wrate * 3 * lastind);

            // Delaying by 100 ms lets the scroll run after the strip has had a chance to be laid
            // out.
            lstViewMovDetOtherMovies.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This action must be done in UI thread.
                    lstViewMovDetOtherMovies.smoothScrollTo(xpos, 0);
                }
            }, 100L);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The index and list are always saved, even when destroy is set, so a rebuild can restore
        // the same movie.
        outState.putInt("last_index", lastind);
        outState.putParcelableArrayList("last_movies", movies);

        // helper.SaveData runs only while the app state is intact; a screen already sent back to
        // the splash skips it.
        if(!destroy){

            System.out.println("onSaveInstanceState ----------------------- ");

            outState.putInt("last_index_act", 1);

            Helper helper = Helper.GetInstnce();
            helper.SaveData(this);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Switches the display to item. It logs the title, resets and loads the poster, records inx as
     * lastind, rewrites the texts and replaces the genre views. The thumbnails and play listener
     * are not rebuilt, and the play button follows the change because it reads lastind when
     * clicked.
     */
    private void ChangeCurrentitem(Movie item, int inx) {

        SendAnalyticsLog("MovieDetail: "+item.title);

        ImageDownload(item);
        lastind = inx;
        WriteMovDetail(item);

        if(item.genres!=null) {
            // Example: "Drama,Comedy" gives ["Drama","Comedy"] and "Drama" gives ["Drama"]; pieces
            // are not trimmed, so "Drama, Comedy" yields " Comedy" with a leading space.
            String[] genres = item.genres.indexOf(",")> -1 ? item.genres.split(",") : new String[]{item.genres};
            WriteGenre(genres);
        }
    }

    /**
     * Same as ImageBuilder plus IN_SAMPLE_INT scaling, which decodes large images with an integer
     * subsampling factor to fit the target view and save memory.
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

    /**
     * Wraps the text in <u> tags and parses it as HTML, giving the underlined section labels.
     */
    protected Spanned GetString(String val) {
        return Html.fromHtml(String.format("<u>" + val + "</u>"));
    }

    /**
     * Same comma rule as ChangeCurrentitem, but without its null check, so null genres throw here
     * and RunOtherProc catches it.
     */
    private String[] FindGenres(Movie movie) {

        String[] genres = movie.genres.indexOf(",")> -1 ? movie.genres.split(",") : new String[]{movie.genres};

        return genres;
    }

    protected void Findviews() {
        UpdateTextSize();
    }

    public String GetVal(String obj) {
        // Null becomes "". Only &apos; and &quot; are unescaped, and any other entity stays as it
        // is.
        return obj == null ? "" : obj.replace("&apos;", "'").replace("&quot;", "\"");
    }

    /**
     * The big placeholder is set first so the previous movie's poster does not stay visible while
     * the new one loads.
     */
    private void ImageDownload(Movie movie) {

        ImageView posterMov = (ImageView) findViewById(R.id.imgMovDetPoster);
        posterMov.setImageResource(R.drawable.img_empty_big);
        imageLoader.displayImage(movie.poster, posterMov, GetOptions());
    }

    /**
     * Shows a translated "no_connection" message with a single OK button.
     */
    private void NoConnectionError(Helper helper) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        helper.UpdateAlertDialogwithOK(alertDialog, helper.Translate("no_connection", 0), 1, helper.Translate("ok", 0));
    }

    /**
     * With userregister 0, the user only gets a no-permission alert; otherwise helper builds an
     * alert that offers registration.
     */
    private void notplay() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        if(AppConfiguration.SharedInstance().userregister==0) {
            helper.UpdateAlertDialogwithOK(alertDialog, helper.Translate("no_permission", 0), 1, helper.Translate("ok", 0));
        }else {
            helper.UpdateAlertDialogwithRegister(alertDialog,this);
        }
    }

    /**
     * The player receives the video URL, the whole movie and its srt value as separate extras.
     */
    private void OpenVideo(Movie result) {
        Intent iMovieList = new Intent(this, VideoPlayerActivity.class);
        iMovieList.putExtra("url_video", result.videoSource);
        iMovieList.putExtra("movie", result);
        iMovieList.putExtra("srt", result.srt);
        startActivity(iMovieList);
    }

    /**
     * Not cancelable, so the user has to press OK; the button does nothing beyond closing the
     * dialog.
     */
    private void OpenVideoError() {
        new AlertDialog.Builder(this)
                .setMessage(helper.Translate("video_error", 0))
                .setPositiveButton(helper.Translate("ok", 0), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Requires a connection and a non-null video source. Sources containing "erstream" are first
     * passed through RequestUtility.redirectionHandler on a background thread and open only if
     * that gives a URL; other sources open at once.
     */
    private void openPlayScreen(final Movie result) {

        if (helper.isOnline(this)) {

            if (result.videoSource != null) {

                if (result.videoSource.contains("erstream")) {

                    new AsyncTask<Void, Void, String>() {

                        @Override
                        protected void onPostExecute(String res) {
                            super.onPostExecute(res);

                            // onPostExecute runs on the UI thread, so the dialog or the player can
                            // be started here.
                            if (res != null) {

                                OpenVideo(result);
                            } else {
                                OpenVideoError();
                            }
                        }

                        @Override
                        protected String doInBackground(Void... params) {
                            try {
                                // Runs off the main thread because it does network work; the
                                // result overwrites result.videoSource, so OpenVideo passes on the
                                // resolved URL.
                                result.videoSource = RequestUtility.redirectionHandler(result.videoSource);
                            } catch (IOException e) {
                                // An IOException clears the source, which makes onPostExecute show
                                // the video error.
                                result.videoSource = null;
                            }
                            return result.videoSource;
                        }
                    }.execute();

                } else {
                    OpenVideo(result);
                }
            } else {
                OpenVideoError();
            }
        } else {

            NoConnectionError(helper);
        }

    }

    /**
     * On click, while online, a loading dialog appears. With no logged-in user the login dialog is
     * shown instead; otherwise details for movies.get(lastind) are requested, and the isPaid flag
     * in the reply decides between playing and refusing.
     */
    private void SetClickPlayImg(final ArrayList<Movie> movies) {

        ImageView imgplayMov = (ImageView) findViewById(R.id.imgMovDetPlay);
        imgplayMov.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                AppConfiguration appconfig = AppConfiguration.SharedInstance();

                if (helper.isOnline(MovieDetailActivity.this)) {
                    final ProgressDialog progDailog = ProgressDialog.show(MovieDetailActivity.this, "", helper.Translate("loading", 0));
                    MovieService mservice = new MovieService();

                    mservice.SetMovieServiceListener(new IMovieServiceListener() {

                        @Override
                        public void MovieResult(Movie result) {

                            // A failed request gives null: the loading dialog closes and the
                            // connection error shows.
                            if (result == null) {
                                progDailog.dismiss();
                                NoConnectionError(helper);
                                return;
                            }
                            // isPaid equal to "1", ignoring case, allows playback; any other value
                            // leads to notplay. A null isPaid would throw here.
                            if (result.isPaid.equalsIgnoreCase("1"))
                                openPlayScreen(result);
                            else
                                notplay();

                            progDailog.cancel();
                            progDailog.dismiss();
                        }

                        @Override
                        public void MovieListResult(ArrayList<Movie> result) {

                        }
                    });
                    // The loading dialog is already showing, so the no-user branch closes it right
                    // after opening the login dialog.
                    if (appconfig.user == null) {
                        String text = "uyelik girisi";
                        SendAnalyticsLog(text);
                        CreateLoginDialog().show();
                        progDailog.cancel();
                        progDailog.dismiss();
                    } else {
                        // lastind is read at click time, so a thumbnail tapped after the screen
                        // opened is the movie requested.
                        mservice.GetMovieDetailRequestWithId(movies.get(lastind).Id);
                    }
                } else {

                    NoConnectionError(helper);
                }
            }
        });
    }

    /**
     * Builds the cancelable login dialog. The register button is shown and wired only when
     * userregister is 1. helper sets up the promo, cancel and submit buttons with three alert
     * dialogs and the "login" preferences, and the listener sends an analytics screen on open and
     * on success, with the boolean picking the login or promo label.
     */
    private Dialog CreateLoginDialog() {

        final Dialog login_dialog = new Dialog(this, R.style.cust_dialog);
        login_dialog.setContentView(R.layout.login_dialog);
        login_dialog.setCancelable(true);

        helper.UpdateLoginDialog(false, login_dialog);

        Button btnregister = (Button) login_dialog.findViewById(R.id.btnRegister);

        if(AppConfiguration.SharedInstance().userregister==1) {

            btnregister.setVisibility(View.VISIBLE);
            btnregister.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    login_dialog.cancel();
                    startActivity(new Intent(MovieDetailActivity.this, RegisterHome.class));
                }
            });
            btnregister.setTextSize(helper.MOVDET_TEXT_LITTLE_SIZE);
        }


        Button btnpromo = helper.UpdateLoginPromoButton(login_dialog, helper);
        Button cancelbutton = helper.UpdateLoginCancelButton(login_dialog);


        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        AlertDialog alertDialogLogSuccess = new AlertDialog.Builder(this).create();
        AlertDialog alertDialogLogSubs = new AlertDialog.Builder(this).create();

        // Mode 0 is Context.MODE_PRIVATE for the "login" preferences file.
        helper.UpdateLoginSubmitButton(login_dialog, btnpromo, cancelbutton, null, getApplication().getSharedPreferences("login", 0), alertDialog, this, alertDialogLogSuccess, alertDialogLogSubs, new ILoginAndPromoListener() {

            @Override
            public void Success(Boolean login) {
                String s = login ? "uyelik girisi basarili" : "prom girisi basarili";
                SendAnalyticsLog(s);
            }

            @Override
            public void Opened(Boolean login) {
                String s = login ? "uyelik girisi" : "prom girisi";
                SendAnalyticsLog(s);
            }
        });
        return login_dialog;
    }

    /**
     * Sizes the main areas from display size, action bar height and helper.Wrate. In landscape the
     * width shares are 24% grid, 4% for each arrow, 30% poster box and 38% text scroll, adding up
     * to 100% of the width.
     */
    private void SetScreenSize() {

        ScrollView scrollviewMovDet = (ScrollView) findViewById(R.id.scrollViewDetailMov);
        RelativeLayout imgLytDetMain = (RelativeLayout) findViewById(R.id.rellayoutimgMovDet);
        ImageView posterMov = (ImageView) findViewById(R.id.imgMovDetPoster);
        TextView txtName = (TextView) findViewById(R.id.txtMovDetNameFld);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            GridView grdOtherMov = (GridView) findViewById(R.id.grdViewOtherMov);

            LinearLayout lytRightArrowMovDet = (LinearLayout) findViewById(R.id.lytRightArrowMovDet);
            LinearLayout lytLeftArrowMovDet = (LinearLayout) findViewById(R.id.lytLeftArrowMovDet);
            LinearLayout lytLandMain = (LinearLayout) findViewById(R.id.lytLandMain);

            int buttonHeight = (int)(helper.Wrate*66);


            txtName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight));

            // Example: display height 720, action bar 56, Wrate 1 (title 66) gives a main area of
            // 720 - 56 - 66 = 598.
            int lytHeight = getWindowManager().getDefaultDisplay().getHeight() - helper.GetActionBarHeight(this)-buttonHeight;
            lytLandMain.getLayoutParams().height = lytHeight;
            grdOtherMov.getLayoutParams().width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.24f);
            lytLeftArrowMovDet.getLayoutParams().width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.04f);
            lytRightArrowMovDet.getLayoutParams().width = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.04f);

            int w=(int) (getWindowManager().getDefaultDisplay().getWidth() * 0.3f);
            int wscrl=(int) (getWindowManager().getDefaultDisplay().getWidth() * 0.38f);

            imgLytDetMain.getLayoutParams().width = w;
            scrollviewMovDet.getLayoutParams().width = wscrl;
            posterMov.getLayoutParams().width = (int) (w-helper.Wrate*10);
            // Example: width 1280 gives w = 384; with Wrate 1 the poster is 374 wide and 374 *
            // 1.44186 = 539.3, stored as 539 high.
            posterMov.getLayoutParams().height = (int) ((w-helper.Wrate*10) *1.44186f);
        } else {
            LinearLayout LayoutMainMovDet = (LinearLayout) findViewById(R.id.LayoutMainMovDet);
            LinearLayout layoutGenre = (LinearLayout) findViewById(R.id.lytMovDetCategory);

            int buttonHeight = (int)(helper.Wrate*70);
            txtName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight));

            // Genre row height is 0.2917 of a thumbnail's height (IMAGE_WIDTH * IMAGE_RATE).
            layoutGenre.getLayoutParams().height = (int)(helper.IMAGE_WIDTH * helper.IMAGE_RATE *0.2917f);

            // Subtracts the action bar, title, genre row, one thumbnail row and Wrate*14 from the
            // display height, each truncated on its own. Example: 1280 - 100 - 105 - 87 - 300 - 21
            // = 667 for bar 100, Wrate 1.5, IMAGE_WIDTH 200, IMAGE_RATE 1.5.
            int lytHeight = getWindowManager().getDefaultDisplay().getHeight() - helper.GetActionBarHeight(this)-buttonHeight-(int)(helper.IMAGE_WIDTH *  helper.IMAGE_RATE *0.2917f)-(int)(helper.IMAGE_WIDTH * helper.IMAGE_RATE) -(int)(helper.Wrate*14);
            LayoutMainMovDet.getLayoutParams().height = lytHeight;

            // Poster box and scroll each get half the width; for 720 wide and Wrate 1.5 the poster
            // is 351 wide and 506 high.
            int w = (int) (getWindowManager().getDefaultDisplay().getWidth() * 0.5f);
            imgLytDetMain.getLayoutParams().width = w;
            scrollviewMovDet.getLayoutParams().width=w;
            posterMov.getLayoutParams().width = (int) (w-helper.Wrate*6);
            posterMov.getLayoutParams().height = (int) ((w-helper.Wrate*6)*1.44186f);
        }

    }

    /**
     * Title at MOVDET_TITLE_SIZE, section labels at the big size, values at the little size;
     * setTextSize with a bare number uses sp units.
     */
    private void UpdateTextSize() {

        TextView txtName = (TextView) findViewById(R.id.txtMovDetNameFld);
        TextView txtCast = (TextView) findViewById(R.id.txtMovDetCast);
        TextView txtCastFld = (TextView) findViewById(R.id.txtMovDetCastFld);

        TextView txtDesc = (TextView) findViewById(R.id.txtMovDetDesc);
        TextView txtDescFld = (TextView) findViewById(R.id.txtMovDetDescFld);

        TextView txtDirector = (TextView) findViewById(R.id.txtMovDetDirector);
        TextView txtDirectorFld = (TextView) findViewById(R.id.txtMovDetDirectorFld);


        TextView txtTime = (TextView) findViewById(R.id.txtMovDetTime);
        TextView txtTimeFld = (TextView) findViewById(R.id.txtMovDetTimeFld);


        txtName.setTextSize(helper.MOVDET_TITLE_SIZE);

        txtCast.setTextSize(helper.MOVDET_TEXT_BIG_SIZE);
        txtDesc.setTextSize(helper.MOVDET_TEXT_BIG_SIZE);
        txtDirector.setTextSize(helper.MOVDET_TEXT_BIG_SIZE);
        txtTime.setTextSize(helper.MOVDET_TEXT_BIG_SIZE);

        txtCastFld.setTextSize(helper.MOVDET_TEXT_LITTLE_SIZE);
        txtDescFld.setTextSize(helper.MOVDET_TEXT_LITTLE_SIZE);
        txtDirectorFld.setTextSize(helper.MOVDET_TEXT_LITTLE_SIZE);
        txtTimeFld.setTextSize(helper.MOVDET_TEXT_LITTLE_SIZE);
    }

    /**
     * Clears the genre row and adds one clickable label per genre, with translated text. A click,
     * when online, opens MovieSelectActivity with the translated genre name; otherwise it shows
     * the connection error.
     */
    protected void WriteGenre(final String[] genre) {

        LinearLayout layoutGenre = (LinearLayout) findViewById(R.id.lytMovDetCategory);
        if (layoutGenre != null)
        {
            layoutGenre.removeAllViews();
        }

        for(int i=0;i<genre.length;i++) {
                    TextView genrebtn = new TextView(this);
                    genrebtn.setText(helper.Translate(genre[i], 0));

                    genrebtn.setBackgroundResource(R.drawable.moviedetailgenreitem);
                    // The product is truncated to an int, so a TEXT_SIZE_RATE of 1.2 gives 15.6,
                    // used as 15.
                    genrebtn.setTextSize((int) (helper.TEXT_SIZE_RATE * 13));
                    genrebtn.setTextColor(Color.WHITE);
                    genrebtn.setGravity(Gravity.CENTER);
                    genrebtn.setClickable(true);
                    // Copies i into a final local so each listener keeps its own genre index.
                    final int pos=i;

                    genrebtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            if (helper.isOnline(MovieDetailActivity.this)) {
                                Intent iMovieList = new Intent(MovieDetailActivity.this, MovieSelectActivity.class);
                                iMovieList.putExtra("name", helper.Translate(genre[pos], 0));
                                startActivity(iMovieList);
                            } else {
                                NoConnectionError(helper);
                            }
                        }
                    });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    int mar=(int) (helper.Wrate*5);
                    // Margins of Wrate*5 on top, right and bottom, none on the left; with Wrate 2
                    // that is 10 px.
                    lp.setMargins(0,mar,mar ,mar);

                    // Landscape pads all sides with Wrate*8 (16 px at Wrate 2); portrait pads left
                    // and right only, reusing the Wrate*5 margin value.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                        mar=(int) (helper.Wrate*8);
                        genrebtn.setPadding(mar, mar, mar, mar);
                    } else {

                        genrebtn.setPadding(mar, 0, mar, 0);
                    }

                    genrebtn.setLayoutParams(lp);

                    layoutGenre.addView(genrebtn);
        }
    }

    /**
     * Fills whichever "other movies" view the current layout has: a LinearLayout strip or a
     * GridView. The strip only ever has views added, so it must start empty; it is built once per
     * onCreate through RunOtherProc. Each tap on a thumbnail goes to ChangeCurrentitem.
     */
    private void WriteOtherMovie(final ArrayList<Movie> movies) {

        GridView grdOtherMov = (GridView) findViewById(R.id.grdViewOtherMov);
        LinearLayout layoutOtherMovie = (LinearLayout) findViewById(R.id.lytMovDetOtherMovies);

        if (layoutOtherMovie != null){

            for (final Movie item : movies) {

                    ImageView iv = new ImageView(this);
                    iv.setImageResource(R.drawable.img_empty);

                    imageLoader.displayImage(item.thumbnail, iv, GetOptions());

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(helper.IMAGE_WIDTH, (int) (helper.IMAGE_WIDTH * helper.IMAGE_RATE));
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    lp.setMargins(0, (int) (helper.Wrate * 7), (int) (helper.Wrate * 5), (int) (helper.Wrate * 7));
                    lp.gravity = Gravity.CENTER;

                    iv.setLayoutParams(lp);


                    iv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // The index is looked up at tap time and passed on as the new lastind.
                            ChangeCurrentitem(item, movies.indexOf(item));
                        }
                    });

                    layoutOtherMovie.addView(iv);
            }

        }

        if (grdOtherMov != null) {

            // Grid item width from 24% of the display: for 1280 px, 307.2 / 2 = 153.6, minus 10
            // gives 143.6, times 1.518519 gives 218.
            int width = (int) ((((getWindowManager().getDefaultDisplay().getWidth() * 0.24f) / 2.0f) - 10) * 1.518519f);
            ImageAdapter adptr = new ImageAdapter(MovieDetailActivity.this, imageLoader, movies, width);
            grdOtherMov.setAdapter(adptr);
            // Moves the grid so the current movie's thumbnail is in view.
            grdOtherMov.setSelection(lastind);
            grdOtherMov.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View parent, int position, long arg3) {

                    ChangeCurrentitem(movies.get(position), position);
                }
            });
        }
    }

    /**
     * Labels are translated and underlined through GetString, and values go through GetVal except
     * duration, which is set as stored. Any exception is printed and the remaining fields keep
     * their previous text, so a failure partway leaves a mix of old and new values.
     */
    protected void WriteMovDetail(Movie movie) {
        TextView txtName = (TextView) findViewById(R.id.txtMovDetNameFld);
        TextView txtCast = (TextView) findViewById(R.id.txtMovDetCast);
        TextView txtCastFld = (TextView) findViewById(R.id.txtMovDetCastFld);

        TextView txtDesc = (TextView) findViewById(R.id.txtMovDetDesc);
        TextView txtDescFld = (TextView) findViewById(R.id.txtMovDetDescFld);

        TextView txtDirector = (TextView) findViewById(R.id.txtMovDetDirector);
        TextView txtDirectorFld = (TextView) findViewById(R.id.txtMovDetDirectorFld);


        TextView txtTime = (TextView) findViewById(R.id.txtMovDetTime);
        TextView txtTimeFld = (TextView) findViewById(R.id.txtMovDetTimeFld);

        try {

            txtName.setText(GetVal(movie.title));
            txtCast.setText(GetString(helper.Translate("cast", 0)));
            txtCastFld.setText(GetVal(movie.cast));
            txtDesc.setText(GetString(helper.Translate("info", 0)));
            txtDescFld.setText(GetVal(movie.description));
            txtDirector.setText(GetString(helper.Translate("director", 0)));
            txtDirectorFld.setText(GetVal(movie.director));
            txtTime.setText(GetString(helper.Translate("duration", 0)));
            txtTimeFld.setText(movie.duration);
        } catch (Exception excep) {
            excep.printStackTrace();
        }
    }


}
