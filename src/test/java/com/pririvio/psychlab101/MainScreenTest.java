/*
 * Robolectric tests of PsychLabActivity's main screen. They cover the expandable experiment list,
 * the tab host with its Overview, Run and Class Settings pages, the runs list and result grid, the
 * subject ID form, and the storage permission path. Tests write runs, launch, then drive the UI
 * through AppTestSupport's pick and click and through views found by id. They check the activity's
 * public fields and the static app_data and selectedRun that the tests share. MediaProvider is
 * registered under the "media" authority so the last test can record which paths MediaSyncer
 * scans.
 */
package com.pririvio.psychlab101;

import static com.pririvio.psychlab101.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import app.sync.MediaSyncer;

import com.pririvio.mnl.WrappingGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void opensWithTheExperimentListAndTheIntroduction() {
        PsychLabActivity activity = launch();

        assertNull(shownError(activity));
        // Two groups: Attention first, with Simple Reaction Time as its second child, and a second
        // group whose first child is Digit Span.
        assertEquals(2, activity.experimentListAdapter.getGroupCount());
        assertEquals("Attention", activity.experimentListAdapter.getGroup(0));
        assertEquals("Simple Reaction Time", activity.experimentListAdapter.getChild(0, 1));
        assertEquals("Digit Span", activity.experimentListAdapter.getChild(1, 0));
        // Before any pick, Introduction is selected, Overview is the current tab and the Run tab's
        // indicator is gone.
        assertEquals("Introduction", activity.selectedExperiment);
        TabHost tabs = (TabHost) activity.findViewById(R.id.tabHost);
        assertEquals("Overview", tabs.getCurrentTabTag());
        assertEquals(View.GONE, tabs.getTabWidget().getChildTabViewAt(PsychLabActivity.runTabIndex).getVisibility());
        assertEquals("file:///android_asset/docs/description.html",
            shadowOf((WebView) activity.findViewById(R.id.experiment_description)).getLastLoadedUrl());
    }

    @Test
    public void failedFileAccessAsksForPermissionAndOpensOnceAccessWorks() throws Exception {
        // A plain file is created at the external data folder's path, so that path cannot be used
        // as a folder and file access fails on launch.
        File blocker = externalDataDir();
        blocker.getParentFile().mkdirs();
        assertTrue(blocker.createNewFile());
        PsychLabActivity activity = launch();

        // The failure triggers a permission request with request code 0, and the experiment list
        // is not built yet.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(activity.experimentListAdapter);
        // The blocking file is removed before the answer arrives, so the retry in
        // onRequestPermissionsResult succeeds and builds the list.
        blocker.delete();
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, activity.experimentListAdapter.getGroupCount());
    }

    @Test
    public void fileAccessStillFailingAfterTheRequestShowsTheErrorAndCloses() throws Exception {
        externalDataDir().getParentFile().mkdirs();
        externalDataDir().createNewFile();
        PsychLabActivity activity = launch();

        // Here the file still blocks the folder when the denied answer arrives, so access fails
        // again; the error names the folder's absolute path and the activity finishes.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(shownError(activity).startsWith("Unable to read from " + externalDataDir().getAbsolutePath()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickingAnExperimentShowsItsPagesRunsAndKeptConfiguration() throws Exception {
        // S01_2 is written first, yet the list shows S01_1 at index 0. Its grid holds header and
        // data cells, "Block", "RT", "1", "510", which makes four, so item 3 is its RT.
        writeRun("Stroop", "S01_2", "Block\tRT", "1\t420", "2\t390");
        writeRun("Stroop", "S01_1", "Block\tRT", "1\t510");
        PsychLabActivity activity = launch();
        pick(activity, 0, 0);

        assertEquals("Stroop Effect", activity.selectedExperiment);
        // After the pick, Stroop's experiment.txt exists under the activity's filesDir.
        assertTrue(new File(activity.filesDir, "experiments/Stroop/experiment.txt").exists());
        assertEquals("Stroop", ((TextView) activity.findViewById(R.id.experimentNameText)).getText().toString());
        assertEquals("file:///android_asset/experiments/Stroop/docs/description.html",
            shadowOf((WebView) activity.findViewById(R.id.experiment_description)).getLastLoadedUrl());
        Spinner spinner = (Spinner) activity.findViewById(R.id.experimentSpinner);
        assertEquals(2, spinner.getCount());
        assertEquals("Short practice", spinner.getItemAtPosition(1));
        TabHost tabs = (TabHost) activity.findViewById(R.id.tabHost);
        assertEquals(View.VISIBLE, tabs.getTabWidget().getChildTabViewAt(PsychLabActivity.runTabIndex).getVisibility());
        ListView runs = (ListView) activity.findViewById(R.id.runsListView);
        assertEquals(2, runs.getAdapter().getCount());
        assertEquals("S01_1", ((String[]) runs.getAdapter().getItem(0))[0]);
        WrappingGridView grid = (WrappingGridView) activity.findViewById(R.id.results_grid_view);
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("510", grid.getAdapter().getItem(3));

        // Picks the second configuration, then idles the main looper 100 ms so the spinner's
        // selection is handled before switching to group 1.
        tabs.setCurrentTabByTag("Run");
        spinner.setSelection(1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        pick(activity, 1, 0);
        // DigitSpan has no runs, so the completed runs layout is hidden and its spinner is at 0;
        // returning to Stroop restores its kept selection of 1.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.completed_runs_layout).getVisibility());
        assertEquals(0, spinner.getSelectedItemPosition());
        pick(activity, 0, 0);
        assertEquals(1, spinner.getSelectedItemPosition());
    }

    @Test
    public void runAndClassSettingsPagesSwitchWithTheirLabelsAndWeights() {
        PsychLabActivity activity = launch();
        pick(activity, 0, 1);
        TabHost tabs = (TabHost) activity.findViewById(R.id.tabHost);

        // Clicking the Run indicator switches the page and turns the Overview indicator into the
        // "< Overview" back label.
        tabs.getTabWidget().getChildTabViewAt(PsychLabActivity.runTabIndex).performClick();
        assertEquals("Run", tabs.getCurrentTabTag());
        assertEquals("< Overview", ((TextView) tabs.getTabWidget().getChildTabViewAt(PsychLabActivity.overviewTabIndex)).getText().toString());
        // On the Run page the five indicator weights are 0, 15, 70, 0, 15, so two indicators take
        // no width.
        float[] weights = new float[5];
        for (int i = 0; i < 5; i++) {
            weights[i] = ((LinearLayout.LayoutParams) tabs.getTabWidget().getChildAt(i).getLayoutParams()).weight;
        }
        assertArrayEquals(new float[]{0, 15, 70, 0, 15}, weights, 0);
        // With no class set, the Run page says None and offers Join Class.
        assertEquals("Your Class: None", ((TextView) activity.findViewById(R.id.class_text_view)).getText().toString());
        assertEquals("Join Class", ((Button) activity.findViewById(R.id.modify_class_settings_button)).getText().toString());

        // The class button opens Class Settings and turns the Run indicator into the "< Run" back
        // label.
        activity.findViewById(R.id.modify_class_settings_button).performClick();
        assertEquals("Class Settings", tabs.getCurrentTabTag());
        assertEquals("< Run", ((TextView) tabs.getTabWidget().getChildTabViewAt(PsychLabActivity.runTabIndex)).getText().toString());

        // Going back twice, Run and then Overview, ends on Overview, whose indicator then has
        // weight 70.
        tabs.getTabWidget().getChildTabViewAt(PsychLabActivity.runTabIndex).performClick();
        tabs.getTabWidget().getChildTabViewAt(PsychLabActivity.overviewTabIndex).performClick();
        assertEquals("Overview", tabs.getCurrentTabTag());
        assertEquals(70, ((LinearLayout.LayoutParams) tabs.getTabWidget().getChildAt(PsychLabActivity.overviewTabIndex).getLayoutParams()).weight, 0);
    }

    @Test
    public void pickingARunHighlightsItShowsItsTableAndOffersUploadOnlyWhenItCan() throws Exception {
        writeRun("Stroop", "S01_1", "Block\tRT", "1\t510");
        writeRun("Stroop", "S01_2", "Block\tRT", "1\t420", "2\t390");
        PsychLabActivity activity = launch();
        pick(activity, 0, 0);
        ListView runs = (ListView) activity.findViewById(R.id.runsListView);
        Button upload = (Button) activity.findViewById(R.id.upload_data_button);
        WrappingGridView grid = (WrappingGridView) activity.findViewById(R.id.results_grid_view);

        // performItemClick(null, 1, 1) selects S01_2, which has two rows: 2 header cells plus 2×2
        // data cells give 6, and the last cell is "390".
        runs.performItemClick(null, 1, 1);
        assertEquals(1, PsychLabActivity.selectedRun);
        int selected = activity.getResources().getColor(R.color.selected_bar_color);
        // Only the selected row's background uses selected_bar_color.
        assertEquals(selected, ((ColorDrawable) runs.getAdapter().getView(1, null, runs).getBackground()).getColor());
        assertNotEquals(selected, ((ColorDrawable) runs.getAdapter().getView(0, null, runs).getBackground()).getColor());
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals("390", grid.getAdapter().getItem(5));
        // Upload is disabled while no class is set.
        assertFalse(upload.isEnabled());

        // Once a class is set, the next item click enables upload. After the run's log file is
        // marked uploaded, the following click disables it again.
        PsychLabActivity.app_data.set_class("PSY101", "Introduction to Psychology");
        runs.performItemClick(null, 1, 1);
        assertTrue(upload.isEnabled());
        PsychLabActivity.app_data.mark_as_uploaded(PsychLabActivity.app_data.run_logfile_path(1));
        runs.performItemClick(null, 1, 1);
        assertFalse(upload.isEnabled());
    }

    @Test
    public void subjectIdIsSetOrRefusedWithTheReason() {
        PsychLabActivity activity = launch();
        pick(activity, 0, 0);
        activity.findViewById(R.id.modify_class_settings_button).performClick();
        EditText edit = (EditText) activity.findViewById(R.id.subject_id_edit);
        Button update = (Button) activity.findViewById(R.id.subject_id_update_button);
        assertEquals("None", ((TextView) activity.findViewById(R.id.subject_id_text)).getText().toString());

        // The space and '!' are outside the allowed characters, so the update is refused with that
        // reason and the subject ID stays empty.
        edit.setText("S 01!");
        assertTrue(update.isEnabled());
        update.performClick();
        assertTrue(shownError(activity).contains("letters, digits, '-' and '_'"));
        assertEquals("", PsychLabActivity.app_data.subject_id());

        // An allowed ID is shown on both the settings page and the Run page, and the update button
        // is disabled afterwards.
        edit.setText("S-01_a");
        update.performClick();
        assertEquals("S-01_a", ((TextView) activity.findViewById(R.id.subject_id_text)).getText().toString());
        assertFalse(update.isEnabled());
        ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTabByTag("Run");
        assertEquals("Your Subject ID: S-01_a", ((TextView) activity.findViewById(R.id.subject_text_view)).getText().toString());
    }

    /** The device's media provider, which MediaScannerConnection hands each path to. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The list is synchronized because scan calls may arrive on another thread while the test
         * reads it, which is why the test polls with waitFor.
         */
        public static final List<String> scanned = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Records each call's arg, the scanned path, and answers with an empty Bundle.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) { scanned.add(arg); return new Bundle(); }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void mediaSyncerScansEverythingThenOnlyWhatChanged() throws Exception {
        File first = writeRun("Stroop", "S01_1", "Block\tRT");
        PsychLabActivity activity = launch();
        // The provider is registered after launch and before the syncer is built.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        MediaSyncer syncer = new MediaSyncer(externalDataDir(), activity);

        // scanAll reports both the run file and the data folder itself.
        syncer.scanAll();
        waitFor(() -> MediaProvider.scanned.contains(first.getAbsolutePath()));
        assertTrue(MediaProvider.scanned.contains(externalDataDir().getAbsolutePath()));
        // With the record cleared, S01_2 is added and S01_1 deleted. That leaves two changes, and
        // syncWithRoot scans exactly those: the new file first, then the deleted one.
        MediaProvider.scanned.clear();
        File second = writeRun("Stroop", "S01_2", "Block\tRT");
        first.delete();
        syncer.syncWithRoot();
        waitFor(() -> MediaProvider.scanned.size() == 2);
        assertEquals(List.of(second.getAbsolutePath(), first.getAbsolutePath()), MediaProvider.scanned);
    }
}
