/*
 * Shows a progress dialog while a class is being joined. The layout is inflated on the calling
 * thread, but the dialog is built and shown through runOnUiThread and stored in the activity's
 * progressDialog field. The dialog's only button cancels the activity's joinTask and finishes the
 * activity.
 */
package app.experiment.views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.pririvio.psychlab101.JoinClassActivity;
import com.pririvio.psychlab101.R;

public class JoinClassDialogTask implements Runnable{
	public final JoinClassActivity activity;
	
	public JoinClassDialogTask(JoinClassActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void run(){
		final LayoutInflater inflater = LayoutInflater.from(activity);
		final View dialogView = inflater.inflate(R.layout.join_class_dialog, null);
		
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setView(dialogView)
					.setTitle("Joining Class")
					.setCancelable(false)
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Passing true lets the running task be interrupted.
							activity.joinTask.cancel(true);
							activity.finish();
						}
					});
				activity.progressDialog = builder.create();
				activity.progressDialog.show();
			}
		});
		
	}
	
}
