/*
 * Exercises AppData, the app's handle on its data layer, against run logs written into the
 * external data folder and experiments copied from the assets. Before each test the app is
 * launched and a fresh AppData is built over the experiments folder, the external data folder, and
 * the files and cache folders. A second AppData over the same folders stands for a restart, so
 * what survives it is what AppData stores on disk. The tests cover the saved subject and class,
 * how runs are listed, read, marked and cleared, and how StringVector behaves as a java.util.List.
 */
package com.pririvio.psychlab101;

import static com.pririvio.psychlab101.AppTestSupport.*;
import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on, through the app's handles on its native data layer. */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest {
    AppData data;

    /**
     * copyExperiment reads PsychLabActivity.instance, so the app is launched before any test body
     * runs.
     */
    @Before
    public void openAsTheAppDoes() {
        launch();
        data = newAppData();
    }

    static AppData newAppData() {
        Context context = RuntimeEnvironment.getApplication();
        // The experiments folder lies under filesDir, where copyExperiment writes the copied
        // assets.
        return new AppData(new File(context.getFilesDir(), "experiments").getAbsolutePath(), externalDataDir().getAbsolutePath(),
            context.getFilesDir().getAbsolutePath(), context.getCacheDir().getAbsolutePath(), true);
    }

    @Test
    public void subjectIdAndClassAreKeptAcrossARestart() {
        // An empty string means the id was accepted. The slash in "P/07" yields a message instead,
        // and, as the restart check shows, the stored id stays "P_07-b".
        assertEquals("", data.set_subject_id("P_07-b"));
        assertNotEquals("", data.set_subject_id("P/07"));
        data.set_class("COG210", "Cognitive Psychology Lab");

        AppData restarted = newAppData();
        assertEquals("P_07-b", restarted.subject_id());
        assertEquals("COG210", restarted.class_access_code());
        assertEquals("Cognitive Psychology Lab", restarted.class_name());
        // Setting an empty class code clears the class, which a third instance confirms.
        restarted.set_class("", "");
        assertEquals("", newAppData().class_access_code());
    }

    @Test
    public void runsAreListedInNameOrderWithTheirTablesAndUploadMarks() throws Exception {
        // The second data row has only two of the three columns. The Stroop run lies in another
        // folder and must not be counted.
        writeRun("DigitSpan", "P1_b", "Trial\tSpan\tCorrect", "1\t4\tyes", "2\t5");
        writeRun("DigitSpan", "P1_a", "Trial\tSpan\tCorrect");
        writeRun("Stroop", "P1_c", "Trial");
        copyExperiment("DigitSpan");
        data.set_current_experiment("DigitSpan");

        // The id comes from the copied experiment files, not from the folder name.
        assertEquals("digit_span", data.experiment_id());
        assertEquals("DigitSpan", data.experiment_name());
        assertEquals(2, data.runs_count());
        // Runs are sorted by name, so P1_a comes first although it was written after P1_b.
        assertEquals("P1_a", data.run_title(0));
        assertTrue(data.run_logfile_path(1).endsWith("/data/DigitSpan/P1_b.log"));
        data.load_summary_data(1);
        assertEquals(3, data.summary_data_header().size());
        assertEquals(2, data.summary_data_row_count());
        assertEquals("5", data.summary_data_row(1).getItem(1));
        // A column missing from a row reads as an empty string rather than failing.
        assertEquals("", data.summary_data_row(1).getItem(2));
        assertThrows(IndexOutOfBoundsException.class, () -> data.run_title(2));

        // The first item of what prepare_upload returns is what mark_as_uploaded takes. Marking
        // changes only that run and keeps it in the list.
        data.mark_as_uploaded(data.prepare_upload(data.run_logfile_path(1)).getItem(0));
        assertTrue(data.run_uploaded(1));
        assertFalse(data.run_uploaded(0));
        assertEquals(2, data.runs_count());

        // Clearing run 0 (P1_a) moves P1_b to index 0.
        data.clear_run_data(0);
        assertEquals("P1_b", data.run_title(0));
        data.clear_experiment_data();
        assertEquals(0, data.runs_count());
    }

    /**
     * For example, "experiments/DigitSpan/..." is copied to filesDir/experiments/DigitSpan/....
     * The trailing slash keeps the startsWith filter in copyFromAssets from also matching a folder
     * whose name merely begins with the same text.
     */
    static void copyExperiment(String folder) throws Exception {
        PsychLabActivity activity = PsychLabActivity.instance;
        com.pririvio.mnl.Utils.copyFromAssets("experiments/" + folder + "/", activity.filesDir.getAbsolutePath() + "/", activity.assetsList, activity);
    }

    @Test
    public void stringVectorWorksAsAList() throws Exception {
        copyExperiment("ReactionTime");
        data.set_current_experiment("ReactionTime");
        StringVector configurations = data.configurations();
        assertEquals(java.util.List.of("Visual", "Auditory", "Choice"), configurations);

        // Traced: [Visual, Auditory, Choice] becomes [Practice, Visual, Auditory, Choice,
        // Go/No-go]. set and remove return the replaced or removed item, leaving [Practice, Seen,
        // Choice, Go/No-go]. Clearing subList(1, 3) then drops Seen and Choice.
        configurations.add("Go/No-go");
        configurations.add(0, "Practice");
        assertEquals("Visual", configurations.set(1, "Seen"));
        assertEquals("Auditory", configurations.remove(2));
        configurations.subList(1, 3).clear();
        assertEquals(java.util.List.of("Practice", "Go/No-go"), configurations);
        assertThrows(IndexOutOfBoundsException.class, () -> configurations.get(2));
        // With two items, index 5 is past the end, so the add throws rather than padding.
        assertThrows(IndexOutOfBoundsException.class, () -> configurations.add(5, "x"));
        configurations.clear();
        assertTrue(configurations.isEmpty());
        // A new call still gives three configurations, so editing the returned vector leaves the
        // experiment unchanged.
        assertEquals(3, data.configurations().size());
    }
}
