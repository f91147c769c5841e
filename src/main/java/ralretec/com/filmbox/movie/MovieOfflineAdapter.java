/*
 * Binds each downloaded file to a row that shows a title stored in shared preferences. Each row
 * has a delete button and a tap target for playback. Tapping the row opens `VideoPlayerActivity`
 * with the file path if the file is readable; otherwise it asks `Helper` to show a file-error
 * dialog. Deleting removes the DownloadManager entry and both preference keys, then deletes the
 * file on a background task behind a progress dialog. Afterwards it calls the `IDeletedMovie`
 * callback so the owner can rebuild the list.
 */
package ralretec.com.filmbox.movie;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ralretec.com.filmbox.R;
import ralretec.com.filmbox.interfaces.IDeletedMovie;
import ralretec.com.filmbox.utility.Helper;

import java.io.File;
import java.util.ArrayList;

public class MovieOfflineAdapter extends BaseAdapter {
	ArrayList<File> files;
	Context context;
	IDeletedMovie deletedmov;
		
	public MovieOfflineAdapter(Context context, ArrayList<File> files,
			IDeletedMovie deletedmov) {
		super();
		this.files = files;
		this.context = context;
		this.deletedmov = deletedmov;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so `getView` is never asked for a row.
		return files==null?0:files.size();
	}

	@Override
	public Object getItem(int position) {
		return files==null||files.size()<=position?null: files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = vi.inflate(R.layout.offline_movieitem, parent, false);
		}
			TextView tv = (TextView) rowView.findViewById(R.id.offline_text);
			ImageButton del_btn = (ImageButton) rowView.findViewById(R.id.offline_delete);
			// The title and both click handlers are bound for this position, also on a recycled row.
			final File f = files.get(position);
			SharedPreferences mov = PreferenceManager.getDefaultSharedPreferences(context);
			final String id=f.getName().substring(f.getName().lastIndexOf("/")+1);
			String key="mov_"+id+"_title";
			// Rows whose title key is missing show ">>".
			tv.setText(mov.getString(key, ">>"));
			del_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DeleteMovie(id);	
				}
			});
			((RelativeLayout)del_btn.getParent()).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Helper hl=Helper.GetInstnce();
					if (f.canRead()) {
						Intent i = new Intent(context,VideoPlayerActivity.class);
			    	    i.putExtra("url_video", f.getPath());
			    	    i.putExtra("trailer", true);
			    	    i.putExtra("offline_mode", true);
			    	    context.startActivity(i);
					} 
					else {
						NoConnectionError(hl);
					}
				}
			});
		return rowView;
	}
	private void NoConnectionError(Helper helper) {
		AlertDialog alertDialog=new  AlertDialog.Builder(context).create();
		String no_connection=helper.Translate("file_error", 1);
		String oktext=helper.Translate("ok", 1);
		// If the "ok" translation is empty, falls back to the bundled `R.string.ok` resource.
		if (oktext.equalsIgnoreCase("")) {
			oktext = context.getResources().getString(R.string.ok);
		}
		helper.UpdateAlertDialogwithOK(alertDialog, no_connection, 1, oktext);	
		alertDialog.setCancelable(false);
	}
	/**
	 * Each step is wrapped on its own, so a failure in the DownloadManager or the preferences does
	 * not stop the file deletion and list refresh.
	 */
	private void DeleteMovie(String id) {
		SharedPreferences shmov=PreferenceManager.getDefaultSharedPreferences(context);
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		 String key="mov_"+id;
		 String keytitle=key+"_title";
		 try {
			 Long idx=shmov.getLong(key, -1);
			 // -1 means no download id was stored, so there is nothing to cancel in
			 // DownloadManager.
			 if (idx!=-1) {
				dm.remove(idx);
			}
		} catch (Exception e) {
		}
		 try {
			  SharedPreferences.Editor edit=shmov.edit();
			   edit.remove(key);
			   edit.remove(keytitle);
			   edit.commit();
			   edit.apply();
		} catch (Exception e) {
		}
		
	    final ProgressDialog progDailog = ProgressDialog.show(context, "", "");
	             
	            new AsyncTask<Void, Void, Void>(){		  
	            @Override
				protected Void doInBackground(Void... params) {
	            	File myFilesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
	    	        		+ "/Android/data/"
	    	                +context.getPackageName()
	    	                +"/files/Download/"
	    	                +id);
	    	            	// The file name is the id itself, matching how `MovieOfflineActivity`
	    	            	// derives ids from file names.
	    	            	if (myFilesDir.exists()) {
	    	            		myFilesDir.delete();
							}
	    	            	return null;
	            }

	            @Override
				protected void onPostExecute(Void result) {
	            	super.onPostExecute(result);
	    			progDailog.cancel();
	    			progDailog.dismiss();
	    			// Runs on the UI thread after the file is gone, so the owner's list rebuild
	    			// sees the updated folder.
	    			if (deletedmov!=null) {
	    				deletedmov.success();
					}
	            }
	        @Override
			protected void onProgressUpdate(Void... values) {
	        			super.onProgressUpdate(values);	     
	        }
	     }.execute();
	     
		
	}

}
