/*
 * Drives Class Settings and run uploads through taps, against the servers that startServers runs,
 * which answer joins and store uploaded files. Robolectric records started activities instead of
 * running them. So join and upload take the recorded intent, build that screen by hand, and poll
 * until it finishes itself. A join or upload that fails instead starts an error screen, whose
 * message shownError or getNextStartedActivity reads. Each test starts the servers, launches the
 * app and opens Class Settings first.
 */
package com.pririvio.psychlab101;

import static com.pririvio.psychlab101.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Joining a class and uploading runs, against the stand-in class server. */
@RunWith(RobolectricTestRunner.class)
public class ClassServerTest {
    PsychLabActivity main;

    @Before
    public void openTheApp() throws Exception {
        // The servers are created once and reused, since startServers does nothing while they run.
        startServers();
        main = launch();
        click(main, "Class Settings");
    }

    /** Types the code on Class Settings and presses Join; returns the join screen once it is done. */
    Activity join(String code) throws Exception {
        ((EditText) main.findViewById(R.id.access_code_edit)).setText(code);
        // Join must already be enabled, so a disabled button fails here rather than as a silent
        // click.
        assertTrue(main.findViewById(R.id.join_class_button).isEnabled());
        click(main, "Join");
        // Peeks first: if anything but the join screen was started, such as an error screen, null
        // is returned and the intent stays queued for the caller to read.
        ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
        if (!started.intent.getComponent().getClassName().equals(JoinClassActivity.class.getName())) {
            return null;
        }
        shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PsychLabActivity.joinClassRequestCode, started.requestCode);
        Activity joining = Robolectric.buildActivity(JoinClassActivity.class, started.intent).setup().get();
        // waitFor keeps idling the main looper, for up to 15 seconds, until the join screen
        // finishes itself.
        waitFor(joining::isFinishing);
        // Hands the result back to the main activity with RESULT_CANCELED and no data, as Android
        // does when the screen closes, before the caller checks what the main screen shows.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        return joining;
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    void setSubjectId(String id) {
        ((EditText) main.findViewById(R.id.subject_id_edit)).setText(id);
        click(main, "Update");
    }

    @Test
    public void joiningByAccessCodeShowsTheClassAndLeavingClearsIt() throws Exception {
        setSubjectId("S01");
        // The lower-case code is stored upper-cased, as the class code check shows.
        Activity joining = join("psy101");

        assertNull(shownError(joining));
        assertEquals("Introduction to Psychology", text(R.id.class_name_text));
        assertEquals("PSY101", PsychLabActivity.app_data.class_access_code());
        assertFalse(main.findViewById(R.id.join_class_button).isEnabled());
        assertTrue(main.findViewById(R.id.leave_class_button).isEnabled());

        click(main, "Leave");
        assertEquals("None", text(R.id.class_name_text));
        assertEquals("", PsychLabActivity.app_data.class_access_code());
        assertFalse(main.findViewById(R.id.leave_class_button).isEnabled());
    }

    @Test
    public void joiningShowsWhyItCannot() throws Exception {
        // Without a subject id, no join screen starts, only the error screen.
        assertNull(join("PSY101"));
        assertEquals("Please set your subject ID before joining a class.", shadowOf(main).getNextStartedActivity().getStringExtra("error_string"));

        setSubjectId("S01");
        // setConnected(false) rewrites the hosts file without CONNECTIVITY_HOST, so the app's
        // connectivity check fails. The finally block restores it so later steps and tests stay
        // online.
        setConnected(false);
        try {
            assertNull(join("PSY101"));
        } finally {
            setConnected(true);
        }
        assertEquals("Your device is not connected to the Internet.", shadowOf(main).getNextStartedActivity().getStringExtra("error_string"));

        // An unknown code does reach the join screen, which reports the error itself.
        assertEquals("Access code: XYZ999 does not match a valid class.", shownError(join("XYZ999")));
        // stopServers clears the shared field, so the startServers in finally builds fresh servers
        // for later tests.
        stopServers();
        try {
            assertEquals("Acme Research class server is not currently available.", shownError(join("COG210")));
        } finally {
            startServers();
        }
        // None of the failed joins stored a class.
        assertEquals("", PsychLabActivity.app_data.class_name());
    }

    /** Picks the Stroop run and presses Upload; returns the upload screen once it is done. */
    Activity upload() throws Exception {
        // Assumes the Stroop experiment is the first child of the first group in the list.
        pick(main, 0, 0);
        showRunPage(main);
        click(main, "Upload");
        Intent started = shadowOf(main).getNextStartedActivity();
        Activity uploading = Robolectric.buildActivity(UploadRunDialogActivity.class, started).setup().get();
        // The upload screen shows a progress dialog while it works.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Uploading Run Data", shadowOf(dialog).getTitle().toString());
        assertNotNull(dialog.findViewById(R.id.progress_bar));
        waitFor(uploading::isFinishing);
        return uploading;
    }

    @Test
    public void uploadingARunSendsItsFileAndMarksItUploaded() throws Exception {
        // Subject and class are set directly through app_data, skipping the join flow.
        PsychLabActivity.app_data.set_subject_id("S01");
        PsychLabActivity.app_data.set_class("PSY101", "Introduction to Psychology");
        File run = writeRun("Stroop", "S01_1", "Block\tRT", "1\t510");
        Activity uploading = upload();

        assertNull(shownError(uploading));
        // The server files an upload under uploads/<class code>/<subject id>/<log name>, with a
        // .json file beside it that names the experiment id.
        File stored = new File(servers.storageDir, "uploads/PSY101/S01/S01_1.log");
        assertArrayEquals(Files.readAllBytes(run.toPath()), Files.readAllBytes(stored.toPath()));
        assertTrue(new String(Files.readAllBytes(new File(stored.getPath() + ".json").toPath())).contains("\"experimentId\":\"stroop\""));
        ListView runs = (ListView) main.findViewById(R.id.runsListView);
        // Each row of the runs list is a String[] whose item 1 is the upload status.
        assertEquals("Uploaded", ((String[]) runs.getAdapter().getItem(0))[1]);
        assertFalse(main.findViewById(R.id.upload_data_button).isEnabled());
    }

    @Test
    public void aFailedUploadShowsTheErrorAndLeavesTheRunUnmarked() throws Exception {
        PsychLabActivity.app_data.set_subject_id("S01");
        // A class code the server does not know makes the upload fail.
        PsychLabActivity.app_data.set_class("NOSUCH", "Gone");
        writeRun("Stroop", "S01_1", "Block\tRT", "1\t510");
        Activity uploading = upload();

        assertEquals("NBS data server is not available.", shownError(uploading));
        assertFalse(PsychLabActivity.app_data.run_uploaded(0));
        assertTrue(main.findViewById(R.id.upload_data_button).isEnabled());
    }

    @Test
    public void cancellingTheUploadClosesItsScreen() throws Exception {
        // No subject id is set here; only the cancel path is checked.
        PsychLabActivity.app_data.set_class("PSY101", "Introduction to Psychology");
        writeRun("Stroop", "S01_1", "Block\tRT", "1\t510");
        pick(main, 0, 0);
        showRunPage(main);
        click(main, "Upload");
        Activity uploading = Robolectric.buildActivity(UploadRunDialogActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(uploading.isFinishing());
    }
}
