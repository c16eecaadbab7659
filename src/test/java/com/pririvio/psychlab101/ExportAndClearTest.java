/*
 * Robolectric tests of the run page's Export, Clear Selected and Clear All buttons in
 * PsychLabActivity. Each test starts through openStroopRuns, which calls writeRun once per name,
 * launches the activity, picks group 0 child 0 (Stroop) and shows its run page. runTitles reads
 * the list back from the static PsychLabActivity.app_data, which the buttons change. Export tests
 * take the chooser intent the activity starts and read the attached zip back through the content
 * resolver. Clear tests compare titles, the static selectedRun index and the files left in the
 * external data folder.
 */
package com.pririvio.psychlab101;

import static com.pririvio.psychlab101.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportAndClearTest {

    /**
     * Each run's single data row uses the name's length as its RT, so "S01_1" gives the row
     * "1\t5".
     */
    PsychLabActivity openStroopRuns(String... names) throws Exception {
        for (String name : names) {
            writeRun("Stroop", name, "Block\tRT", "1\t" + name.length());
        }
        // Runs are written before launch so the activity finds them when it loads.
        PsychLabActivity activity = launch();
        pick(activity, 0, 0);
        showRunPage(activity);
        return activity;
    }

    List<String> runTitles() {
        List<String> titles = new ArrayList<String>();
        // Reads the shared app_data model rather than the list view, so it sees what the clear
        // buttons actually changed.
        for (int i = 0; i < PsychLabActivity.app_data.runs_count(); i++) {
            titles.add(PsychLabActivity.app_data.run_title(i));
        }
        return titles;
    }

    @Test
    public void exportMailsTheZippedDataFolderThroughTheFileProvider() throws Exception {
        PsychLabActivity activity = openStroopRuns("S01_1", "S01_2");
        click(activity, "Export");

        // Export wraps the mail intent in a chooser, so the send intent is taken from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Stroop.zip", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The first 24 characters are the fixed greeting; after it the text lists the zipped file
        // names one per line, as the S01_1.log check shows.
        assertEquals("Your data is attached:\n\n", mail.getStringExtra(Intent.EXTRA_TEXT).substring(0, 24));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("S01_1.log\n"));
        Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment must be a content URI under the app's FileProvider authority; the next
        // block opens that same URI through the resolver.
        assertEquals("content", uri.getScheme());
        assertEquals("com.pririvio.psychlab101.fileprovider", uri.getAuthority());

        List<String> entries = new ArrayList<String>();
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             ZipInputStream zip = new ZipInputStream(in)) {
            for (java.util.zip.ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName());
            }
        }
        // Zip entry order is not asserted, so names are sorted first; the archive holds only the
        // two .log files, with no folder prefix.
        entries.sort(null);
        assertEquals(List.of("S01_1.log", "S01_2.log"), entries);
    }

    @Test
    public void exportOnAndroid7AndAfterTheFolderIsGoneStillMailsTheZip() throws Exception {
        PsychLabActivity activity = openStroopRuns("S01_1");
        // Runs the first export with the device reporting API level N, where the attachment is
        // still a content URI.
        onApiLevel(Build.VERSION_CODES.N, () -> { click(activity, "Export"); return null; });
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // The folder is removed from the device's storage while the page still lists its run.
        File folder = new File(externalDataDir(), "data/Stroop");
        // The log is deleted before the folder because File.delete removes only empty folders.
        assertTrue(new File(folder, "S01_1.log").delete() && folder.delete());
        click(activity, "Export");
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With the folder gone, a mail is still started and its text is only the greeting, with no
        // file names.
        assertEquals("Your data is attached:\n\n", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void exportWithNoMailAppSaysSo() throws Exception {
        PsychLabActivity activity = openStroopRuns("S01_1");
        // checkActivities(true) makes startActivity fail when nothing resolves the intent, so
        // Export takes its no-mail-client branch and shows a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        click(activity, "Export");
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearSelectedRemovesThatRunAndKeepsASelectionInRange() throws Exception {
        PsychLabActivity activity = openStroopRuns("S01_1", "S01_2", "S01_3");
        ListView runs = (ListView) activity.findViewById(R.id.runsListView);
        // Selects the middle run, index 1 of three.
        runs.performItemClick(null, 1, 1);
        click(activity, "Clear Selected");
        assertEquals(List.of("S01_1", "S01_3"), runTitles());
        // After removing index 1 of three, the selection stays at 1 and now points at S01_3.
        assertEquals(1, PsychLabActivity.selectedRun);

        // The second clear removes S01_3 at index 1; one run remains, so the selection drops to 0,
        // the last valid index, and the list view shows one row.
        click(activity, "Clear Selected");
        assertEquals(List.of("S01_1"), runTitles());
        assertEquals(0, PsychLabActivity.selectedRun);
        assertEquals(1, runs.getAdapter().getCount());
    }

    @Test
    public void clearAllRemovesEveryRunOfEveryExperiment() throws Exception {
        // A DigitSpan run is also written, so Clear All is shown to reach experiments other than
        // the one on screen.
        writeRun("DigitSpan", "S01_1", "Trial\tSpan", "1\t5");
        PsychLabActivity activity = openStroopRuns("S01_1", "S01_2");
        click(activity, "Clear All");

        assertEquals(0, PsychLabActivity.app_data.runs_count());
        // The whole external data folder ends up empty, not only the Stroop folder.
        assertEquals(0, externalDataDir().listFiles().length);
        // Picking DigitSpan (group 1, child 0) afterwards also finds no runs.
        pick(activity, 1, 0);
        assertEquals(0, PsychLabActivity.app_data.runs_count());
    }
}
