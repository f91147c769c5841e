/*
 * Shows the details of one movie picked from a list and wires its play, trailer, favourite-list
 * and download controls. FindMovies fills `movies` and `lastind`, either from the intent, from
 * saved state, or by loading a slider entry plus a package list; ChangeCurrentitem and
 * RunOtherProc then fill the views. Play and download both ask MovieService for the current
 * movie's detail and check `isPaid`. Download may go through a quality dialog, MovieQualityService
 * and the ticket service before DownloadManager; play may resolve a redirect and get a ticket
 * before VideoPlayerActivity. Download ids live in default SharedPreferences under "mov_<Id>" and
 * in `helper.dic_Down`, and a Handler polls their status every second while the activity is not
 * paused.
 */
package ralretec.com.filmbox.movie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import ralretec.com.filmbox.animation.HeightAnimation;
import ralretec.com.filmbox.config.AppConfiguration;
import ralretec.com.filmbox.config.ImageElement;
import ralretec.com.filmbox.gtm.GtmService;
import ralretec.com.filmbox.interfaces.ILoginAndPromoListener;
import ralretec.com.filmbox.interfaces.IMovieQualityListener;
import ralretec.com.filmbox.interfaces.IMovieServiceListener;
import ralretec.com.filmbox.interfaces.ITicketListener;
import ralretec.com.filmbox.listener.OnTaskCompleted;
import ralretec.com.filmbox.objects.Movie;
import ralretec.com.filmbox.register.RegisterHome;
import ralretec.com.filmbox.services.MovieQualityService;
import ralretec.com.filmbox.utility.Api;
import ralretec.com.filmbox.utility.Api.requestType;
import ralretec.com.filmbox.utility.Helper;
import ralretec.com.filmbox.utility.MovieService;
import ralretec.com.filmbox.utility.RequestUtility;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovieDetailActivity_nw extends Activity {
	/**
	 * Obtained in onCreate before FindMovies, because the download buttons query it as soon as a
	 * movie is shown.
	 */
	private DownloadManager dm;
	GtmService gtm;
	Helper helper;
	ArrayList<Movie> movies;
	/**
	 * Allows one retry offer per play attempt: set true on every poster tap and cleared when the
	 * retry dialog appears, so a second player error in a row shows only the plain error dialog.
	 */
	private boolean retry = true;
	/**
	 * Only ever set to true (in UpdateDownloadButton), so once the device maker matches the
	 * configured list, the download button stays hidden for this activity instance.
	 */
	boolean unauthorized_brand = false;
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Request code 1 is the one CheckedAndOpenVideo passes to startActivityForResult; only a
		// RESULT_OK with a "result" extra of "error_res" leads to a dialog.
		if (requestCode == 1 && resultCode == RESULT_OK) {

			final String result = data.getStringExtra("result");
			if (helper != null && result.equalsIgnoreCase("error_res")) {
				if (retry) {
					retry = false;
					new AlertDialog.Builder(MovieDetailActivity_nw.this)
							.setMessage(helper.Translate("video_tryagain", 0))
							.setPositiveButton(helper.Translate("yes", 0),
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												final int whichButton) {
											// A null view skips the tap animation, and `url2` true
											// makes openPlayScreen resolve `videoSource_2` instead
											// of `videoSource` for redirecting sources.
											PlayimgClickFunc(null, true);
										}
									})
							.setNegativeButton(helper.Translate("no", 0),
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												final int whichButton) {
											dialog.dismiss();
										}
									}).setCancelable(false).show();
				} else {
					new AlertDialog.Builder(MovieDetailActivity_nw.this)
							.setMessage(helper.Translate("video_error", 0))
							.setNeutralButton(helper.Translate("ok", 0),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												final DialogInterface dialog,
												final int whichButton) {
											dialog.dismiss();
										}

									}).setCancelable(true).show();
				}
			}
		}

	}

	/**
	 * Index into `movies` of the item on screen; the play, download, list refresh, login and poll
	 * code all read `movies.get(lastind)`, so it must stay within the list's bounds.
	 */
	int lastind = 0;
	/**
	 * True only when CheckAppFailed found the shared configuration empty after a restore; it then
	 * suppresses analytics and skips saving helper data.
	 */
	private boolean destroy = false;
	/**
	 * Starts true so whichever of onStart or onResume runs first starts the download poller;
	 * onPause sets it back, which stops the poller from rescheduling itself.
	 */
	private boolean onpause = true;

	@Override
	protected void onResume() {
		super.onResume();
		if (onpause) {
			// Pending poll runnables are dropped before UpdateDown starts a new chain, so no two
			// chains run after a pause and resume.
			handler.removeCallbacksAndMessages(null);
			onpause = false;
			UpdateDown();
			UpdateWeight();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The same flag guards both callbacks, so when onStart and onResume run back to back only
		// the first of them starts the poller.
		if (onpause) {
			onpause = false;
			UpdateDown();
			UpdateWeight();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		onpause = true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		imageLoader.clearMemoryCache();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {

		// The index and the list are saved so that FindMovies can bring back the same item without
		// reloading it from the service.
		savedInstanceState.putInt("last_index", lastind);
		savedInstanceState.putParcelableArrayList("last_movies", movies);
		// When `destroy` is set, the activity has already redirected to the splash screen, so
		// neither the activity marker nor the helper data is saved.
		if (!destroy) {
			savedInstanceState.putInt("last_index_act", 1);
			final Helper helper = Helper.GetInstnce();
			helper.SaveData(MovieDetailActivity_nw.this);
		}
		super.onSaveInstanceState(savedInstanceState);

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper = Helper.GetInstnce();
		gtm = GtmService.getGtmService(this);
		// Runs before setContentView because it only fetches data; the list is fetched only when
		// no favourites are cached yet and a user is logged in.
		UpdateMyListRes(false, null);
		dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		setContentView(R.layout.activity_moviedetail_nw);
		UpdateSimilarMovieTouchtEvent();
		// Must run before FindMovies, because it decides whether the app state is usable or the
		// activity should hand over to the splash screen.
		CheckAppFailed(savedInstanceState);
		// The image loader has to be initialised before FindMovies, since RunOtherProc displays
		// the poster and thumbnails right away.
		UpdateImageLoader();

		helper.CustomizeActionBarBasic(this);
		FindMovies(savedInstanceState);
	}

	/**
	 * Chooses the data source. A "slider_ind" extra means one slider movie, taken from saved state
	 * or loaded remotely. Otherwise the "movies" list and "position" extras are used, and a saved
	 * "last_index" takes priority over the position (position 3 with a saved index 5 shows item
	 * 5).
	 */
	private void FindMovies(final Bundle savedInstanceState) {
		final Bundle data = getIntent().getExtras();
		movies = new ArrayList<Movie>();
		lastind = 0;
		// Slider mode keeps its loaded list only in saved state, so without one the movie and its
		// neighbours are fetched again through RunSliderProc.
		if (data.containsKey("slider_ind")) {
			if (savedInstanceState != null
					&& savedInstanceState.containsKey("last_movies")
					&& savedInstanceState.containsKey("last_index")) {
				movies = savedInstanceState
						.getParcelableArrayList("last_movies");
				lastind = savedInstanceState.getInt("last_index");
				final Movie movie = movies.get(lastind);
				ChangeCurrentitem(movie, lastind);
				RunOtherProc(movie, movies);
			} else {
				// RunSliderProc fills `movies` asynchronously and calls RunOtherProc itself, so
				// nothing after this call may read `movies`.
				RunSliderProc(data.getInt("slider_ind", 0));
			}
		} else {
			movies = data.<Movie> getParcelableArrayList("movies");
			lastind = data.getInt("position");
			final Movie movie = movies.get(data.getInt("position"));

			Movie movie1;
			if (savedInstanceState != null
					&& savedInstanceState.containsKey("last_index")) {
				lastind = savedInstanceState.getInt("last_index");
				movie1 = movies.get(lastind);

				ChangeCurrentitem(movie1, lastind);
			} else {
				// Records this instance on the shared helper singleton.
				if (helper.moviedetactivity_nw != this) {
					helper.moviedetactivity_nw = this;
				}
				movie1 = movies.get(lastind);
				ChangeCurrentitem(movie1, movies.indexOf(movie1));
			}
			RunOtherProc(movie1, movies);
		}
	}

	/**
	 * Does the full setup for the first item shown: poster, texts, buttons, the similar-movies
	 * strip and the play tap. ChangeCurrentitem repeats only the per-item part when the user
	 * switches items.
	 */
	private void RunOtherProc(final Movie movie, final ArrayList<Movie> movies) {
		ImageDownload(movie);
		WriteMovDetail(movie);
		UpdateTrailerButton(movie);
		UpdateDownloadButton(movie);
		UpdateListButton(movie);
		SetClickPlayImg(movies);
		WriteOtherMovie(movies);
		// FindGenres needs `movie.genres` to be non-null; ChangeCurrentitem checks for null itself
		// instead.
		final String[] genres = FindGenres(movie);
		WriteGenre(genres);
		// Lets the shared image loader process queued display requests.
		imageLoader.resume();
	}

	/**
	 * With `update` false it only fills an empty favourites cache for a logged-in user. With
	 * `update` true it always refetches and then refreshes the list button label, but only if
	 * `mov` is still the movie on screen.
	 */
	private void UpdateMyListRes(final Boolean update, final Movie mov) {
		final AppConfiguration config = AppConfiguration.SharedInstance();
		if ((update || (config.fav_list == null && config.user != null))) {

			final Api api = new Api();
			api.callApi(requestType.GET, GetListParams("favorites"), null,
					null, new OnTaskCompleted() {
						@Override
						public void onTaskCompleted(final JSONObject data) {

							final AppConfiguration cfg = AppConfiguration
									.SharedInstance();
							// GetList returns the previous cache when the response fails, so a
							// failed refresh keeps the old favourites.
							cfg.fav_list = GetList(data);
							if (update && data != null && mov != null
									&& mov.equals(movies.get(lastind))) {
								final String s = isMovieInList(mov) ? "delete_mov_list"
										: "add_mylist";
								final ImageView listimg = (ImageView) findViewById(R.id.movdet_mylist_img);
								final TextView txt = (TextView) findViewById(R.id.movdet_addlist);
								txt.setText(helper.Translate(s, 0));
								// Stops the pulse animation that the list button click started.
								listimg.clearAnimation();
							}

						}

					});
		}
	}

	/**
	 * Expects `status` to be "success" and `data[0].Videos` to be an array of movie ids. Any other
	 * shape, or a null response, lands in the catch or skips the branch, and the existing
	 * `fav_list` is returned unchanged.
	 */
	private ArrayList<String> GetList(final JSONObject data) {
		final ArrayList<String> list = new ArrayList<String>();
		try {
			if (data.getString("status").equalsIgnoreCase("success")) {
				final JSONArray ary = data.getJSONArray("data")
						.getJSONObject(0).getJSONArray("Videos");
				for (int i = 0; i < ary.length(); i++) {
					list.add(ary.getString(i));
				}
				return list;
			}

		} catch (final Exception e) {
		}
		return AppConfiguration.SharedInstance().fav_list;
	}

	/**
	 * Builds a GET URL by appending "name=value&" pairs and then cutting the last '&'; for example
	 * it ends in "...&playlist_filter=favorites". Values are not URL-encoded, and `config.user`
	 * must be non-null.
	 */
	private String GetListParams(final String filter) {
		final AppConfiguration config = AppConfiguration.SharedInstance();
		String url = "https://api.example/android/android_service_V2/services.aspx?";
		url += AddParams("session_id", config.user.sessionId);
		url += AddParams("method", "ListUserPlayList");
		url += AddParams("pubid", config.publisher_id.toString());
		url += AddParams("playlist_filter", filter);
		return url.substring(0, url.length() - 1);
	}

	/**
	 * Compares ids case-insensitively against the cached favourites; a null or empty cache always
	 * yields false.
	 */
	private Boolean isMovieInList(final Movie mov) {
		final AppConfiguration config = AppConfiguration.SharedInstance();
		if (config.fav_list != null && config.fav_list.size() > 0) {
			for (int i = 0; i < config.fav_list.size(); i++) {
				if (mov.Id.equalsIgnoreCase(config.fav_list.get(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The button is shown only to logged-in users. Its label and whether a click adds or removes
	 * the movie both come from the cached favourites at that moment, and the cache is refetched
	 * after every call.
	 */
	private void UpdateListButton(final Movie mov) {

		final RelativeLayout btn_list = (RelativeLayout) findViewById(R.id.movdet_list_btn);
		final AppConfiguration config = AppConfiguration.SharedInstance();

		if (config.user != null) {
			btn_list.setVisibility(View.VISIBLE);

			final TextView txt = (TextView) findViewById(R.id.movdet_addlist);
			final String s = isMovieInList(mov) ? "delete_mov_list"
					: "add_mylist";
			txt.setText(helper.Translate(s, 0));

			btn_list.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (helper.isOnline(MovieDetailActivity_nw.this)) {
						final Boolean isinlst = isMovieInList(mov);

						String apicallparam;
						if (isinlst) {
							apicallparam = "RemoveFromUserPlayList";
						} else {
							apicallparam = "AddToUserPlayList";

						}
						// Analytics falls back to `title_country` when the movie has no `title`.
						final String title_gtm = mov.title != null ? mov.title
								: mov.title_country;
						final String s = isinlst ? "Remove from List"
								: "Add to List";
						gtm.sendAnalyticsEvent("MovieStream", s, title_gtm,
								null);

						final Animation animalpha = AnimationUtils.loadAnimation(
								MovieDetailActivity_nw.this,
								R.anim.movdet_alpha);
						final ImageView listimg = (ImageView) findViewById(R.id.movdet_mylist_img);
						listimg.startAnimation(animalpha);

						final Api api = new Api();
						api.callApi(requestType.GET, GetListParams(mov.Id, "2",
								apicallparam), null, null,
								new OnTaskCompleted() {

									@Override
									public void onTaskCompleted(
											final JSONObject data) {
										// The list is refetched whatever the call returned, so the
										// label reflects the server's list rather than the assumed
										// outcome.
										UpdateMyListRes(true, mov);
									}

								});
					} else {
						NoConnectionError(helper, null);
					}
				}
			});
		} else {
			btn_list.setVisibility(View.GONE);

		}
	}

	/**
	 * Always leaves a trailing '&', which the URL builders cut off at the end.
	 */
	private String AddParams(final String name, final String val) {
		return name + "=" + val + "&";
	}

	/**
	 * Same scheme as the playlist query, but for add and remove calls on one video; the method
	 * name is passed by the caller.
	 */
	private String GetListParams(final String movid, final String finished,
			final String Method) {
		final AppConfiguration config = AppConfiguration.SharedInstance();
		String url = "https://api.example/android/android_service_V2/services.aspx?";
		url += AddParams("session_id", config.user.sessionId);
		url += AddParams("method", Method);
		url += AddParams("pubid", config.publisher_id.toString());
		url += AddParams("video", movid);
		url += AddParams("finished", finished);
		return url.substring(0, url.length() - 1);
	}

	/**
	 * Hidden when the movie has no trailer. Trailers whose URL contains "action=redirect" are
	 * first checked through MovieQualityService; its Success only confirms the trailer can be
	 * reached, and playback then uses `mov.trailer`.
	 */
	private void UpdateTrailerButton(final Movie mov) {
		final RelativeLayout btn_trailer = (RelativeLayout) findViewById(R.id.movdet_trailer_btn);
		if (mov.trailer != null) {
			btn_trailer.setVisibility(View.VISIBLE);
			btn_trailer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (helper.isOnline(MovieDetailActivity_nw.this)) {
						final String title_gtm = mov.title != null ? mov.title
								: mov.title_country;
						gtm.sendAnalyticsEvent("MovieStream", "Trailer",
								title_gtm, null);
						if (mov.trailer.indexOf("action=redirect") > -1) {
							final ProgressDialog progDailog = ProgressDialog
									.show(MovieDetailActivity_nw.this,
											"",
											helper.Translate("trailer_waiting",
													0));
							final MovieQualityService service = new MovieQualityService(
									mov.trailer, true,
									new IMovieQualityListener() {

										@Override
										public void Success(final String url) {

											// Both cancel and dismiss are called on the progress
											// dialog; dismissing it twice has no further effect.
											progDailog.cancel();
											progDailog.dismiss();
											OpenVideo(mov, true);
										}

										@Override
										public void Error() {
											progDailog.cancel();
											progDailog.dismiss();
											NoConnectionError(
													helper,
													helper.Translate(
															"trailer_error", 0));

										}
									});
							service.GetMovie();
						} else {
							OpenVideo(mov, true);
						}
					} else {
						NoConnectionError(helper, null);
					}
				}
			});
		} else {
			btn_trailer.setVisibility(View.GONE);

		}

	}

	private ImageLoader imageLoader = ImageLoader.getInstance();

	Handler handler = new Handler();
	/**
	 * Sets the button's visibility from three conditions: `downloadable` is "1", a user is logged
	 * in, and the device maker is not listed. It then sets the click action from CheckDownload:
	 * start a download when none is tracked, otherwise cancel it and delete the file.
	 */
	private void UpdateDownloadButton(final Movie mov) {
		final RelativeLayout btn_download = (RelativeLayout) findViewById(R.id.movdet_down_btn);
		final AppConfiguration config = AppConfiguration.SharedInstance();
		if (config.user != null) {

		}
		String download = mov.downloadable;
		// A missing flag counts as "0", so such movies never show the download button.
		if (download == null) {
			download = "0";
		}
		
		String downloadable_brand = config.download;
		String brand = Build.MANUFACTURER.toLowerCase();
		// The limit -1 keeps empty entries. A config of "xyz|abc" yields ["xyz","abc"], and a
		// maker string "Xyz" lowercased to "xyz" matches exactly.
		String brands_array[] = downloadable_brand.split	("\\|", -1);
		for (int i = 0; i < brands_array.length; i++) {
			if (brands_array[i].equals(brand)) {
				unauthorized_brand = true;
			}
		}
		if (download.equals("1") && config.user != null
				&& unauthorized_brand == false
				) {
			btn_download.setVisibility(View.VISIBLE);
		} else {
			btn_download.setVisibility(View.GONE);
		}

		if (!CheckDownload(mov)) {
			btn_download.setEnabled(true);
			btn_download.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					// On Wi-Fi the download starts at once. On mobile data the user must confirm
					// first. With neither, an OK dialog only informs the user.
					if (helper.CheckWifi(MovieDetailActivity_nw.this)) {
						final String s = mov.title != null ? mov.title
								: mov.title_country;
						gtm.sendAnalyticsEvent("MovieStream", "Download", s,
								null);
						DownloadMovie();
					} else {
						final AlertDialog alert = new AlertDialog.Builder(
								MovieDetailActivity_nw.this).create();

						if (helper.CheckMobile(MovieDetailActivity_nw.this)) {
							alert.setMessage(helper
									.Translate("down_mobile_check", 0));
							alert.setButton(DialogInterface.BUTTON_POSITIVE,
									helper.Translate("yes", 0),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												final DialogInterface dialog,
												final int which) {
											final String s = mov.title != null ? mov.title
													: mov.title_country;
											gtm.sendAnalyticsEvent(
													"MovieStream", "Download",
													s, null);
											DownloadMovie();
										}
									});
							alert.setButton(DialogInterface.BUTTON_NEGATIVE,
									helper.Translate("no", 0),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												final DialogInterface dialog,
												final int which) {
											dialog.dismiss();
										}
									});

						} else {
							alert.setMessage(helper.Translate(
									"down_wifi_ques", 0));
							alert.setButton(DialogInterface.BUTTON_NEUTRAL,
									helper.Translate("ok", 0),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												final DialogInterface dialog,
												final int which) {
											dialog.dismiss();
										}
									});
						}

						alert.show();

					}
				}
			});
		} else {
			btn_download.setEnabled(true);
			btn_download.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					final SharedPreferences shmov = PreferenceManager
							.getDefaultSharedPreferences(MovieDetailActivity_nw.this);
					// -1 is the default for a movie with no stored download id; the query then
					// finds no row and the percent stays 0.
					final Long id = shmov.getLong("mov_" + mov.Id, -1);
					final Query myDownloadQuery = new Query();
					myDownloadQuery.setFilterById(id);

					final Cursor cursor = dm.query(myDownloadQuery);
					int percent = 0;
					if (cursor.moveToFirst()) {
						// The percent only feeds the cancel analytics event.
						percent = GetPercent(cursor);
					}
					cursor.close();
					// The in-memory id map is cleared first. The stored id is then removed again
					// below, because the map is empty after a restart while the preference
					// survives it.
					if (helper.dic_Down.containsKey(mov.Id)) {
						try {
							dm.remove(helper.dic_Down.get(mov.Id));
						} catch (final Exception ex) {

						}
						helper.dic_Down.remove(mov.Id);
					}
					final String title_gtm = mov.title != null ? mov.title
							: mov.title_country;

					gtm.sendAnalyticsEvent("Download", "Cancel", title_gtm,
							(long) percent);
					final String key = "mov_" + mov.Id;
					final String keytitle = key + "_title";
					try {
						// Removing the manager entry and both preference keys makes CheckDownload
						// return false, so the button rebuild in onPostExecute turns this back
						// into a start-download action.
						dm.remove(shmov.getLong(key, 0));
						final Editor edit = shmov.edit();
						edit.remove(key);
						edit.remove(keytitle);
						edit.commit();
						edit.apply();
					} catch (final Exception ex) {

					}
					final ProgressDialog progDailog = ProgressDialog.show(
							MovieDetailActivity_nw.this, "",
							helper.Translate("loading", 0));

					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(final Void... params) {
							// Same path that isDownloadMovie and CheckedAndOpenVideo check, so
							// once it is deleted the player streams the movie again.
							final File myFilesDir = new File(
									Environment
											.getExternalStorageDirectory()
											.getAbsolutePath()
											+ "/Android/data/"
											+ getPackageName()
											+ "/files/Download/" + mov.Id);
							if (myFilesDir.exists()) {
								myFilesDir.delete();
							}
							return null;
						}

						@Override
						protected void onPostExecute(final Void result) {
							super.onPostExecute(result);
							// The button is rebuilt only after the file deletion has finished off
							// the UI thread, so its state matches the disk.
							UpdateDownloadButton(mov);
							progDailog.cancel();
							progDailog.dismiss();
						}

						@Override
						protected void onProgressUpdate(final Void... values) {
							super.onProgressUpdate(values);
							
						}

					}.execute();

				}
			});
		}

	}

	/**
	 * Drives the download area. With a progress value, successive calls alternate: when the bar is
	 * hidden it is shown, and when it is visible it switches to text such as "%42" with a cancel
	 * label, so the one-second poll makes the two views take turns. Without a progress value the
	 * label shows "delete_movie" or "download".
	 */
	private void UpdateDownAnim(final Boolean anim, final Integer pros,
			final Boolean isdownload, final Movie mov) {

		final ImageView downimg = (ImageView) findViewById(R.id.movdet_downimg);
		final ProgressBar pbardown = (ProgressBar) findViewById(R.id.pbarDown);
		final TextView tv = (TextView) findViewById(R.id.movdet_download);
		final TextView tv_percnt = (TextView) findViewById(R.id.movdet_percent);
		if (pros != null && pbardown.getVisibility() == View.GONE) {
			tv_percnt.setVisibility(View.GONE);
			pbardown.setVisibility(View.VISIBLE);
			pbardown.setProgress(pros);
			downimg.setVisibility(View.GONE);
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			pbardown.setVisibility(View.GONE);
			if (pros != null) {
				tv_percnt.setVisibility(View.VISIBLE);
				tv_percnt.setText("%" + pros);
				tv.setText(helper.Translate("cancel", 0));
			} else {
				downimg.setVisibility(View.VISIBLE);
				tv_percnt.setVisibility(View.GONE);
				String txt;
				if (isdownload) {
					txt = "delete_movie";
				} else {
					txt = "download";
				}
				tv.setText(helper.Translate(txt, 0));
				// The Finish analytics event is sent on every call that has `isdownload` true and
				// a non-null movie.
				if (isdownload && mov != null) {
					final String s = mov.title != null ? mov.title
							: mov.title_country;
					gtm.sendAnalyticsEvent("Download", "Finish", s, null);
				}
			}
		}
	}

	/**
	 * True only when a readable file exists at the movie's download path.
	 */
	private Boolean isDownloadMovie(final Movie mov) {

		final String packageName = getPackageName();
		final File myFilesDir = new File(
				Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/Android/data/" + packageName
						+ "/files/Download/" + mov.Id);
		if (myFilesDir.exists() && myFilesDir.canRead()) {

			return true;

		} else {

			return false;
		}

	}

	/**
	 * Download path: check that the device is online, require a login, fetch the movie's details,
	 * require `isPaid` "1", then either show the quality dialog for redirect sources or enqueue
	 * the source directly.
	 */
	private void DownloadMovie() {

		if (helper.isOnline(MovieDetailActivity_nw.this)) {
			final ProgressDialog progDailog = ProgressDialog.show(
					MovieDetailActivity_nw.this, "",
					helper.Translate("loading", 0));

			final AppConfiguration appconfig = AppConfiguration
					.SharedInstance();

			final MovieService mservice = new MovieService();

			mservice.SetMovieServiceListener(new IMovieServiceListener() {

				@Override
				public void MovieResult(final Movie result) {

					// A failed request gives null: the loading dialog closes and the connection
					// error shows.
					if (result == null) {
						progDailog.dismiss();
						NoConnectionError(helper, null);
						return;
					}
					if (result.isPaid != null
							&& result.isPaid.equalsIgnoreCase("1")) {
						// For redirect sources the quality service is built here but does no work
						// until the user chooses high or low quality in the dialog below.
						if (result.videoSource != null
								&& result.videoSource.indexOf("action=redirect") > -1) {
							// The source URL is rewritten from "format=1" to "format=4" before the
							// quality lookup; DownloadAfterQuaService applies the same rewrite.
							final String file_url = result.videoSource
									.replace("format=1", "format=4");
							final MovieQualityService service = new MovieQualityService(
									file_url, true, new IMovieQualityListener() {

										@Override
										public void Success(final String urlx) {
											result.videoSource_Ticket = urlx;
											progDailog.dismiss();
											// `isDown` true makes CallTicketService request a
											// ticket even when `UseTicket` is off; the ticket URL
											// it returns becomes the download URL.
											CallTicketService(result,
													new ITicketListener() {

														@Override
														public void success(
																final String urlx) {

															DownloadAfterQuaService(
																	result, urlx);
															progDailog.cancel();
															progDailog
																	.dismiss();
														}
													}, true);

										}

										@Override
										public void Error() {
											progDailog.cancel();
											progDailog.dismiss();
											NoConnectionError(
													helper,
													helper.Translate(
															"movie_down_quality_error",
															0));

										}
									});
							final AlertDialog alert = new AlertDialog.Builder(
									MovieDetailActivity_nw.this).create();
							alert.setCancelable(true);
							alert.setMessage(helper.Translate("movie_down_quality",
									0));
							alert.setButton(DialogInterface.BUTTON_POSITIVE,
									helper.Translate("movie_high_quality", 0),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												final DialogInterface dialog,
												final int which) {
											final String s = result.title != null ? result.title
													: result.title_country;
											gtm.sendAnalyticsEvent("Download",
													"High", s, null);
											// `UpdateQuality(false)` is used for high quality and
											// `true` for low, followed by the lookup itself.
											service.UpdateQuality(false);
											service.GetMovie();

										}

									});
							alert.setButton(DialogInterface.BUTTON_NEGATIVE,
									helper.Translate("movie_low_quality", 0),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												final DialogInterface dialog,
												final int which) {
											final String s = result.title != null ? result.title
													: result.title_country;
											gtm.sendAnalyticsEvent("Download",
													"Low", s, null);
											service.UpdateQuality(true);
											service.GetMovie();
										}
									});

							// Cancelling the quality dialog must close the loading dialog, since
							// no service callback will follow.
							alert.setOnCancelListener(new OnCancelListener() {

								@Override
								public void onCancel(final DialogInterface dialog) {
									progDailog.cancel();
									progDailog.dismiss();

								}

							});
							alert.show();

						} else {
							DownloadAfterQuaService(result, null);
							progDailog.cancel();
							progDailog.dismiss();
						}

					} else {
						notplay();

						progDailog.cancel();
						progDailog.dismiss();
					}

				}

				@Override
				public void MovieListResult(final ArrayList<Movie> result) {

				}
			});
			// Without a user no detail request is sent; the login dialog opens instead and its
			// success callback refreshes the buttons.
			if (appconfig.user == null) {
				progDailog.cancel();
				progDailog.dismiss();
				final String text = "uyelik girisi";
				SendAnalyticsLog(text);
				CreateLoginDialog().show();
			} else {
				mservice.GetMovieDetailRequestWithId(movies.get(lastind).Id);
			}

		} else {
			NoConnectionError(helper, null);
		}

	}

	/**
	 * The URL from the quality and ticket path takes priority over the rewritten `videoSource`.
	 * The download is enqueued into the app's external Downloads folder under the movie id. Its id
	 * is kept in `dic_Down` and in the "mov_<Id>" preference, with the title under
	 * "mov_<Id>_title", so that polling and cancelling can find it.
	 */
	private void DownloadAfterQuaService(final Movie result,
			final String urlx) {
		if (result.videoSource != null) {
			String file_url = result.videoSource.replace("format=1",
					"format=4");
			if (urlx != null) {
				file_url = urlx;
			}
			final Request request = new Request(Uri.parse(file_url));
			request.setTitle(result.title);
			request.setVisibleInDownloadsUi(false);
			request.setDescription(helper
					.Translate("download_manager_desc", 0));
			request.setDestinationInExternalFilesDir(
					getApplicationContext(), Environment.DIRECTORY_DOWNLOADS,
					result.Id);

			final Long enque = dm.enqueue(request);
			helper.dic_Down.put(result.Id, enque);
			final SharedPreferences mov = PreferenceManager
					.getDefaultSharedPreferences(MovieDetailActivity_nw.this);

			final Editor edit = mov.edit();
			edit.putLong("mov_" + result.Id, enque);
			edit.putString("mov_" + result.Id + "_title", result.title);
			edit.commit();
			edit.apply();
			final AlertDialog alertdialog = NoConnectionError(helper,
					helper.Translate("download_manager_desc", 0));
			UpdateDownloadButton(result);
			// A progress of 0 switches the area straight to the progress bar before the first
			// poll.
			UpdateDownAnim(true, 0, true, null);
			alertdialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(final DialogInterface dialog) {
					// The check waits until the user dismisses the info dialog, so DownloadManager
					// has had time to report a failure; a failed download is removed and the view
					// reset.
					if (!CheckDownSize(enque)) {
						dm.remove(enque);
						UpdateDownAnim(false, null, false, result);
						NoConnectionError(helper,
								helper.Translate("disc_error", 0));
					}

				}
			});
		} else {
			NoConnectionError(helper,
					helper.Translate("movie_down_quality_error", 0));
		}
	}

	/**
	 * Returns false when no row exists, when the reason column is 1006, or when the status is
	 * STATUS_FAILED. Pending, running, paused and successful downloads all return true.
	 */
	private Boolean CheckDownSize(final long id) {
		final Query myDownloadQuery = new Query();
		myDownloadQuery.setFilterById(id);

		final Cursor cursor = dm.query(myDownloadQuery);

		Boolean b;
		if (cursor.moveToFirst()) {
			final int status = cursor
					.getColumnIndex(DownloadManager.COLUMN_STATUS);
			final int columnReason = cursor
					.getColumnIndex(DownloadManager.COLUMN_REASON);
			if (cursor.getInt(columnReason) == 1006) {
				b = false;
			} else {
				if (cursor.getInt(status) == DownloadManager.STATUS_FAILED) {
					b = false;
				} else {
					b = true;
				}

			}
		} else {
			b = false;
		}
		cursor.close();
		return b;
	}

	/**
	 * True means a tracked download exists, so the button acts as cancel. Without a stored id,
	 * both branches reset the area to "download" and return false, so a file on disk with no
	 * stored id still offers a download.
	 */
	private Boolean CheckDownload(final Movie mov) {
		final SharedPreferences spmov = PreferenceManager
				.getDefaultSharedPreferences(MovieDetailActivity_nw.this);
		final Long id = spmov.getLong("mov_" + mov.Id, -1);
		if (id != -1) {
			final Query myDownloadQuery = new Query();
			myDownloadQuery.setFilterById(id);
			final Cursor cursor = dm.query(myDownloadQuery);
			Boolean b;
			if (cursor.moveToFirst()) {
				b = checkStatus(cursor, id, mov);
			} else {
				// An id the manager no longer knows returns false without touching the view.
				b = false;
			}
			cursor.close();
			return b;
		} else {
			if (isDownloadMovie(mov)) {
				UpdateDownAnim(false, null, false, null);
				return false;
			} else {
				UpdateDownAnim(false, null, false, null);
				return false;
			}
		}

	}

	/**
	 * Integer percent, for example 30 MB of 120 MB gives 3000/120 = 25. A total of 0 throws in the
	 * division, which the catch turns into 0.
	 */
	private int GetPercent(final Cursor cursor) {
		int i = 0;
		try {
			final long bytes_downloaded = cursor.getLong(cursor
					.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			final long bytes_total = cursor.getLong(cursor
					.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
			i = (int) ((bytes_downloaded * 100L) / bytes_total);
		} catch (final Exception ex) {

		}

		return i;
	}

	/**
	 * Maps the manager status to the view and a boolean. Failed downloads are removed and report
	 * false, a finished one shows "delete_movie", and paused, pending or running ones show
	 * progress. A zero total size throws in the division, and the catch shows the finished state
	 * and returns false.
	 */
	private Boolean checkStatus(final Cursor cursor, final Long id,
			final Movie mov) {
		Boolean b;

		try {
			final int columnIndex = cursor
					.getColumnIndex(DownloadManager.COLUMN_STATUS);

			final int status = cursor.getInt(columnIndex);

			final long bytes_downloaded = cursor.getLong(cursor
					.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			final long bytes_total = cursor.getLong(cursor
					.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

			final int dl_progress = (int) ((bytes_downloaded * 100L) / bytes_total);

			switch (status) {
			case DownloadManager.STATUS_FAILED:
				// The stored preference id is kept, so later polls find no row for it and return
				// false.
				dm.remove(id);
				UpdateDownAnim(false, null, false, mov);
				b = false;
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				UpdateDownAnim(false, null, true, mov);
				b = true;
				break;
			case DownloadManager.STATUS_PAUSED:
				UpdateDownAnim(true, dl_progress, false, mov);
				b = true;
				break;
			case DownloadManager.STATUS_PENDING:
				UpdateDownAnim(true, dl_progress, false, mov);
				b = true;
				break;
			case DownloadManager.STATUS_RUNNING:

				UpdateDownAnim(true, dl_progress, false, mov);
				b = true;
				break;
			default:
				b = false;
				break;
			}
		} catch (final Exception ex) {
			UpdateDownAnim(false, null, true, null);
			b = false;
		}
		return b;
	}

	/**
	 * Fills the similar-movies strip with one thumbnail per movie; tapping one makes it the
	 * current item.
	 */
	private void WriteOtherMovie(final ArrayList<Movie> movies) {
		final LinearLayout layoutOtherMovie = (LinearLayout) findViewById(R.id.movdet_othermovies);
		final int size = layoutOtherMovie.getChildCount();
		for (int i = 0; i < movies.size(); i++) {

			final Movie item = movies.get(i);
			ImageView view;
			// The child count is read once before the loop, so with an empty container every movie
			// gets a new view, and otherwise child i is reused.
			if (size <= 0) {

				view = GetNewImgView();
			} else {

				view = (ImageView) layoutOtherMovie.getChildAt(i);
			}

			imageLoader.displayImage(item.thumbnail, view, GetOptions());
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					final Animation scaleanime = AnimationUtils.loadAnimation(
							MovieDetailActivity_nw.this, R.anim.movdet_scale);
					v.startAnimation(scaleanime);

					// The tapped item's index comes from indexOf, and ChangeCurrentitem stores it
					// in `lastind`.
					ChangeCurrentitem(item, movies.indexOf(item));

				}
			});

			layoutOtherMovie.addView(view);
		}
	}

	/**
	 * Width, height and margin come from dimension resources already in pixels; the margin is
	 * applied only to the top and right.
	 */
	private ImageView GetNewImgView() {

		final ImageView iv = new ImageView(this);
		iv.setImageResource(R.drawable.img_empty);
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ConvertDptoint(R.dimen.movdet_othermov_img_w),
				ConvertDptoint(R.dimen.movdet_othermov_img_h));

		iv.setScaleType(ScaleType.FIT_XY);
		final int mar = ConvertDptoint(R.dimen.movdet_othermov_img_mar);

		lp.setMargins(0, mar, mar, 0);
		iv.setLayoutParams(lp);

		return iv;
	}

	/**
	 * Despite its name it does no conversion itself: getDimensionPixelSize returns the resource
	 * value in pixels, rounded to an integer.
	 */
	private int ConvertDptoint(final int id) {
		return getResources().getDimensionPixelSize(id);
	}

	/**
	 * Chains two requests. The slider element's movie detail goes first, then
	 * GetMovieListWithPackageName fills the rest. The slider movie, if it loaded, sits at index 0
	 * ahead of the list entries, and only the second callback sets up the screen.
	 */
	private void RunSliderProc(final int pos) {
		final ProgressDialog progDailog = ProgressDialog.show(
				MovieDetailActivity_nw.this, "", helper.Translate("loading", 0));
		final MovieService mservice = new MovieService();
		mservice.SetMovieServiceListener(new IMovieServiceListener() {

			@Override
			public void MovieResult(final Movie result) {
				if (result != null) {
					movies.add(result);
				}
				final MovieService movservice = new MovieService();
				movservice.SetMovieServiceListener(new IMovieServiceListener() {

					@Override
					public void MovieResult(final Movie result) {

					}

					@Override
					public void MovieListResult(final ArrayList<Movie> result) {
						Log.e("TEST", "---  MovieListResult  ---");
						if (result != null) {
							movies.addAll(result);
						}
						// With neither the detail nor a list entry, the loading dialog closes and
						// the connection error shows.
						if (movies.isEmpty()) {
							progDailog.dismiss();
							NoConnectionError(helper, null);
							return;
						}
						// Always starts at the first entry, which is the slider movie whenever its
						// detail loaded.
						lastind = 0;
						ChangeCurrentitem(movies.get(lastind), lastind);
						RunOtherProc(movies.get(lastind), movies);

						progDailog.cancel();
						progDailog.dismiss();
					}
				});

				Log.e("TEST", "---  GetMovieListWithPackageName  ---");
				movservice.GetMovieListWithPackageName("ultimate", "", 10, 1);
			}

			@Override
			public void MovieListResult(final ArrayList<Movie> result) {

			}
		});

		final AppConfiguration appconfig = AppConfiguration.SharedInstance();
		// `pos` must be a valid index into `sliderElements`.
		final ImageElement img = appconfig.sliderElements.get(pos);
		mservice.GetMovieDetailRequestWithId(img.Id);

	}

	/**
	 * Splits on commas without trimming: "Drama, Comedy" gives "Drama" and " Comedy", and a string
	 * without a comma gives one entry.
	 */
	private String[] FindGenres(final Movie movie) {

		if (movie.genres.indexOf(",") > -1) {
			return movie.genres.split(",");
		} else {
			return new String[] { movie.genres };
		}
	}

	/**
	 * With `userregister` 0 only a no-permission message with OK is shown; otherwise the helper's
	 * register dialog is used.
	 */
	private void notplay() {

		final AlertDialog alertDialog = new AlertDialog.Builder(
				MovieDetailActivity_nw.this).create();
		if (AppConfiguration.SharedInstance().userregister == 0) {
			helper.UpdateAlertDialogwithOK(alertDialog,
					helper.Translate("no_permission", 0), 1,
					helper.Translate("ok", 0));

		} else {
			helper.UpdateAlertDialogwithRegister(alertDialog,
					MovieDetailActivity_nw.this);

		}
	}

	private int GetV(final int id) {
		return findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
	}

	/**
	 * The view's layout params must be LinearLayout params; the weight is changed in place.
	 */
	private void VUpdate(final int id, final float w) {
		((LinearLayout.LayoutParams) findViewById(id).getLayoutParams()).weight = w;
	}

	/**
	 * Only in landscape: counts the visible action buttons and hides their row when none are
	 * visible. It gives each button weight 9.2 for one, 4.55 for two and 3.0 for three; hidden
	 * buttons get the weight too, but take no space.
	 */
	private void UpdateWeight() {

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			final int ar[] = { R.id.movdet_trailer_btn, R.id.movdet_list_btn,
					R.id.movdet_down_btn };

			final int size = GetV(ar[0]) + GetV(ar[1]) + GetV(ar[2]);
			((View) findViewById(ar[0]).getParent()).setVisibility(View.VISIBLE);
			if (size == 0) {

				((View) findViewById(ar[0]).getParent()).setVisibility(View.GONE);
			}

			float w = (float) 3.00;
			if (size == 1) {
				w = (float) 9.2;
			} else if (size == 2) {
				w = (float) 4.55;
			} else if (size == 3) {
				w = (float) 3.0;
			}

			for (int i = 0; i < ar.length; i++) {
				VUpdate(ar[i], w);
			}
		}

	}

	private void SetClickPlayImg(final ArrayList<Movie> movies) {

		final ImageView imgplayMov = (ImageView) findViewById(R.id.movdet_poster_button);
		imgplayMov.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Each tap resets the retry allowance, so a player error after this tap can be
				// offered a retry once again.
				retry = true;
				PlayimgClickFunc(v, false);
			}

		});
	}
	/**
	 * Play path: check that the device is online, require a login, fetch the current movie's
	 * details, then open the player for paid movies or show the no-permission dialog.
	 */
	private void PlayimgClickFunc(final View v, final boolean url2) {

		final AppConfiguration appconfig = AppConfiguration.SharedInstance();
		if (v != null) {
			final Animation anim = AnimationUtils.loadAnimation(
					MovieDetailActivity_nw.this, R.anim.movdet_scale);
			v.startAnimation(anim);
		}
		if (helper.isOnline(MovieDetailActivity_nw.this)) {
			final ProgressDialog progDailog = ProgressDialog.show(
					MovieDetailActivity_nw.this, "",
					helper.Translate("loading", 0));
			final MovieService mservice = new MovieService();
			mservice.SetMovieServiceListener(new IMovieServiceListener() {

				@Override
				public void MovieResult(final Movie result) {
					// A failed request gives null: the loading dialog closes and the connection
					// error shows.
					if (result == null) {
						progDailog.dismiss();
						NoConnectionError(helper, null);
						return;
					}
					if (result.isPaid != null
							&& result.isPaid.equalsIgnoreCase("1")) {

						openPlayScreen(result, url2);
					} else {

						notplay();
					}

					progDailog.cancel();
					progDailog.dismiss();
				}

				@Override
				public void MovieListResult(final ArrayList<Movie> result) {
				}
			});

			// The loading dialog flashes briefly and closes right away when nobody is logged in,
			// since no request is sent.
			if (appconfig.user == null) {
				final String text = "uyelik girisi";
				SendAnalyticsLog(text);
				CreateLoginDialog().show();
				progDailog.cancel();
				progDailog.dismiss();
			} else {

				mservice.GetMovieDetailRequestWithId(movies.get(lastind).Id);
			}
		} else {
			NoConnectionError(helper, null);
		}

	}

	/**
	 * UTF-8 URL encoding or decoding; if it fails the result is an empty string.
	 */
	private String UpdateUrl(final String url, final Boolean decode) {
		String res = "";
		try {
			if (decode) {
				res = URLDecoder.decode(url, "UTF-8");
			} else {
				res = URLEncoder.encode(url, "UTF-8");
			}

		} catch (final Exception ex) {

		}
		return res;

	}

	/**
	 * Gets a play ticket when tickets are enabled or for downloads; otherwise plays directly with
	 * the existing `videoSource_Ticket`. The ticket URL is the response's `data` with device,
	 * userID and domain parameters appended. Without a listener it plays the movie; with one it
	 * passes the ticket URL on.
	 */
	private void CallTicketService(final Movie mov,
			final ITicketListener listener, final Boolean isDown) {
		final AppConfiguration config = AppConfiguration.SharedInstance();
		if (config.UseTicket || isDown) {

			final ProgressDialog progDailog = ProgressDialog.show(
					MovieDetailActivity_nw.this, "",
					helper.Translate("loading", 0));

			progDailog.setCancelable(false);

			final Api api = new Api();
			String url = "https://api.example/android/android_service_V2/services.aspx?";
			url += "method=GetMovieTicket";
			url += "&mov_url=" + UpdateUrl(mov.videoSource_Ticket, false);
			url += "&mov_id=" + mov.Id;
			url += "&pub_id=" + config.publisher_id;
			url += "&is_live=0";
			// `config.user` must be non-null here; both callers reach this only after the login
			// check.
			url += "&session_id=" + config.user.sessionId;
			api.callApi(requestType.GET, url, null, progDailog,
					new OnTaskCompleted() {

						@Override
						public void onTaskCompleted(final JSONObject data) {

							Boolean status = false;
							String url = "";
							try {
								status = data.getString("status")
										.equalsIgnoreCase("success");
								url = data.getString("data");
								url += "&device=ANDROID";
								url += "&userID="
										+ AppConfiguration.SharedInstance().user.id;
								url += "&domain=filmbox";
							} catch (final Exception ex) {

							}
							// Written before the status is checked, so after a failure it holds an
							// empty or partial URL.
							mov.videoSource_Ticket = url;
							if (progDailog != null) {
								progDailog.dismiss();
							}

							if (listener == null) {
								if (status) {
									CheckedAndOpenVideo(mov, false);
								} else {
									NoConnectionError(helper,
											helper.Translate("video_error", 0));
								}
							} else if (status) {
								listener.success(url);
							} else {
								NoConnectionError(helper,
										helper.Translate("video_error", 0));
							}

						}
					});
		} else {
			CheckedAndOpenVideo(mov, false);
		}

	}

	/**
	 * Builds the login dialog; the register button appears only when `userregister` is 1. On a
	 * successful login or promo code the trailer, download and list buttons are rebuilt, since
	 * their visibility depends on the login.
	 */
	private Dialog CreateLoginDialog() {
		final Dialog login_dialog = new Dialog(MovieDetailActivity_nw.this,
				R.style.cust_dialog);
		login_dialog.setContentView(R.layout.login_dialog);
		login_dialog.setCancelable(true);
		helper.UpdateLoginDialog(false, login_dialog);
		final Button btnregister = (Button) login_dialog
				.findViewById(R.id.btnRegister);
		if (AppConfiguration.SharedInstance().userregister == 1) {
			btnregister.setVisibility(View.VISIBLE);
			btnregister.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					login_dialog.cancel();
					login_dialog.dismiss();

					startActivity(new Intent(MovieDetailActivity_nw.this,
							RegisterHome.class));
				}
			});
			btnregister.setTextSize(helper.MOVDET_TEXT_LITTLE_SIZE);
		}
		final Button btnpromo = helper.UpdateLoginPromoButton(login_dialog,
				helper);
		final Button cancelbutton = helper
				.UpdateLoginCancelButton(login_dialog);
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		final AlertDialog alertDialogLogSuccess = new AlertDialog.Builder(this)
				.create();
		final AlertDialog alertDialogLogSubs = new AlertDialog.Builder(this)
				.create();

		helper.UpdateLoginSubmitButton(login_dialog, btnpromo, cancelbutton,
				null, getApplication().getSharedPreferences("login", 0),
				alertDialog, this, alertDialogLogSuccess, alertDialogLogSubs,
				new ILoginAndPromoListener() {

					@Override
					public void Success(final Boolean login) {
						final String s = login ? "uyelik girisi basarili"
								: "prom girisi basarili";
						SendAnalyticsLog(s);
						final Movie item = movies.get(lastind);
						UpdateTrailerButton(item);
						UpdateDownloadButton(item);
						UpdateListButton(item);
						UpdateWeight();
					}

					@Override
					public void Opened(final Boolean login) {
						final String s = login ? "uyelik girisi" : "prom girisi";
						SendAnalyticsLog(s);
					}
				});
		return login_dialog;
	}

	/**
	 * Full movies go through the ticket service; trailers skip it.
	 */
	private void OpenVideo(final Movie result, final Boolean trailer) {
		if (!trailer) {
			CallTicketService(result, null, false);
		} else {
			CheckedAndOpenVideo(result, true);
		}

	}

	/**
	 * Starts the player with request code 1, which onActivityResult checks for error results.
	 */
	private void CheckedAndOpenVideo(final Movie result, final Boolean trailer) {
		final Intent iMovieList = new Intent(MovieDetailActivity_nw.this,
				VideoPlayerActivity.class);

		final String file_url = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/Android/data/"
				+ getPackageName()
				+ "/files/Download/" + result.Id;

		// A downloaded copy is played instead of the stream when present
		final File myFilesDir = new File(file_url);
		if (myFilesDir.exists()) {
			// Trailers are always streamed from `result.trailer`, even when a local copy of the
			// movie exists.
			iMovieList.putExtra("url_video", trailer ? result.trailer
					: file_url);
		} else {
			iMovieList.putExtra("url_video", trailer ? result.trailer
					: result.videoSource_Ticket);
		}

		iMovieList.putExtra("movie", result);
		iMovieList.putExtra("srt", result.srt);
		iMovieList.putExtra("trailer", trailer);
		gtm.sendAnalyticsEvent("MovieStream", "Play", result.title, null);
		MovieDetailActivity_nw.this.startActivityForResult(iMovieList, 1);
		
	}

	/**
	 * Pressing OK just closes the dialog.
	 */
	private void OpenVideoError() {
		new AlertDialog.Builder(MovieDetailActivity_nw.this)
				.setMessage(helper.Translate("video_error", 0))
				.setPositiveButton(helper.Translate("ok", 0),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int whichButton) {

							}
						}).setCancelable(false)
				.show();
	}

	/**
	 * Sources containing "erstream" are resolved off the UI thread through
	 * RequestUtility.redirectionHandler, using `videoSource_2` when `url2` is set. An IOException
	 * leaves a null ticket and shows the video error. Other sources go straight to the ticket
	 * step.
	 */
	private void openPlayScreen(final Movie result, final boolean url2) {
		if (helper.isOnline(MovieDetailActivity_nw.this)) {
			if (result.videoSource != null) {
				if (result.videoSource.contains("erstream")) {

					final ProgressDialog progDailog = ProgressDialog.show(
							MovieDetailActivity_nw.this, "",
							helper.Translate("loading", 0));
					new AsyncTask<Void, Void, String>() {
						@Override
						protected void onPostExecute(final String res) {
							super.onPostExecute(res);
							progDailog.dismiss();
							if (res != null) {
								OpenVideo(result, false);
							} else {
								OpenVideoError();
							}

						};

						@Override
						protected String doInBackground(final Void... params) {

							try {
								result.videoSource_Ticket = RequestUtility
										.redirectionHandler(url2 ? result.videoSource_2 : result.videoSource);
							} catch (final IOException e) {
								result.videoSource_Ticket = null;

							}
							return result.videoSource_Ticket;
						}
					}.execute();
				} else {
					OpenVideo(result, false);
				}
			} else {
				OpenVideoError();
			}

		} else {
			NoConnectionError(helper, null);
		}
	}

	private void ChangeCurrentitem(final Movie item, final int inx) {
		SendAnalyticsLog("MovieDetail: " + item.title);
		ImageDownload(item);
		// `lastind` is updated before the buttons are rebuilt, so the download and play paths that
		// read `movies.get(lastind)` see the new item.
		lastind = inx;
		WriteMovDetail(item);
		UpdateTrailerButton(item);
		UpdateDownloadButton(item);
		UpdateListButton(item);
		UpdateWeight();
		// Genres are refreshed only when present; otherwise the previous item's genre slots stay
		// on screen.
		if (item.genres != null) {
			final String[] genres = item.genres.indexOf(",") > -1 ? item.genres
					.split(",") : new String[] { item.genres };
			WriteGenre(genres);
		}

	}

	/**
	 * Writes translated labels and movie fields. Labels go through UpdateViewWithHtml only where
	 * they are underlined, and the field values are passed through GetVal.
	 */
	protected void WriteMovDetail(final Movie movie) {

		UpdateView(R.id.movdet_title, movie.title);
		UpdateView(R.id.movdet_title_country, movie.title_en);
		UpdateViewWithHtml(R.id.movdet_cast, helper.Translate("cast", 0));
		UpdateView(R.id.movdet_cast_field, movie.cast);
		UpdateViewWithHtml(R.id.movdet_desc, helper.Translate("info", 0));
		UpdateView(R.id.movdet_desc_field, movie.description);
		UpdateViewWithHtml(R.id.movdet_director,
				helper.Translate("director", 0));
		UpdateView(R.id.movdet_director_field, movie.director);
		UpdateView(R.id.movdet_download, helper.Translate("download", 0));
		UpdateView(R.id.movdet_genre, helper.Translate("genres", 0));
		UpdateView(R.id.movdet_addlist, helper.Translate("add_mylist", 0));
		UpdateView(R.id.movdet_similar_text,
				helper.Translate("similar_movies", 0));
		UpdateView(R.id.movdet_time, helper.Translate("duration", 0));
		UpdateView(R.id.movdet_time_field, movie.duration);
		UpdateView(R.id.movdet_trailer_text, helper.Translate("trailer", 0));
		UpdateView(R.id.movdet_year, helper.Translate("year", 0));
		UpdateView(R.id.movdet_year_field, movie.year_of_production);
	}

	public void UpdateView(final int id, final String obj) {
		((TextView) findViewById(id)).setText(GetVal(obj));
	}

	/**
	 * Wraps the text in <u> so it shows underlined; a null text gives an empty underlined label.
	 */
	public void UpdateViewWithHtml(final int id, String obj) {
		if (obj == null) {
			obj = "";
		}
		((TextView) findViewById(id)).setText(Html
				.fromHtml(String.format("<u>" + obj + "</u>")));

	}

	/**
	 * Replaces only the &apos; and &quot; entities; a null value becomes an empty string.
	 */
	public String GetVal(final String obj) {
		return obj == null ? ""
				: obj.replace("&apos;", "'").replace("&quot;", "\"");
	}

	/**
	 * The genre slot's click opens MovieSelectActivity with the translated genre name, or shows
	 * the connection error when offline.
	 */
	private void UpdateViewVisibilityAndOnClick(final int id,
			final int visibility, final String name) {
		final TextView v = (TextView) findViewById(id);
		v.setVisibility(visibility);
		if (visibility == View.VISIBLE) {

			v.setText(helper.Translate(name, 0));
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (helper.isOnline(MovieDetailActivity_nw.this)) {
						final Intent iMovieList = new Intent(
								MovieDetailActivity_nw.this,
								MovieSelectActivity.class);
						iMovieList.putExtra("name",
								helper.Translate(name, 0));
						MovieDetailActivity_nw.this
								.startActivity(iMovieList);
					} else {
						NoConnectionError(helper, null);
					}
				}
			});
		}
	}

	/**
	 * Five fixed slots: with two genres slots 1 and 2 are filled and 3 to 5 are hidden, and genres
	 * beyond the fifth are not shown.
	 */
	protected void WriteGenre(final String[] genre) {
		final int[] list_genre = { R.id.movdet_genre_1, R.id.movdet_genre_2,
				R.id.movdet_genre_3, R.id.movdet_genre_4, R.id.movdet_genre_5 };

		for (int i = 0; i < list_genre.length; i++) {
			int vis = View.GONE;
			String name = "";
			if (genre.length - 1 >= i) {
				vis = View.VISIBLE;
				name = genre[i];
			}

			UpdateViewVisibilityAndOnClick(list_genre[i], vis, name);
		}
	}

	private void ImageDownload(final Movie movie) {

		final ImageView posterMov = (ImageView) findViewById(R.id.movdet_poster);
		String s;
		// The empty placeholder is set first so the previous item's poster does not stay visible
		// while loading.
		posterMov.setImageResource(R.drawable.img_empty_big);
		// Phones (`isTablet` 0) use the thumbnail and tablets the poster; landscape always uses
		// the poster.
		if (helper.isTablet == 0) {
			s = movie.thumbnail;
		} else {
			s = movie.poster;
		}
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			s = movie.poster;
		}

		imageLoader.displayImage(s, posterMov, GetOptions());
	}

	/**
	 * A null error shows the "no_connection" text; otherwise `error` is used as the lookup key.
	 * The dialog is returned so callers can attach a dismiss listener, as DownloadAfterQuaService
	 * does.
	 */
	private AlertDialog NoConnectionError(final Helper helper,
			final String error) {
		final AlertDialog alertDialog = new AlertDialog.Builder(
				MovieDetailActivity_nw.this).create();

		helper.UpdateAlertDialogwithOK(
				alertDialog,
				helper.Translate(error == null ? "no_connection" : error, 0),
				1, helper.Translate("ok", 0));
		return alertDialog;

	}

	private void UpdateImageLoader() {
		imageLoader = ImageLoader.getInstance();
		// The loader is a process-wide singleton, so it is configured only on the first activity
		// that finds it uninitialised.
		if (!imageLoader.isInited()) {
			ImageBuilder();
			ImageLoader.getInstance().init(GetImgLoaderConfig());
		}
	}

	/**
	 * After a restore, a missing first menu element means the shared configuration was lost. The
	 * activity then restores helper data, opens the splash screen with CLEAR_TOP, clears the
	 * helper data and sets `destroy`, which suppresses analytics and state saving.
	 */
	private void CheckAppFailed(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {

			final AppConfiguration appconfig = AppConfiguration
					.SharedInstance();
			try {
				appconfig.menu.menuElements.get(0);
			} catch (final Exception ex) {
				destroy = true;
			}
			if (destroy) {
				final Helper helper = Helper.GetInstnce();
				helper.GetData(MovieDetailActivity_nw.this);
				final Intent nn = new Intent(MovieDetailActivity_nw.this,
						SplashActivity.class);
				nn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(nn);
				helper.ClearData(MovieDetailActivity_nw.this);
			}
		}
	}

	/**
	 * Toggles the similar-movies panel: at or below the collapsed height it grows to the open
	 * height, otherwise it shrinks back, each over 400 ms from the parent's current measured
	 * height.
	 */
	private void UpdateSimilarMovieTouchtEvent() {
		final RelativeLayout similarmov = (RelativeLayout) findViewById(R.id.movdet_similarmov);
		similarmov.setClickable(true);
		similarmov.setFocusable(true);
		similarmov.setOnClickListener(new OnClickListener() {
			int height = getResources().getDimensionPixelSize(
					R.dimen.movdet_similar_h);
			int height_max = getResources().getDimensionPixelSize(
					R.dimen.movdet_similar_h_open);

			@Override
			public void onClick(final View v) {
				final View parent = (View) v.getParent();
				if (parent.getMeasuredHeight() <= height) {
					final HeightAnimation heightAnim = new HeightAnimation(
							parent, parent.getMeasuredHeight(), height_max);
					heightAnim.setDuration(400);
					parent.startAnimation(heightAnim);
				} else {
					final HeightAnimation heightAnim = new HeightAnimation(
							parent, parent.getMeasuredHeight(), height);
					heightAnim.setDuration(400);
					parent.startAnimation(heightAnim);
				}
			}
		});
	}

	/**
	 * Sends a screen view named by `text`, with the user id as custom dimension 1 when known, and
	 * dispatches it at once; nothing is sent while `destroy` is set.
	 */
	public void SendAnalyticsLog(final String text) {
		if (!destroy) {
			final EasyTracker easyTracker = EasyTracker.getInstance();
			easyTracker.setContext(getApplicationContext());
			final Tracker defautlTracker = EasyTracker.getTracker();
			defautlTracker.setAppScreen(text);
			final AppConfiguration cfg = AppConfiguration.SharedInstance();
			if (cfg.user != null && cfg.user.id != null) {
				defautlTracker.setCustomDimension(1, cfg.user.id);
			}
			defautlTracker.sendView();
			GAServiceManager.getInstance().dispatch();
		}

	}

	private DisplayImageOptions ImageBuilder() {
		final DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.img_empty)
				.showImageForEmptyUri(R.drawable.img_empty)
				.showImageOnFail(R.drawable.img_empty).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565).build();
		return options;
	}

	/**
	 * RGB_565 stores two bytes per pixel instead of four, and IN_SAMPLE_INT downsamples by integer
	 * factors, which keeps the thumbnails' memory low.
	 */
	private DisplayImageOptions GetOptions() {
		final DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.img_empty)
				.showImageForEmptyUri(R.drawable.img_empty)
				.showImageOnFail(R.drawable.img_empty).cacheInMemory()
				.cacheOnDisc().bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		return options;
	}

	private ImageLoaderConfiguration GetImgLoaderConfig() {
		final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).build();
		return config;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ends the analytics activity session and stops the tag manager service on every stop.
		EasyTracker.getInstance().activityStop(this);
		gtm.stopService();
	
	}

	// Polls the current movie's download state every second until the activity pauses
	private void UpdateDown() {
		// A new Handler replaces the field each time, so onResume's removeCallbacksAndMessages
		// reaches only the latest chain.
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// Errors such as an empty list while the slider data is still loading are
					// swallowed, so the poll simply tries again a second later.
					CheckDownload(movies.get(lastind));
				} catch (final Exception ex) {

				}

				// The chain reschedules itself only while the activity is not paused; after
				// onPause the next run stops it.
				if (!onpause) {

					handler.postDelayed(this, 1000);
				}
			}
		}, 1000);
	}
}
