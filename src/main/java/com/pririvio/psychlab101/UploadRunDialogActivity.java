/*
 * Uploads one subject's data files to a server while a dialog is shown, then updates the main
 * screen's run list. `onCreate` reads the access code, file path, experiment id, subject id and
 * server address from the launching intent. It hands the inflated dialog layout and the task to
 * `UploadDialogTask`, then starts `UploadTask`. `UploadTask` posts each prepared file and reports
 * a null result on success or an error string on failure. Both the upload and the success handling
 * read and change static state on `PsychLabActivity`: `app_data`, `selectedRun`, `runsAdapter` and
 * `instance`.
 */
package com.pririvio.psychlab101;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import app.experiment.views.UploadDialogTask;
import app.sync.HttpClient;

import java.util.HashMap;
import java.util.Map;

public class UploadRunDialogActivity extends Activity {
    public AlertDialog dialog;

    /**
     * A null result means every file was sent; any other result is the message to show. The wake
     * lock is taken in `onPreExecute` and released in `onPostExecute`.
     */
    public class UploadTask extends AsyncTask {
        public PowerManager.WakeLock wakeLock;
        public Context context;

        public UploadTask(Context context) {
            this.context = context;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during upload
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            wakeLock.acquire();
        }

        @Override
        public String doInBackground(Object[] args) {
            String errorMessage = "NBS data server is not available.";
            // Indices follow the array built at the end of `onCreate`: access code, file path,
            // experiment id, subject id, server address.
            String accessCode = (String)args[0];
            String subjectData = (String)args[1];
            String experimentId = (String)args[2];
            String subjectId = (String)args[3];
            String serverAddress = (String)args[4];
            try {
                StringVector data_files = PsychLabActivity.app_data.prepare_upload(subjectData);

                for (int i = 0; i < data_files.size(); ++i) {
                    // The uploaded name is the text after the last slash, so "runs/s1/data.csv"
                    // becomes "data.csv"; a path without a slash is used whole.
                    String[] pathParts = data_files.getItem(i).split("/");
                    String fileName = pathParts[pathParts.length-1];

                    try {
                        HttpClient request = new HttpClient();
                        Map<String,String> params = new HashMap<String, String>();
                        params.put("accessCode", accessCode);
                        params.put("originalFilename", fileName);
                        params.put("experimentId", experimentId);
                        params.put("subjectId", subjectId);
                        request.postMultipart(serverAddress, params, data_files.getItem(i));
                    } catch (Exception e) {
                        // The first failed post ends the loop. Files sent before it stay marked as
                        // uploaded and later files are not tried.
                        return errorMessage;
                    }

                    // A file is marked only after its post returned without an exception.
                    PsychLabActivity.app_data.mark_as_uploaded(data_files.getItem(i));
                }
            } catch (Exception e) {
                // This also catches failures from `prepare_upload` and `mark_as_uploaded`, which
                // are outside the inner try.
                return errorMessage;
            }
            return null; // is success
        }

        @Override
        public void onPostExecute(Object result) {
            String errorMessage = (String)result;
            // The lock is released before branching, so both the error and success paths free it.
            wakeLock.release();
            if (errorMessage != null) {
                ErrorDialogActivity.showErrorDialog(errorMessage, UploadRunDialogActivity.this, false);
            } else {
                // The button and list are updated only when `run_uploaded` reports the selected
                // run as uploaded; the status is stored at index `selectedRun`.
                if (PsychLabActivity.app_data.run_uploaded(PsychLabActivity.selectedRun)) {
                    ((Button)PsychLabActivity.instance.findViewById(R.id.upload_data_button)).setEnabled(false);
                    PsychLabActivity.runsAdapter.exportStatuses.set(PsychLabActivity.selectedRun, "Uploaded");
                    PsychLabActivity.runsAdapter.notifyDataSetChanged();
                }
            }
            // The activity closes after either outcome.
            UploadRunDialogActivity.this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent callIntent = getIntent();

        String accessCode = callIntent.getStringExtra("accessCode");
        String subjectData = callIntent.getStringExtra("filePath");
        String experimentId = callIntent.getStringExtra("experimentId");
        String subjectId = callIntent.getStringExtra("subjectId");
        String serverAddress = callIntent.getStringExtra("server");

        final UploadTask uploadTask = new UploadTask(UploadRunDialogActivity.this);

        String[] pathParts = subjectData.split("/");
        final String fileName = pathParts[pathParts.length - 1];
        View v = LayoutInflater.from(UploadRunDialogActivity.this).inflate(R.layout.upload_run_dialog, null);
        UploadRunDialogActivity.this.runOnUiThread(new UploadDialogTask(UploadRunDialogActivity.this, v, uploadTask));

        // The element order here must match the indices read in `doInBackground`.
        uploadTask.execute(new String[] { accessCode, subjectData, experimentId, subjectId, serverAddress });
    }
}
