/*
 * Builds and shows a non-cancelable upload progress dialog around a view supplied by the caller,
 * and stores it in the activity's dialog field. Because run creates the dialog directly, it has to
 * run on the UI thread. Its Cancel button cancels the given upload task and finishes the activity.
 */
package app.experiment.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.pririvio.psychlab101.UploadRunDialogActivity;
import com.pririvio.psychlab101.UploadRunDialogActivity.UploadTask;

public class UploadDialogTask implements Runnable{
	public final UploadRunDialogActivity activity;
	public final View dialogView;
	public final UploadTask uploadTask;
	
	public UploadDialogTask(UploadRunDialogActivity activity, View dialogView, UploadTask uploadTask){
		this.activity = activity;
		this.dialogView = dialogView;
		this.uploadTask = uploadTask;
	}
	
	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(dialogView)
			.setTitle("Uploading Run Data")
			.setCancelable(false)
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id) {
					uploadTask.cancel(true);
					activity.finish();
				}
			});
		activity.dialog = builder.create();
		activity.dialog.show();
	}
	
}
