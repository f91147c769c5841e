/*
 * Lists downloaded movies stored in the app's external "files/Download" folder, for viewing
 * offline. The list is shown through `MovieOfflineAdapter`, whose delete callback rebuilds the
 * list. A file with a recorded DownloadManager id is shown only once that download has ended. When
 * a splash activity is held by `Helper`, the screen requires a stored "date_user" day later than
 * today. Otherwise a dialog appears, and dismissing it ends the whole process.
 */
package ralretec.com.filmbox.movie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ralretec.com.filmbox.R;
import ralretec.com.filmbox.interfaces.IDeletedMovie;
import ralretec.com.filmbox.utility.Helper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MovieOfflineActivity extends Activity {
	Helper helper;
	@Override
	public void onBackPressed() {
		// With the splash screen still alive, going back closes both activities and exits the
		// process rather than returning to the splash.
		if (helper.splashact!=null) {
			helper.splashact.finish();
			this.finish();
			System.exit(0);
		} else {
			super.onBackPressed();
		}	
	}

	ArrayList<File> files;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helper = Helper.GetInstnce();
		setContentView(R.layout.activity_movie_offline);
		helper.CustomizeActionBarBasic(this);
		UpdateAdapter();
		TextView title = (TextView) findViewById(R.id.offline_title);
		title.setText(helper.Translate("offline_title", 0));
		if (!isHasPerm()) {
			checkUserTime();
		}
	}
	/**
	 * With no splash activity it returns true without any check. Otherwise it is true only when
	 * today comes strictly before the stored "date_user" day in dd.MM.yyyy form. A stored day
	 * equal to today gives `compareTo` 0, so false. A missing or unparseable value also gives
	 * false.
	 */
	private Boolean isHasPerm() {
		Boolean b=true;
		if (helper.splashact!=null) {
			SharedPreferences shmov=PreferenceManager.getDefaultSharedPreferences(this);
			Time today = new Time(Time.getCurrentTimezone());
			today.setToNow();
			Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
            String nowdate = df.format(c.getTime());
            String lastdate=shmov.getString("date_user", null);
            Date datenow=null;
            Date datelast=null;
            try {
				datenow=df.parse(nowdate);
				datelast=df.parse(lastdate);
			} catch (Exception e) {				
			}
            if (lastdate!=null&&datenow!=null&&datelast!=null) {
            	int time=datenow.compareTo(datelast);
				b=time<0?true:false;
			}
            else {
				b=false;
			}
		}
		
		return b;
	}
	private void checkUserTime() {
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setMessage(helper.Translate("offline_mode_need_login", 0));
		alert.setButton(DialogInterface.BUTTON_NEUTRAL,helper.Translate("ok", 0), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		// Any dismissal, whether by the OK button or by back, closes the splash and this screen
		// and exits.
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (helper.splashact!=null) {
					helper.splashact.finish();
				}
				MovieOfflineActivity.this.finish();
				System.exit(0);
			}
		});
		alert.show();
	}

	private void UpdateAdapter() {
		ListView lst=(ListView) findViewById(R.id.offline_lstview);
		
		File myFilesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
		        + "/Android/data/"
		        +getPackageName()
		        +"/files/Download/");
		
		// `listFiles` returns null when the folder does not exist or cannot be listed. That leaves
		// `files` null, which gives an empty list and shows the no-content text.
		UpdateMovieFiles(myFilesDir.listFiles());
		
		lst.setAdapter(new MovieOfflineAdapter(this, files, new IDeletedMovie() {

			@Override
			public void success() {
				// Re-reads the folder and installs a new adapter after a delete finishes.
				UpdateAdapter();
			}
		}));
		if (files==null) {
			TextView t = (TextView) findViewById(R.id.offline_nocontent);
			t.setVisibility(View.VISIBLE);
			t.setText(helper.Translate("no_content", 0));
		}
	}
	private void UpdateMovieFiles(File[] movfiles) {
		ArrayList<File> fls=new ArrayList<File>();
		SharedPreferences spmov=PreferenceManager.getDefaultSharedPreferences(this);
		if (movfiles!=null) {
		for (File f : movfiles) {
			// `getName` holds no separator, so `lastIndexOf` gives -1 and the id is the whole file
			// name.
			String id=f.getName().substring(f.getName().lastIndexOf("/")+1);
			// files with a known download id are listed only once that download has finished
			Long dm_id=spmov.getLong("mov_"+id, -1);
			// -1 is the default for a missing key: no download record exists, so the file is
			// listed directly.
			if (dm_id==-1){
				fls.add(f);
			} else {
				DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			    DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
			    myDownloadQuery.setFilterById(dm_id);
			    Cursor cursor = dm.query(myDownloadQuery);
			    // An empty cursor, meaning the download id is unknown, leaves the file out.
			    if (cursor.moveToFirst()&&checkStatus(cursor,dm_id)) {
			    	fls.add(f);
			    }
			    cursor.close();
			}
		}
		}
		else {
			fls=null;
		}
		files=fls;
	}
	/**
	 * Returns true for a successful or failed download and false for paused, pending or running.
	 * Any other status, or an error reading the column, also gives false.
	 */
	private Boolean checkStatus(Cursor cursor, Long id) {
		Boolean b=false;
		try {
			int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
		    int status = cursor.getInt(columnIndex);
		    switch(status) {
		        case DownloadManager.STATUS_PAUSED:
		        case DownloadManager.STATUS_PENDING:
		        case DownloadManager.STATUS_RUNNING:
		            b = false;
		            break;
		        case DownloadManager.STATUS_SUCCESSFUL:
		        case DownloadManager.STATUS_FAILED:
		            b = true;
		            break;
		    }
		} catch (Exception e) {
			
		}
		
	    return b;
	}

}
