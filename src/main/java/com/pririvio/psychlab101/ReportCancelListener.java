package com.pririvio.psychlab101;

import android.content.DialogInterface;

// This makes the buttons work from the dialog that prompts
// a user to report an error.
public class ReportCancelListener implements DialogInterface.OnClickListener {
        public final ReportDialogRunnable runnable;
		public ReportCancelListener(ReportDialogRunnable runnable) { this.runnable = runnable; }
        /**
         * No button: closes the prompt and finishes the error activity without sending.
         */
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            this.runnable.activity.finish();
        }
    }
