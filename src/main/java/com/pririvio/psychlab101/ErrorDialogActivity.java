/*
 * Shows error and warning dialogs in a separate activity. Static helpers pack a message, a
 * send-report flag and a title into an Intent, and onCreate reads them back to choose either the
 * plain dialog or the report prompt. Choosing to report opens a second dialog that collects an
 * email address and posts the message with device and app details as a form. Okay, Send Error,
 * Cancel and No finish the activity. It also checks that storage directories can be created,
 * listed and written.
 */
package com.pririvio.psychlab101;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import app.sync.FormPostTask;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class ErrorDialogActivity extends Activity {

	/**
	 * Returns null when the directory passes, or a message naming the first step that failed. The
	 * result of mkdirs is ignored, so an existing directory passes. A null list() means the
	 * directory is missing or unreadable, and the write test creates and then removes temp.txt
	 * inside it.
	 */
	public static String checkFileAccess(File directory) {
		System.out.println("checkFileAccess: " + directory.getAbsolutePath());
		try {
			directory.mkdirs();
		} catch(Exception e) {
			return "Unable to create " + directory.getAbsolutePath() + ".";
		}
		if(directory.list()==null) {
			return "Unable to read from " + directory.getAbsolutePath() + ".";
		}
		try {
			File temp_file = new File(directory + File.separator + "temp.txt");
			temp_file.createNewFile();
			if(temp_file.exists()) temp_file.delete();
		} catch(Exception e) {
			return "Unable to write to " + directory.getAbsolutePath() + ".";
		}

		return null;
	}

	/**
	 * Checks the four directories in order and stops at the first failure. For example, if root
	 * passes but classes cannot be listed, data and cache are never checked. With show_dialog set,
	 * the error screen is started and the caller is finished.
	 */
	public static String checkFileAccess(File root, File classes, File data, File cache, Activity calling_activity, boolean show_dialog) {

		String error_string;
		error_string = checkFileAccess(root);
		if(error_string == null) error_string = checkFileAccess(classes);
		if(error_string == null) error_string = checkFileAccess(data);
		if(error_string == null) error_string = checkFileAccess(cache);
		if(error_string != null && show_dialog) {
			showErrorDialog(error_string, calling_activity, false);
			calling_activity.finish();
		}
		return error_string;
	}

	/**
	 * The extra keys must match the ones onCreate reads, or the new activity gets null values.
	 */
	public static void showErrorDialog(String error_message, Activity calling_activity, boolean prompt_for_send) {

		Intent intent = new Intent(calling_activity, ErrorDialogActivity.class);
		intent.putExtra("error_string", error_message);
		intent.putExtra("send_report", prompt_for_send);
		intent.putExtra("dialog_title", "Error!");
		calling_activity.startActivity(intent);
	}

	/**
	 * Builds the dialog on the UI thread. It cannot be cancelled, so only Okay closes it, and Okay
	 * also finishes the activity.
	 */
	private void showErrorDialog(final String error_message, final String title) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				//show dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(ErrorDialogActivity.this);
				final ScrollView scrollView = new ScrollView(ErrorDialogActivity.this);
				final TextView dialogTextView = new TextView(ErrorDialogActivity.this);
				// The newlines put a blank line above and below the message.
				dialogTextView.setText(new StringBuilder("\n")
									   .append(error_message)
									   .append("\n\n")
									   .toString());
				dialogTextView.setTextAppearance(ErrorDialogActivity.this, android.R.style.TextAppearance_Medium);
				// Pads 20 dp on the sides and 10 dp on the top and bottom, converted to pixels for
				// the current display.
				dialogTextView.setPadding(dpToPixels(20),dpToPixels(10),dpToPixels(20),dpToPixels(10));
				scrollView.addView(dialogTextView);

				builder.setTitle(title)
					.setCancelable(false)
					.setPositiveButton("Okay",
									   new DialogInterface.OnClickListener() {
										   public void onClick(DialogInterface dialog, int id) {
											   dialog.cancel();
											   ErrorDialogActivity.this.finish();
										   }
									   });
				builder.setView(scrollView);
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Turns the throwable's full stack trace into text and hands it to the string overload.
	 */
	public static void showErrorDialog(Throwable error, Activity parent_activity, boolean send_report) {
		StringWriter string_writer = new StringWriter();
		PrintWriter print_writer = new PrintWriter(string_writer);
		error.printStackTrace(print_writer);
		String error_message = string_writer.toString();

		showErrorDialog(error_message, parent_activity, send_report);
	}

	final void showErrorDialog2(final String message) {
		// Used if the package info cannot be found. It is copied to a final local so the click
		// handler can read it.
		String version = "Unable to load app version.";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {}
		final String finalVersion = version;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				View dialog_layout = LayoutInflater.from(ErrorDialogActivity.this).inflate(R.layout.error_dialog_2,null);
				final EditText edittext = (EditText)dialog_layout.findViewById(R.id.error_edit_text);
				AlertDialog.Builder builder = new AlertDialog.Builder(ErrorDialogActivity.this);
				builder.setView(dialog_layout);
				builder.setTitle("Unexpected Error!")
					.setCancelable(false)
					.setPositiveButton("Send Error",
									   new DialogInterface.OnClickListener() {
										   public void onClick(DialogInterface dialog, int id) {
											   // Form fields for the report. The email comes from
											   // the dialog's text field and may be empty.
											   Map<String,String> errorParams = new HashMap<String,String>();
											   errorParams.put("os", "Android");
											   errorParams.put("os_version", Build.VERSION.SDK_INT+"");
											   errorParams.put("app", ErrorDialogActivity.this.getString(R.string.app_name));
											   errorParams.put("app_version", finalVersion);
											   errorParams.put("message",message);
											   errorParams.put("device", Build.MANUFACTURER + " " + Build.MODEL + " " + System.getProperty("os.arch"));
											   errorParams.put("email", edittext.getText().toString());
											   // An exception while starting the post is only
											   // printed, and the dialog still closes and the
											   // activity finishes.
											   try {
												   FormPostTask postTask = new FormPostTask();
												   postTask.params = errorParams;
												   postTask.execute("https://errors.example/errors/log_error");
												   dialog.cancel();
											   } catch(Exception e) {
												   e.printStackTrace();
											   }
											   dialog.cancel();
											   ErrorDialogActivity.this.finish();
										   }
									   })
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int id) {
								   dialog.cancel();
								   ErrorDialogActivity.this.finish();
							   }
						   });
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	private void showErrorDialogWithReport(final String error_message, final String title) {
		runOnUiThread(new ReportDialogRunnable(this, error_message, title));
	}

	/**
	 * Same as the static error helper, except it never prompts for a report and uses a Warning
	 * title.
	 */
	public static void showWarningDialog(String error_message, Activity calling_activity) {
		Intent intent = new Intent(calling_activity, ErrorDialogActivity.class);
		intent.putExtra("error_string", error_message);
		intent.putExtra("send_report", false);
		intent.putExtra("dialog_title", "Warning");
		calling_activity.startActivity(intent);
	}

	/**
	 * For example, 20 dp at a display density of 2.0 gives 40 pixels.
	 */
	public int dpToPixels(int dp) {
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent starting_intent = getIntent();
		String error_message = starting_intent.getStringExtra("error_string");
		// Missing extras give a null message and title, and send_report defaults to false, so the
		// plain dialog is shown.
		boolean prompt_for_send = starting_intent.getBooleanExtra("send_report",false);
		String alert_title = starting_intent.getStringExtra("dialog_title");
		if(prompt_for_send) {
			showErrorDialogWithReport(error_message, alert_title);
		} else {
			showErrorDialog(error_message, alert_title);
		}
	}

}
