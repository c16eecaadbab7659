package com.pririvio.psychlab101;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import app.sync.HttpClient;
import app.experiment.views.JoinClassDialogTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Joins the class given by the joinClassUrl and accessCode extras, then finishes.
 */
public class JoinClassActivity extends Activity {
	public ClassJoinTask joinTask;
	public AlertDialog progressDialog;
	/**
	 * Static flag, cleared on every create and set only by a successful background join.
	 */
	public static volatile boolean joined;
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		joined = false;
		Intent starting_intent = getIntent();
		String class_server_url = starting_intent.getStringExtra("joinClassUrl");
		String class_access_code = starting_intent.getStringExtra("accessCode");
		joinTask = new ClassJoinTask();
		joinTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, class_server_url, class_access_code);
		
		// Short pause to wait for the task to finish
		long startTime = System.currentTimeMillis();
		while(!joined) {
			if(System.currentTimeMillis()-startTime < 200) {
				try { Thread.sleep(100); } catch(Exception e) {}
			} else {
				break;
			}
		}
		// still not done?  show a dialog and wait.
		if(!joined) {
			runOnUiThread(new JoinClassDialogTask(this));
		}
	}
		
	public class ClassJoinTask extends AsyncTask<String,Integer,String> {
		@Override public void onPreExecute() {
			super.onPreExecute();
		}
		
		/**
		 * Looks up the class for the access code and joins it.
		 * 
		 * input[0]: The URL of the server to connect to
		 * input[1]: The user's access code
		 * @return an error message, or null on success
		 */
		@Override public String doInBackground(String... input) {
			String class_server_url = input[0];
			String class_access_code = input[1];
			try {
				Map<String,String> params = new HashMap<String,String>();
				params.put("access_code", class_access_code);
				HttpClient httpClient = new HttpClient();
				JSONArray jsonArray = httpClient.getJsonArray(
					class_server_url, 
					params
				);
				// An empty array means no class matches the access code.
				if(jsonArray.length()==0) {
					return "Access code: "+class_access_code+" does not match a valid class.";
				}
				// The first match's title becomes the class name.
				PsychLabActivity.app_data.set_class(class_access_code, jsonArray.getJSONObject(0).getString("title"));
			} catch (Exception e) {
				return "Acme Research class server is not currently available.";
			}
			joined=true;
			return null;
		}
		// can use publishProgress() to update on progress
		@Override public void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}
		/**
		 * The progress dialog, if shown, is dismissed, and on error the message is shown. The
		 * selection is reloaded and the activity finishes in both cases.
		 */
		@Override public void onPostExecute(String result) {
			if(result!=null) {
				progressDialog.dismiss();
				ErrorDialogActivity.showErrorDialog(result, JoinClassActivity.this, false);
			} else if (progressDialog != null) {
				progressDialog.dismiss();
			}
			PsychLabActivity.instance.reloadSelection();
			JoinClassActivity.this.finish();
		}
	}
	
}
