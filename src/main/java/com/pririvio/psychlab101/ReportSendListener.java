package com.pririvio.psychlab101;

import android.content.DialogInterface;

// This makes the buttons work from the dialog that prompts
// a user to report an error.
public class ReportSendListener implements DialogInterface.OnClickListener {
        public final ReportDialogRunnable runnable;
        
        public ReportSendListener(ReportDialogRunnable runnable) { this.runnable = runnable; }
        
        /**
         * Yes button: closes the prompt and opens the dialog that collects an email and sends.
         */
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            this.runnable.activity.showErrorDialog2(this.runnable.message);
        }
}
