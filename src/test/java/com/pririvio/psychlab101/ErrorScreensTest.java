/*
 * Opens ErrorDialogActivity from the intents that showErrorDialog and showWarningDialog start, and
 * checks the AlertDialog it shows. A plain error or warning closes on its positive button. With
 * report sending on, Yes opens a second dialog that takes an email address, and sending it reaches
 * the error server, whose errors.log the test reads. The last test drives the app's default
 * uncaught exception handler, which is expected to start this screen and then exit. screen always
 * holds the screen last opened, so a test can check whether it has finished.
 */
package com.pririvio.psychlab101;

import static com.pririvio.psychlab101.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ErrorScreensTest {

    Activity screen;

    /** Opens the error screen that the activity started last; returns its dialog. */
    AlertDialog openErrorScreen(Activity from) {
        // The activity is built by hand from the intent the main activity recorded, and the looper
        // is idled so its dialog is shown.
        screen = Robolectric.buildActivity(ErrorDialogActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        // The message sits in a TextView that is the first child of the dialog's ScrollView.
        return ((TextView) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0)).getText().toString();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void errorsAndWarningsShowTheirMessageAndOkayClosesThem() {
        PsychLabActivity main = launch();
        // With report sending off, positive closes the screen.
        ErrorDialogActivity.showErrorDialog("The run file is damaged.", main, false);
        AlertDialog error = openErrorScreen(main);
        assertEquals("Error!", shadowOf(error).getTitle().toString());
        assertEquals("The run file is damaged.", message(error).trim());
        press(error, DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());

        ErrorDialogActivity.showWarningDialog("Battery is low.", main);
        AlertDialog warning = openErrorScreen(main);
        assertEquals("Warning", shadowOf(warning).getTitle().toString());
        assertEquals("Okay", warning.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void anUnexpectedErrorIsReportedToTheErrorServerWithTheEmailTyped() throws Exception {
        startServers();
        PsychLabActivity main = launch();
        // With report sending on, the prompt shows the exception's text and offers Yes.
        ErrorDialogActivity.showErrorDialog(new IllegalStateException("grid lost its columns"), main, true);
        AlertDialog prompt = openErrorScreen(main);
        assertTrue(message(prompt).contains("grid lost its columns"));
        assertEquals("Yes", prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // Yes does not close the screen: it opens a second dialog titled Unexpected Error! with an
        // email field.
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        AlertDialog send = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unexpected Error!", shadowOf(send).getTitle().toString());
        ((EditText) send.findViewById(R.id.error_edit_text)).setText("teacher@school.example");
        send.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File log = new File(servers.storageDir, "errors.log");
        // The test polls for up to 15 seconds, idling the looper, until the server has written
        // errors.log.
        waitFor(log::exists);
        String report = new String(Files.readAllBytes(log.toPath()));
        // The report holds the typed email, the exception class with its message, and the app
        // name.
        assertTrue(report.contains("email=teacher@school.example"));
        assertTrue(report.contains("IllegalStateException: grid lost its columns"));
        assertTrue(report.contains("app=PsychLab 101"));
    }

    @Test
    public void declinedOrCancelledReportsCloseTheScreen() {
        PsychLabActivity main = launch();
        ErrorDialogActivity.showErrorDialog("Unexpected", main, true);
        // Declining the prompt closes the screen at once.
        press(openErrorScreen(main), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());

        ErrorDialogActivity.showErrorDialog("Unexpected", main, true);
        press(openErrorScreen(main), DialogInterface.BUTTON_POSITIVE);
        // Yes keeps the screen open until the send dialog is answered, and cancelling that dialog
        // closes it.
        assertFalse(screen.isFinishing());
        press((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anUncaughtExceptionOpensTheReportPrompt() {
        PsychLabActivity main = launch();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Launching the app installs ExceptionHandler as the default handler.
        assertTrue(handler instanceof ExceptionHandler);
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything so the manager can be installed and removed again.
        // checkExit throws, so a System.exit call becomes a SecurityException carrying its status
        // and the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission permission) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            SecurityException exit = assertThrows(SecurityException.class,
                () -> handler.uncaughtException(Thread.currentThread(), new ArithmeticException("divide by zero")));
            // The handler is expected to exit with status 10.
            assertEquals("exit 10", exit.getMessage());
        } finally {
            // Restores the manager and clears the default handler so later tests do not inherit
            // them.
            System.setSecurityManager(previous);
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        // Before exiting, the handler started the error screen with report sending on and the
        // exception's text.
        android.content.Intent report = shadowOf(main).getNextStartedActivity();
        assertTrue(report.getBooleanExtra("send_report", false));
        assertTrue(report.getStringExtra("error_string").contains("ArithmeticException: divide by zero"));
    }
}
