/*
 * When run on the UI thread, builds and shows a dialog that cannot be cancelled, asking whether to
 * send an error report. The held message sits between fixed apology and question text. Yes goes to
 * ReportSendListener, which opens the activity's email-and-send dialog. No goes to
 * ReportCancelListener, which finishes the activity. Both listeners reach the activity and message
 * through this object's public fields.
 */
package com.pririvio.psychlab101;

import android.app.AlertDialog;
import android.widget.ScrollView;
import android.widget.TextView;

// This creates a dialog for asking a user to send an error report.
public class ReportDialogRunnable implements Runnable {
    /**
     * Typed as ErrorDialogActivity because dpToPixels and showErrorDialog2 are called on it.
     */
    public final ErrorDialogActivity activity;
    public final String title;
    public final String message;
    
    public ReportDialogRunnable(ErrorDialogActivity activity, String message, String title) {
        this.activity = activity;
        this.message = message;
        this.title = title;
    }
    
    @Override public void run() {
        //show dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        final ScrollView scrollView = new ScrollView(this.activity);
        final TextView dialogTextView = new TextView(this.activity);
        dialogTextView.setText(new StringBuilder("\tUnfortunately, there has been an unexpected error that we don't know how to handle.\n\n")
                               .append(this.message)
                               .append("\n\n")
                               .append("\tWe apologize for any inconvenience.\n")
                               .append("\tWould you like to send this error information to Acme Research so we can fix it?\n")
                               .toString());
        dialogTextView.setTextAppearance(this.activity, android.R.style.TextAppearance_Medium);
        // Same 20 dp by 10 dp padding as the plain error dialog.
        dialogTextView.setPadding(this.activity.dpToPixels(20), this.activity.dpToPixels(10), this.activity.dpToPixels(20), this.activity.dpToPixels(10));
        scrollView.addView(dialogTextView);
        
        builder.setTitle(title)
            .setCancelable(false)
            .setPositiveButton("Yes", new ReportSendListener(this))
            .setNegativeButton("No", new ReportCancelListener(this));
        builder.setView(scrollView);
        final AlertDialog alert = builder.create();
        alert.show(); 
    }
}
