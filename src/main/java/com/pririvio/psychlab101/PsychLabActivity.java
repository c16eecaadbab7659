/*
 * Runs the main screen of the app. It reads a grouped list of experiments from an XML directory
 * into parallel lists and title-keyed maps, then builds an expandable list and a five-tab header
 * whose visible tabs, labels and widths follow the current selection. Most state sits in fields
 * shared by the handlers: selectExperiment records the chosen experiment, group and child,
 * rebuilds the Overview and Run content from app_data and calls updateTabs. The data-clearing,
 * subject-ID and class handlers call it again to refresh the screen. onCreate must resolve the
 * storage directories before initialize runs, and initialize runs only once the file access check
 * passes, either at once or after the storage permission request returns. Starting a scenario
 * snapshots the data directory, so onActivityResult can delete top-level entries added by a run
 * that did not return RESULT_OK.
 */
package com.pririvio.psychlab101;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import app.experiment.views.ResultsListAdapter;
import app.experiment.views.SectionedListAdapter;
import app.sync.ExperimentParser;
import app.sync.MediaSyncer;

import com.pririvio.mnl.AndroidScenario;
import com.pririvio.mnl.Utils;
import com.pririvio.mnl.Utils.StorageLocation;
import com.pririvio.mnl.WrappingGridView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * Button handlers here take a View parameter that they ignore. The exception is updateSubjectId,
 * which uses that view's window token to hide the keyboard.
 */
public class PsychLabActivity extends Activity {

    static {
        // Runs once when the class is initialized, before any instance exists. If the native
        // library cannot be found, an UnsatisfiedLinkError stops the class from loading.
        System.loadLibrary("Presentation");
    }

    /**
     * Created in initialize from the group titles and the per-group experiment titles. The
     * selection handlers call notifyDataSetChanged after each change so the rows redraw.
     */
    public SectionedListAdapter experimentListAdapter;
    public static final StorageLocation storageLocation = StorageLocation.ASSETS;

    /**
     * Besides experiment titles, this holds two special values, "Introduction" and "Class
     * Settings", which stand for the two header rows. Any other value is used as a key into
     * experimentFolders and selectedConfigurations.
     */
    public String selectedExperiment = "Introduction";

    /**
     * Group titles in the order the XML lists them. Index g here matches index g in the title
     * table built in initialize.
     */
    public List<String> experimentNames = new ArrayList<String>();
    /**
     * Maps each experiment title to its folder name. The folder name is used to build asset and
     * data paths and is passed to app_data.set_current_experiment. If two experiments share a
     * title, the later entry overwrites the earlier one.
     */
    public HashMap<String, String> experimentFolders = new HashMap<String, String>();
    /**
     * Maps each experiment title to the index of its chosen configuration. It starts at 0 for
     * every experiment, the spinner listener updates it, and startExperiment reads it.
     */
    public HashMap<String, Integer> selectedConfigurations = new HashMap<String, Integer>();

    /**
     * One table per completed run, rebuilt by selectExperiment. Each table is indexed
     * [column][row], and row 0 holds the column headers.
     */
    public ArrayList<String[][]> runSummaries;
    /**
     * Static index of the run whose table is shown. uploadData and clearSelectedData act on this
     * run.
     */
    public static int selectedRun = 0;

    /**
     * All four directories are set in onCreate before initialize runs, and initialize reads their
     * absolute paths.
     */
    public File experimentsDir = null;
    public File externalDataDir = null;
    public File filesDir = null;
    public File cacheDir = null;
    /**
     * Listing of asset paths read at start-up and handed to Utils.copyFromAssets. It stays null if
     * the listing throws.
     */
    public ArrayList<String> assetsList;

    /**
     * Group and child positions of the selected experiment, or -1 for the two header rows.
     * updateTabs shows the Run tab on the Class Settings page only when selectedChild is above -1.
     */
    public int selectedGroup = -1;
    public int selectedChild = -1;

    /**
     * Top-level entries of externalDataDir, captured just before a scenario starts.
     * onActivityResult compares against it to decide what to delete.
     */
    public File[] preScenarioFiles = null;

    /**
     * Adapter for the completed-runs list. showRunResults notifies it each time selectedRun
     * changes.
     */
    public static ResultsListAdapter runsAdapter;

    /**
     * Created at the end of initialize. scanAll is called after setup and after each data
     * deletion; syncWithRoot is called after each scenario.
     */
    public MediaSyncer dataStore = null;

    /**
     * Set first thing in onCreate, so it points at the most recently created activity.
     */
    public static PsychLabActivity instance = null;

    /**
     * Shared data object that the UI reads from and writes to throughout. initialize assigns it.
     */
    public static AppData app_data=null;

    /**
     * These indices follow the order in which initialize adds the tabs: 0 left spacer, 1 Overview,
     * 2 Run, 3 Class Settings, 4 right spacer. If the tab order changes, these values must change
     * with it.
     */
    public static int overviewTabIndex = 1;
    public static int runTabIndex = 2;
    public static int classSettingsTabIndex = 3;
    public static int spacerRightTabIndex = 4;

    /**
     * Request code for JoinClassActivity. It is kept apart from 0, which onActivityResult treats
     * as a scenario result.
     */
    public static int joinClassRequestCode = 1;

    /**
     * Builds the whole screen: it reads the experiment directory, adds the tabs, sets up the
     * experiment list with its header row, selects Introduction, and starts the media scan. Each
     * failure is shown in an error dialog. A parse failure does not stop the build, so the screen
     * still appears with an empty or partial experiment list. A failure in any later step skips
     * the rest of the setup.
     */
    public void initialize(boolean is_instance_restored) {

        try {
            try {
                assetsList = Utils.getAssetsList(this);
            }catch(IOException e) {
                ErrorDialogActivity.showErrorDialog(e, this, true);
            }

            // Has to come before every findViewById call below, including those made inside
            // selectExperiment when Introduction is clicked.
            setContentView(R.layout.activity_psych_lab);

            Utils.getDiagonalScreenSize(this);

            if (is_instance_restored)
                app_data = new AppData();

            app_data = new AppData(experimentsDir.getAbsolutePath(), externalDataDir.getAbsolutePath(), filesDir.getAbsolutePath(),cacheDir.getAbsolutePath(), true);

            ArrayList<List<String>> experimentsList = new ArrayList<List<String>>();

            try {
                // The parser exposes an open stream for directory.xml. The finally block below
                // closes it even when parsing throws.
                ExperimentParser parser = new ExperimentParser(filesDir.getAbsolutePath(), "directory.xml", this, storageLocation);

                // read the experiment directory
                List<ExperimentParser.Group> groups;
                try {
                    XmlPullParser xmlParser = Xml.newPullParser();
                    // Namespace processing is turned off, so parseGroups matches tags by their raw
                    // names.
                    xmlParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    xmlParser.setInput(parser.stream, null);
                    // nextTag skips the prolog and any whitespace and stops on the root start tag,
                    // which is where parseGroups begins reading.
                    xmlParser.nextTag();
                    groups = parser.parseGroups(xmlParser);
                } finally {
                    parser.stream.close();
                }

                // Builds three parallel structures from one pass. For example, groups A{x,y} and
                // B{z} give experimentNames [A,B] and experimentsList [[x,y],[z]]. A child click
                // at (1,0) then selects "z", which maps to its folder with configuration 0.
                for (ExperimentParser.Group group : groups) {
                    this.experimentNames.add(group.title);
                    List<ExperimentParser.Experiment> experimentInfoList = group.experiments;
                    List<String> experimentTitles = new ArrayList<>();
                    for (ExperimentParser.Experiment experimentInfo : experimentInfoList) {
                        experimentTitles.add(experimentInfo.title);
                        experimentFolders.put(experimentInfo.title, experimentInfo.name);
                        selectedConfigurations.put(experimentInfo.title, 0);
                    }
                    experimentsList.add(experimentTitles);
                }
            } catch (Exception e) {
                ErrorDialogActivity.showErrorDialog(e, this, true);
            }

            TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
            // Must be called before addTab when the TabHost comes from a layout rather than a
            // TabActivity.
            tabHost.setup();

            tabHost.getTabWidget().setDividerDrawable(null);

            // Left spacer tab with an empty tag and a blank indicator. updateTabs only ever
            // matches the three named tags, so this tab never triggers layout work of its own.
            TabHost.TabSpec tab1 = tabHost.newTabSpec("");
            tab1.setContent(R.id.tab_spacer_left);
            View tabHeader = new TextView(this);
            tab1.setIndicator(tabHeader);
            tabHost.addTab(tab1);

            // Making the spacers unclickable keeps a tap from selecting them. A selected spacer
            // would show its empty content and leave updateTabs with no matching branch.
            tabHost.getTabWidget().getChildTabViewAt(0).setClickable(false);

            TabHost.TabSpec tab2 = tabHost.newTabSpec("Overview");
            TextView titleTextView = new TextView(this);
            titleTextView.setText("Overview");
            titleTextView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            titleTextView.setGravity(Gravity.CENTER);
            // 56 dp converted to pixels for the current display, so the tab header has the same
            // physical height on every density.
            titleTextView.setHeight(dpToPixels(56));
            tab2.setIndicator(titleTextView);
            tab2.setContent(R.id.tab_overview);
            tabHost.addTab(tab2);

            TabHost.TabSpec tab3 = tabHost.newTabSpec("Run");
            titleTextView = new TextView(this);
            titleTextView.setText("Run");
            titleTextView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            // Run and Class Settings start in the link color. updateTabs later sets the active tab
            // to the text color and its neighbour to the link color.
            titleTextView.setTextColor(getResources().getColor(R.color.link_color));
            titleTextView.setGravity(Gravity.CENTER);
            titleTextView.setHeight(dpToPixels(56));
            tab3.setIndicator(titleTextView);
            tab3.setContent(R.id.tab_run);
            tabHost.addTab(tab3);

            TabHost.TabSpec tab4 = tabHost.newTabSpec("Class Settings");
            titleTextView = new TextView(this);
            titleTextView.setText("Class Settings");
            titleTextView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            titleTextView.setTextColor(getResources().getColor(R.color.link_color));
            titleTextView.setGravity(Gravity.CENTER);
            titleTextView.setHeight(dpToPixels(56));
            tab4.setIndicator(titleTextView);
            tab4.setContent(R.id.tab_class_settings);
            tabHost.addTab(tab4);

            TabHost.TabSpec tab5 = tabHost.newTabSpec("");
            tab5.setContent(R.id.tab_spacer_right);
            tabHeader = new TextView(this);
            tab5.setIndicator(tabHeader);
            tabHost.addTab(tab5);

            // The right spacer uses the same empty tag and is made unclickable by its index, 4.
            tabHost.getTabWidget().getChildTabViewAt(spacerRightTabIndex).setClickable(false);

            // Every tab change passes the new tag to updateTabs, which sets the visibility, weight
            // and label of all five tabs.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                public void onTabChanged(String tabId) {
                    updateTabs(tabId);

                }
            });

            TabWidget tabWidget = tabHost.getTabWidget();
            for (int i = 0; i < tabWidget.getChildCount(); i++) {
                View tabView = tabWidget.getChildAt(i);
                TextView tv = (TextView) tabView.findViewById(android.R.id.title);

                if (tv != null) {
                    tabView.setBackgroundResource(R.drawable.tab_drawable);
                }
            }

            // secondLevelList[g][c] lines up with group g and child c in the list, and the child
            // click handler depends on that.
            String[] topLevelList = experimentNames.toArray(new String[experimentNames.size()]);
            String[][] secondLevelList = Utils.convert(experimentsList);

            experimentListAdapter = new SectionedListAdapter(topLevelList, secondLevelList, this);

            ExpandableListView listView = (ExpandableListView) findViewById(R.id.expandableListView);

            // createIntroRow returns the header row at index 0, the Introduction cell at 1 and the
            // Class Settings cell at 2. The casts below depend on that order.
            Object[] objects = experimentListAdapter.createIntroRow();
            View introRow     = (View) objects[0];
            final TextView introductionTab = (TextView) objects[1];
            final TextView classSettingsTab = (TextView) objects[2];

            // Each header cell highlights itself, resets the other one and selects its special
            // value with -1 for both positions, which marks no experiment as selected.
            introductionTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    introductionTab.setBackgroundColor(getResources().getColor(R.color.selected_bar_color));
                    classSettingsTab.setBackgroundColor(getResources().getColor(R.color.background_color));
                    selectExperiment("Introduction", -1, -1);
                    experimentListAdapter.notifyDataSetChanged();
                }
            });

            classSettingsTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    classSettingsTab.setBackgroundColor(getResources().getColor(R.color.selected_bar_color));
                    introductionTab.setBackgroundColor(getResources().getColor(R.color.background_color));
                    selectExperiment("Class Settings", -1, -1);
                    experimentListAdapter.notifyDataSetChanged();
                }
            });

            // Fires the Introduction handler once so Introduction is the first selection. The
            // layout and all five tabs already exist at this point, so selectExperiment and
            // updateTabs can find their views.
            introductionTab.callOnClick();

            // The header is added before setAdapter. Older platform versions reject addHeaderView
            // once an adapter has been set.
            listView.addHeaderView(introRow);
            listView.setAdapter(experimentListAdapter);

            // Clears both header highlights and selects the clicked experiment. If the Class
            // Settings tab is open, it switches to Overview so the new experiment's content shows.
            // Returning true marks the click as handled.
            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                public boolean onChildClick(ExpandableListView parent, View v,
                                            int groupPosition, int childPosition, long id) {

                    introductionTab.setBackgroundResource(R.drawable.border_bottom_light);
                    introductionTab.setPadding(0,10,0,10);
                    classSettingsTab.setBackgroundColor(getResources().getColor(R.color.background_color));
                    selectExperiment(secondLevelList[groupPosition][childPosition], groupPosition, childPosition);
                    TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
                    if (tabHost.getCurrentTab() == classSettingsTabIndex) {
                        tabHost.setCurrentTabByTag("Overview");
                    }
                    experimentListAdapter.notifyDataSetChanged();
                    return true;
                }
            });

            // Scans the external data directory once the screen is built.
            dataStore =new MediaSyncer(externalDataDir, this);
            dataStore.scanAll();

        } catch (Exception e) {
            ErrorDialogActivity.showErrorDialog(e, this, true);
        }
    }

    /**
     * Sets the static instance and installs the exception handler before super.onCreate. The
     * handler becomes the process-wide default for threads that have none of their own, and it is
     * installed again each time the activity is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        instance = this;

        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated. In that case the file access
        // check and the permission request are skipped.
        boolean is_instance_restored = (savedInstanceState != null);

        // Makes sure the app's external files directory exists. The returned File is not kept.
        getExternalFilesDir(null);
        experimentsDir = new File(getFilesDir() + "/experiments/");
        externalDataDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.pririvio.psychlab101/files/");
        filesDir=getFilesDir();
        cacheDir=getApplicationContext().getCacheDir();

        // checkFileAccess returns null when access is fine, as the handler below also assumes. On
        // a fresh start with a failed check, the storage permission is requested and initialize
        // waits for onRequestPermissionsResult.
        if ((!is_instance_restored) && (ErrorDialogActivity.checkFileAccess(experimentsDir, externalDataDir, filesDir, cacheDir, this, false) != null)) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
        else {
            initialize(is_instance_restored);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Request 0 is the storage permission asked for in onCreate. The access check runs again
        // here, and initialize runs only if it now passes; otherwise nothing is built.
        if (requestCode == 0) {
            String error_message = ErrorDialogActivity.checkFileAccess(experimentsDir, externalDataDir, filesDir, cacheDir, this, true);
            if (error_message == null) {
                initialize(false);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Checks in order that a subject ID is set and that the device is online, then opens
     * JoinClassActivity with the typed access code. The static joined flag is reset first, so
     * onActivityResult only sees a join that came from this attempt.
     */
    public void joinClass(View v) {
        String error_message = "";

        TextView subject_id_text = (TextView)findViewById(R.id.subject_id_text);
        String subject_id = subject_id_text.getText().toString();

        // "None" is the placeholder that updateTabs and updateSubjectId write when the stored ID
        // is empty, so an exact match means no subject ID is set.
        if (subject_id.compareTo("None")==0) {
            error_message = "Please set your subject ID before joining a class.";
        } else if (Utils.isInternetAvailable() == false) {
            error_message = "Your device is not connected to the Internet.";
        }

        if (error_message.length() > 0) {
            ErrorDialogActivity.showErrorDialog(error_message, this, false);
            return;
        }

        EditText access_code_edit=(EditText)findViewById(R.id.access_code_edit);
        String access_code = access_code_edit.getText().toString();

        JoinClassActivity.joined = false;

        Intent intent = new Intent(this, JoinClassActivity.class);
        intent.putExtra("joinClassUrl", "https://psychlab.example/manager/psychlab_classes/ac");
        intent.putExtra("accessCode", access_code);
        startActivityForResult(intent, joinClassRequestCode);

        // The keyboard is hidden after the join screen starts, using the window token of whichever
        // view has focus.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    /**
     * Zips the data folder of the selected experiment and offers it through a send chooser, with
     * the file names listed in the message body. For example, with folder "Stroop" the archive
     * becomes <externalDataDir>/data/Stroop.zip, and "Stroop.zip" is used as the subject line.
     */
    public void exportData(View v) {
        if (Utils.isInternetAvailable() == false) {
            ErrorDialogActivity.showErrorDialog("Your device is not connected to the Internet.", this, false);
            return;
        }
        if (externalDataDir == null) return;

        String subjectDataFolder=externalDataDir+"/data/"+experimentFolders.get(selectedExperiment);

        File subjectData=new File(subjectDataFolder);

        String subjectDataZipPath=subjectData+".zip";

        File zipFile=new File(subjectDataZipPath);
        if (zipFile.exists())
            zipFile.delete();

        Utils.writeZipFile(subjectData, zipFile);

        // The body lists the folder's top-level entry names, one per line. It is empty when the
        // folder does not exist, because listFiles then returns null and the loop is skipped.
        File[] files=subjectData.listFiles();

        String message = "";
        for (int i = 0; files != null && i < files.length; i++) {
            message += files[i].getName() + "\n";
        }

        try {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File file = new File(subjectDataZipPath);
                uri = FileProvider.getUriForFile(getApplicationContext(), "com.pririvio.psychlab101.fileprovider", file);
            }
            else {
                uri = Uri.parse("file://" + subjectDataZipPath);
            }

            // The recipient is left empty so the user fills it in inside the chosen app.
            String emailAddress = "";
            String[] pathParts = subjectDataFolder.split("/");
            String mailTitle = pathParts[pathParts.length - 1] + ".zip";
            String mailText1    = "Your data is attached:\n\n" + message;

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            i.putExtra(Intent.EXTRA_SUBJECT, mailTitle);
            i.putExtra(Intent.EXTRA_TEXT  , mailText1);
            i.putExtra(Intent.EXTRA_STREAM, uri);
            // Lets the receiving app read the content URI without holding a storage permission of
            // its own.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                startActivity(Intent.createChooser(i, "Select export application..."));
            }
            catch (ActivityNotFoundException ex) {
                Toast.makeText(PsychLabActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
            }

        }
        catch (Exception e) {
            ErrorDialogActivity.showErrorDialog(e, this, true);
        }

    }

    /**
     * Gathers the class access code, the log file of the run in selectedRun, the experiment ID and
     * the subject ID from app_data and hands them to the upload dialog. showRunResults disables
     * the upload button when there is no class code or the run is already uploaded.
     */
    public void uploadData(View v) {

        if (Utils.isInternetAvailable()) {
            String access_code = app_data.class_access_code();
            String log_file = app_data.run_logfile_path(selectedRun);
            String experiment_id = app_data.experiment_id();
            String subject_id = app_data.subject_id();
            String url = "https://psychlab.example/manager/psychlab_classes/files";

            Intent intent = new Intent(this, UploadRunDialogActivity.class);
            intent.putExtra("accessCode", access_code);
            intent.putExtra("filePath",log_file);
            intent.putExtra("experimentId", experiment_id);
            intent.putExtra("subjectId", subject_id);
            intent.putExtra("server", url);

            startActivity(intent);

        } else {
            ErrorDialogActivity.showErrorDialog("Your device is not connected to the Internet.", this, false);
        }

    }

    /**
     * Runs the current selection again, so the tabs and run tables are rebuilt from app_data after
     * data changes.
     */
    public void reloadSelection() {
        selectExperiment(selectedExperiment, selectedGroup, selectedChild);
    }

    /**
     * Makes run i current, sets the upload button, and shows the run's table in a grid. The table
     * is stored column-major, but the grid fills row by row, so cell (col,row) goes to position
     * col+row*nColumns. For 2 columns and 3 rows, the headers land at positions 0 and 1 and the
     * first data row at 2 and 3.
     */
    public void showRunResults(int i) {

        selectedRun = i;

        Button uploadDataButton = (Button) findViewById(R.id.upload_data_button);

        if (app_data.class_access_code().length() == 0 || app_data.run_uploaded(selectedRun)) {
            uploadDataButton.setEnabled(false);
        }
        else {
            uploadDataButton.setEnabled(true);
        }

        runsAdapter.notifyDataSetChanged();
        String[][] summary = runSummaries.get(i);
        int nColumns = summary.length;
        int nRows = summary[0].length;

        String[] values=new String[nColumns*nRows];
        for (int row=0; row<nRows; row++) {
            for (int col=0; col<nColumns; col++) {
                values[col+row*nColumns]=summary[col][row];
            }
        }

        WrappingGridView gridview = (WrappingGridView) findViewById(R.id.results_grid_view);
        gridview.setNumColumns(nColumns);

        gridview.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, values) {

            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);

                int defaultColor = getResources().getColor(R.color.background_color);

                // Positions below nColumns form the first grid row, which holds the headers, so
                // they get the heading bar color.
                if (position<nColumns) {
                    view.setBackgroundColor(getResources().getColor(R.color.heading_bar_color));
                }
                else {
                    view.setBackgroundColor(defaultColor);
                }

                // Every cell is 75 pixels tall and as wide as its column.
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 75));

                TextView tv = (TextView) view;

                // Screens smaller than 6.6 inches diagonally get 10 sp text with 2 px side
                // padding; larger screens get 12 sp text.
                if (Utils.getDiagonalScreenSize(PsychLabActivity.this) < 6.6) {
                    tv.setTextSize(10);
                    tv.setPadding(2,0,2,0);
                } else {
                    tv.setTextSize(12);
                }

                return view;
            }

        });
    }

    /**
     * Deletes everything under externalDataDir, then rebuilds the screen so the run tables reflect
     * the empty store, and rescans the media.
     */
    public void clearAllData(View v) {
        if (externalDataDir!=null) {
            File[] files =externalDataDir.listFiles();

            // Each child is removed with its contents: File.delete fails on a directory that still
            // has contents.
            for (File file:files)
                deleteRecursively(file);

            selectExperiment(selectedExperiment, selectedGroup, selectedChild);

            dataStore.scanAll();
        }
    }

    /**
     * Works depth-first: children are removed before their parent. listFiles returns null for a
     * plain file, which ends the recursion there. The result of each delete is ignored.
     */
    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child:children)
                deleteRecursively(child);
        file.delete();
    }

    /**
     * Removes one run's data and rebuilds the screen. selectExperiment already shows run 0 when
     * any runs remain, and the checks below then pick a neighbouring run. For example, with runs 0
     * to 4: deleting run 2 leaves 4 runs and shows index 2, the run that followed it. Deleting run
     * 4 makes the index equal the count, so index 3 is shown.
     */
    public void clearSelectedData(View v) {
        if (externalDataDir != null) {
            int selectedRunIndex = selectedRun;

            //clear the data
            app_data.clear_run_data(selectedRunIndex);

            //reload screen while preserving selection
            selectExperiment(selectedExperiment, selectedGroup, selectedChild);

            //reselect a run that is still in range
            if ((selectedRunIndex > 0) && (selectedRunIndex < app_data.runs_count())) {
                showRunResults(selectedRunIndex);
            } else if ((selectedRunIndex > 0) && (selectedRunIndex == app_data.runs_count())) {
                showRunResults(selectedRunIndex - 1);
            }

            dataStore.scanAll();
        }
    }

    /**
     * Sets the selection fields, resets both scroll views, and lays out the tabs. It then loads
     * content for the chosen entry: the general description for Introduction, only a tab switch
     * for Class Settings, or, for an experiment, its assets, configuration spinner, description
     * and run tables.
     */
    public final void selectExperiment(String experimentName, int groupId, int childId) {

        selectedExperiment = experimentName;

        selectedGroup = groupId;
        selectedChild = childId;

        ScrollView scrollView=(ScrollView)findViewById(R.id.scrollViewRun);
        scrollView.scrollTo(0,0);
        scrollView=(ScrollView)findViewById(R.id.scrollViewOverview);
        scrollView.scrollTo(0,0);

        final TabHost tabHost = (TabHost) findViewById(R.id.tabHost);

        // Called directly because setCurrentTab does not fire the change listener when the tab
        // stays the same. Without this, the tab labels and weights would not follow a new
        // selection made on the same tab.
        updateTabs(tabHost.getCurrentTabTag());

        if (selectedExperiment.equals("Introduction")) {
            WebView webView=(WebView)findViewById(R.id.experiment_description);
            String filePath=(storageLocation == StorageLocation.EXTERNAL ? "file:///"+filesDir.getAbsolutePath()+"docs/description.html" : "file:///android_asset/docs/description.html");
            webView.loadUrl(filePath);

            // Introduction always opens the Overview tab; updateTabs above has already hidden
            // every tab except Overview.
            tabHost.setCurrentTab(overviewTabIndex);
        }
        else if (selectedExperiment.equals("Class Settings")) {

            // Switching tabs fires the listener, which lays out the Class Settings page from
            // app_data.
            tabHost.setCurrentTab(classSettingsTabIndex);

        }
        else {

            final String finalExperimentName = experimentName;
            final String experiment = experimentFolders.get(experimentName);
            final TextView experimentTitle = (TextView) findViewById(R.id.experimentNameText);
            // The title view shows the folder name, not the list title.
            experimentTitle.setText(experiment);

            try {
                // The experiment's asset folder and the shared Library folder are both copied into
                // filesDir before app_data.set_current_experiment is called.
                Utils.copyFromAssets("experiments/"+ experimentFolders.get(selectedExperiment)+"/", filesDir.getAbsolutePath()+"/", assetsList, this);
                Utils.copyFromAssets("experiments/Library/", filesDir.getAbsolutePath()+"/", assetsList, this);
                app_data.set_current_experiment(experiment);
                StringVector configurations=app_data.configurations();
                String[] configurationNames=new String[configurations.size()];
                for (int i=0; i<configurations.size(); i++) {
                    configurationNames[i]=configurations.getItem(i);
                }
                Spinner spinner=(Spinner)findViewById(R.id.experimentSpinner);

                ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, R.layout.spinner_item, configurationNames);
                spinner.setAdapter(adapter);

                // The saved configuration index is restored before the listener is attached. The
                // listener then records each new choice under this experiment's title, so the
                // choice survives reselecting the experiment.
                spinner.setSelection(selectedConfigurations.get(experimentName).intValue());
                spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
                                               long arg3) {
                        selectedConfigurations.put(finalExperimentName,position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

            }
            catch(Exception e) {
                ErrorDialogActivity.showErrorDialog(e, this, true);
            }

            WebView webView=(WebView) findViewById(R.id.experiment_description);
            String filePath=(storageLocation == StorageLocation.EXTERNAL ? "file:///"+filesDir.getAbsolutePath()+"experiments/"+experiment+"/docs/description.html" : "file:///android_asset/experiments/"+experiment+"/docs/description.html");

            webView.loadUrl(filePath);

            // Builds one table per run. Each table has rows = summary rows + 1 for the header. For
            // example, header [Trial, RT] with 2 rows gives columnData[2][3]: columnData[1][0] is
            // "RT", and columnData[0][2] is item 0 of row 1.
            ArrayList<String> columnHeaders = new ArrayList<String>();

            runSummaries = new ArrayList<String[][]>();

            //fill table columns with data
            for (int i = 0; i < app_data.runs_count(); i++) {

                columnHeaders.add(i, app_data.run_title(columnHeaders.size()));

                // The header and row getters below take no run index; they are called right after
                // run i is loaded.
                app_data.load_summary_data(i);

                int rows = app_data.summary_data_row_count() + 1;

                StringVector header = app_data.summary_data_header();

                int columns = header.size();

                String[][] columnData = new String[columns][rows];

                for (int hi=0; hi < header.size(); hi++) {
                    columnData[hi][0]=header.getItem(hi);
                }

                for (int ri=0; ri < rows-1; ri++) {
                    for (int hi=0; hi < header.size(); hi++) {
                        StringVector r = app_data.summary_data_row(ri);
                        columnData[hi][ri+1]=r.getItem(hi);
                    }
                }

                runSummaries.add(columnData);

            }

            LinearLayout gridLayout = (LinearLayout) findViewById(R.id.results_grid_layout);
            LinearLayout listLayout = (LinearLayout) findViewById(R.id.completed_runs_layout);

            // With no runs, both panels are hidden with INVISIBLE rather than GONE, so they keep
            // their space in the layout.
            if (runSummaries.size() > 0) {

                gridLayout.setVisibility(View.VISIBLE);
                listLayout.setVisibility(View.VISIBLE);
                Utils.convertStringList(columnHeaders);

                ListView runsListView = (ListView) findViewById(R.id.runsListView);

                // Tapping a run in the list shows that run's table.
                runsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> arg0, final View arg1, int arg2, long arg3) {

                        showRunResults(arg2);

                    }

                    }

                );

                runsListView.setOnTouchListener(new View.OnTouchListener() {
                    // Setting on Touch Listener for handling the touch inside ScrollView
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Disallow the touch request for parent scroll on touch of child view
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        // Returning false lets the ListView still handle the touch itself, after
                        // the parents have been told not to intercept it.
                        return false;
                    }
                });

                // One marker per run, "Uploaded" or empty, in the same order as the run titles.
                ArrayList<String> uploadStrings = new ArrayList<String>();
                for (int i=0; i < columnHeaders.size(); i++) {
                    uploadStrings.add(i, app_data.run_uploaded(i) ? "Uploaded" : "");
                }

                runsAdapter = new ResultsListAdapter(this, columnHeaders, uploadStrings);
                runsListView.setAdapter(runsAdapter);

                // Shows the first run, which also resets selectedRun to 0.
                showRunResults(0);

            }
            else {

                gridLayout.setVisibility(View.INVISIBLE);
                listLayout.setVisibility(View.INVISIBLE);

            }

        }

    }

    /**
     * applyDimension multiplies by the display density, and the cast drops any fraction. For
     * example, 56 dp is 84 px at density 1.5 and 112 px at density 2.0.
     */
    public int dpToPixels(int dp) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            r.getDisplayMetrics()
        );
    }

    /**
     * Sets visibility, label, color and layout weight for all five tabs according to the active
     * tag. The active tab gets weight 70 and the text color. Its neighbour gets 15 and the link
     * color, with a "<" label when it leads back. A visible spacer takes the remaining 15, so the
     * active tab stays centered. The weights only change when the active tab is one of the three
     * named tabs.
     */
    public void updateTabs(String tabId) {

        final TabHost tabHost = (TabHost) findViewById(R.id.tabHost);

        // With Introduction selected, only the Overview tab is shown, and the weights from the
        // previous layout are left as they were.
        if (selectedExperiment.equals("Introduction")) {
            TextView tv = (TextView) tabHost.getTabWidget().getChildTabViewAt(overviewTabIndex);
            tv.setTextColor(getResources().getColor(R.color.text_color));
            tv.setText("Overview");

            tabHost.getTabWidget().getChildTabViewAt(0).setVisibility(View.GONE);

            tabHost.getTabWidget().getChildTabViewAt(overviewTabIndex).setVisibility(View.VISIBLE);

            tabHost.getTabWidget().getChildTabViewAt(runTabIndex).setVisibility(View.GONE);

            tabHost.getTabWidget().getChildTabViewAt(classSettingsTabIndex).setVisibility(View.GONE);

            tabHost.getTabWidget().getChildTabViewAt(spacerRightTabIndex).setVisibility(View.GONE);

        }
        else {

            tabHost.getTabWidget().getChildTabViewAt(overviewTabIndex).setVisibility(View.VISIBLE);
            tabHost.getTabWidget().getChildTabViewAt(runTabIndex).setVisibility(View.VISIBLE);

            // The three tags differ, so at most one of these blocks runs. The spacer tag ""
            // matches none of them.
            if (tabId.equals("Overview")) {

                TextView tv = (TextView) tabHost.getTabWidget().getChildTabViewAt(overviewTabIndex);
                tv.setTextColor(getResources().getColor(R.color.text_color));
                String tabLabel = "Overview";
                tv.setText(tabLabel);

                tv = (TextView) tabHost.getTabWidget().getChildTabViewAt(runTabIndex);
                tv.setTextColor(getResources().getColor(R.color.link_color));
                tabLabel = "Run";
                tv.setText(tabLabel);

                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(0).getLayoutParams();
                param.weight = 15;
                tabHost.getTabWidget().getChildTabViewAt(0).setVisibility(View.VISIBLE);
                tabHost.getTabWidget().getChildAt(0).setLayoutParams(param);

                param = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(overviewTabIndex).getLayoutParams();
                tabHost.getTabWidget().getChildTabViewAt(overviewTabIndex).setVisibility(View.VISIBLE);
                param.weight = 70;
                tabHost.getTabWidget().getChildAt(overviewTabIndex).setLayoutParams(param);

                param = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(runTabIndex).getLayoutParams();
                tabHost.getTabWidget().getChildTabViewAt(runTabIndex).setVisibility(View.VISIBLE);
                param.weight = 15;
                tabHost.getTabWidget().getChildAt(runTabIndex).setLayoutParams(param);

                param = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(classSettingsTabIndex).getLayoutParams();
                tabHost.getTabWidget().getChildTabViewAt(classSettingsTabIndex).setVisibility(View.GONE);
                param.weight = 0;
                tabHost.getTabWidget().getChildAt(classSettingsTabIndex).setLayoutParams(param);

                param = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(spacerRightTabIndex).getLayoutParams();
                tabHost.getTabWidget().getChildTabViewAt(spacerRightTabIndex).setVisibility(View.GONE);
                param.weight = 0;
                tabHost.getTabWidget().getChildAt(spacerRightTabIndex).setLayoutParams(param);


            }

            if (tabId.equals("Run")) {

                TextView tv = (TextView) tabHost.getTabWidget().getChildTabViewAt(overviewTabIndex);
                tv.setTextColor(getResources().getColor(R.color.link_color));
                String tabLabel = "< Overview";
                tv.setText(tabLabel);

                tv = (TextView) tabHost.getTabWidget().getChildTabViewAt(runTabIndex);
                tv.setTextColor(getResources().getColor(R.color.text_color));
                tabLabel = "Run";
                tv.setText(tabLabel);

                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(0).getLayoutParams();
                tabHost.getTabWidget().getChildTabViewAt(0).setVisibility(View.GONE);
                param.weight = 0;
                tabHost.getTabWidget().getChildAt(0).setLayoutParams(param);

                param = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(overviewTabIndex).getLayoutParams();
                tabHost.getTabWidget().getChildTabViewAt(overviewTabIndex).setVisibility(View.VISIBLE);
                param.weight = 15;
                tabHost.getTabWidget().getChildAt(overviewTabIndex).setLayoutParams(param);

                param = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(runTabIndex).getLayoutParams();
                tabHost.getTabWidget().getChildTabViewAt(runTabIndex).setVisibility(View.VISIBLE);
                param.weight = 70;
                tabHost.getTabWidget().getChildAt(runTabIndex).setLayoutParams(param);

                param = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(classSettingsTabIndex).getLayoutParams();
                tabHost.getTabWidget().getChildTabViewAt(classSettingsTabIndex).setVisibility(View.GONE);
                param.weight = 0;
                tabHost.getTabWidget().getChildAt(classSettingsTabIndex).setLayoutParams(param);

                param = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(spacerRightTabIndex).getLayoutParams();
                tabHost.getTabWidget().getChildTabViewAt(spacerRightTabIndex).setVisibility(View.VISIBLE);
                param.weight = 15;
                tabHost.getTabWidget().getChildAt(spacerRightTabIndex).setLayoutParams(param);

                // The Run page shows the class name and subject ID, each replaced by "None" when
                // empty.
                String class_name = app_data.class_name();

                if (class_name.length() == 0) {
                    class_name = "None";
                }

                TextView classText = (TextView) findViewById(R.id.class_text_view);
                classText.setText("Your Class: " + class_name);

                String subject_id = app_data.subject_id();

                if (subject_id.length() == 0) {
                    subject_id = "None";
                }

                TextView subjectIdTextView = (TextView) findViewById(R.id.subject_text_view);
                subjectIdTextView.setText("Your Subject ID: " + subject_id);

                Button joinClassButton = (Button)findViewById(R.id.modify_class_settings_button);

                String access_code = app_data.class_access_code();

                // The button reads "Join Class" until an access code is stored, and "Modify" after
                // that.
                if (access_code.length() == 0) {

                    joinClassButton.setText("Join Class");

                }
                else {

                    joinClassButton.setText("Modify");

                }

            }

            if (tabId.equals("Class Settings")) {

                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(0).getLayoutParams();
                tabHost.getTabWidget().getChildTabViewAt(0).setVisibility(View.GONE);
                param.weight = 0;
                tabHost.getTabWidget().getChildAt(0).setLayoutParams(param);

                param = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(overviewTabIndex).getLayoutParams();
                tabHost.getTabWidget().getChildTabViewAt(overviewTabIndex).setVisibility(View.GONE);
                param.weight = 0;
                tabHost.getTabWidget().getChildAt(overviewTabIndex).setLayoutParams(param);

                param = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(runTabIndex).getLayoutParams();
                // Without a selected experiment, the Run tab is made INVISIBLE rather than GONE.
                // It keeps its weight-15 slot, so Class Settings stays centered.
                if (selectedChild > -1) {

                    tabHost.getTabWidget().getChildTabViewAt(runTabIndex).setVisibility(View.VISIBLE);

                } else {

                    tabHost.getTabWidget().getChildTabViewAt(runTabIndex).setVisibility(View.INVISIBLE);

                }
                param.weight = 15;
                tabHost.getTabWidget().getChildAt(runTabIndex).setLayoutParams(param);

                TextView tv = (TextView) tabHost.getTabWidget().getChildTabViewAt(runTabIndex);
                tv.setTextColor(getResources().getColor(R.color.link_color));
                String tabLabel = "< Run";
                tv.setText(tabLabel);

                param = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(classSettingsTabIndex).getLayoutParams();
                tabHost.getTabWidget().getChildTabViewAt(classSettingsTabIndex).setVisibility(View.VISIBLE);
                param.weight = 70;
                tabHost.getTabWidget().getChildAt(classSettingsTabIndex).setLayoutParams(param);

                tv = (TextView) tabHost.getTabWidget().getChildTabViewAt(classSettingsTabIndex);
                tv.setTextColor(getResources().getColor(R.color.text_color));
                tabLabel = "Class Settings";
                tv.setText(tabLabel);

                param = (LinearLayout.LayoutParams) tabHost.getTabWidget().getChildAt(spacerRightTabIndex).getLayoutParams();
                tabHost.getTabWidget().getChildTabViewAt(spacerRightTabIndex).setVisibility(View.VISIBLE);
                param.weight = 15;
                tabHost.getTabWidget().getChildAt(spacerRightTabIndex).setLayoutParams(param);

                // The edit field gets the stored ID as it is, possibly empty, while the label
                // below shows "None" in that case.
                String subject_id = app_data.subject_id();

                EditText subjectIdEdit = (EditText)findViewById(R.id.subject_id_edit);
                subjectIdEdit.setText(subject_id);

                if (subject_id.length() == 0) {
                    subject_id = "None";
                }

                TextView subjectIdText = (TextView)findViewById(R.id.subject_id_text);
                subjectIdText.setText(subject_id);

                String class_name = app_data.class_name();

                if (class_name.length() == 0) {
                    class_name = "None";
                }

                TextView classNameText = (TextView)findViewById(R.id.class_name_text);
                classNameText.setText(class_name);

                String access_code = app_data.class_access_code();

                EditText accessCodeEdit = (EditText)findViewById(R.id.access_code_edit);
                accessCodeEdit.setText(access_code);

                Button updateSubjectIdButton = (Button)findViewById(R.id.subject_id_update_button);
                // The update button stays disabled until the watcher sees text that is non-empty
                // and differs from the stored ID.
                updateSubjectIdButton.setEnabled(false);

                subjectIdEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        Button updateSubjectIdButton = (Button)findViewById(R.id.subject_id_update_button);

                        String s_string = s.toString();

                        if (s_string.length() > 0 && (s_string.compareTo(app_data.subject_id()) != 0)) {
                            updateSubjectIdButton.setEnabled(true);
                        }
                        else
                        {
                            updateSubjectIdButton.setEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });


                Button joinButton = (Button)findViewById(R.id.join_class_button);
                // Join starts disabled and is enabled by the watcher below once a non-empty code
                // is typed that differs from the stored one.
                joinButton.setEnabled(false);

                Button leaveButton = (Button)findViewById(R.id.leave_class_button);

                // Leave is enabled only while an access code is stored.
                if (access_code.length() > 0) {
                    leaveButton.setEnabled(true);
                }
                else
                {
                    leaveButton.setEnabled(false);
                }

                // Enforces all caps
                accessCodeEdit.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

                accessCodeEdit.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        Button joinButton = (Button)findViewById(R.id.join_class_button);

                        String s_string = s.toString();

                        if (s_string.length() > 0 && (s_string.compareTo(app_data.class_access_code()) != 0)) {
                            joinButton.setEnabled(true);
                        }
                        else
                        {
                            joinButton.setEnabled(false);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                TextView helpTextView = (TextView)findViewById(R.id.joining_a_class_view);
                // Makes links in the help text respond to taps.
                helpTextView.setMovementMethod(LinkMovementMethod.getInstance());

            }

        }

    }

    /**
     * Clears the stored class by passing two empty strings to set_class, then updates the class
     * label and disables Leave.
     */
    public void leaveClass(View v) {

        app_data.set_class("","");

        TextView classNameText = (TextView)findViewById(R.id.class_name_text);
        classNameText.setText("None");

        Button leaveButton = (Button)findViewById(R.id.leave_class_button);
        leaveButton.setEnabled(false);

        EditText accessCodeEdit = (EditText)findViewById(R.id.access_code_edit);
        // The typed access code is read before reloadSelection, which calls
        // updateTabs for the Class Settings tab. That refills the field from the stored code, now
        // empty, and disables Join. The typed code is put back afterwards and Join is enabled
        // again.
        String access_code_string = accessCodeEdit.getText().toString();

        reloadSelection();

        if (access_code_string.length() > 0) {
            Button joinButton = (Button) findViewById(R.id.join_class_button);
            joinButton.setEnabled(true);
            accessCodeEdit.setText(access_code_string);
        }

    }

    /**
     * The tab change fires the listener, which lays out the Class Settings page.
     */
    public void modifyClassSettings (View v) {

        final TabHost tabHost = (TabHost) findViewById(R.id.tabHost);
        tabHost.setCurrentTab(classSettingsTabIndex);

    }

    /**
     * Snapshots the data directory, stores the chosen configuration in app_data, and launches the
     * scenario screen with request code 0. The exception handler and error dialog are passed as
     * class names in strings.
     */
    public void startExperiment (View v){

        // If externalDataDir cannot be listed, this is null, and an unsuccessful result later
        // deletes every top-level entry found at that time.
        preScenarioFiles = externalDataDir.listFiles();

        Log.v("psychlab101", "Start Experiment Clicked");

        app_data.set_configuration_selection(selectedConfigurations.get(selectedExperiment).intValue());

        Intent intent = new Intent(this, AndroidScenario.class);
        intent.putExtra("application", "psychlab101");
        intent.putExtra("scenario", 0);
        intent.putExtra("exception handler", "com.pririvio.psychlab101.ExceptionHandler");
        intent.putExtra("error dialog activity", "com.pririvio.psychlab101.ErrorDialogActivity");

        startActivityForResult(intent, 0);

    }

    /**
     * Request 0 is a scenario: syncing runs first, whatever the outcome. RESULT_OK rebuilds the
     * screen. Any other result removes the top-level entries that were not there before the start.
     * RESULT_FIRST_USER also shows an error, taken from the "message" extra when data is present.
     * For the join request, the Class Settings views are refreshed only when the join succeeded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode==0) {
            try {
                dataStore.syncWithRoot();
            }
            catch(Exception e) {
                ErrorDialogActivity.showErrorDialog(e, this, true);
            }

            if (resultCode == RESULT_OK) {

                reloadSelection();
            }
            else {
                // remove the files the aborted scenario created
                File[] files=externalDataDir.listFiles();
                if (files != null) {
                    if (preScenarioFiles == null) {
                        for (int i = 0; i < files.length; i++) {
                            files[i].delete();
                        }
                    } else {
                        for (int i = 0; i < files.length; i++) {

                            boolean found = false;

                            for (int k = 0; k < preScenarioFiles.length; k++) {
                                // File.equals compares paths, so an entry that existed before
                                // counts as found even if its contents changed. Only top-level
                                // entries are compared, so new files inside a directory that
                                // already existed are kept.
                                if (preScenarioFiles[k].equals(files[i])) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                files[i].delete();
                            }
                        }

                    }
                }
            }

            // RESULT_FIRST_USER is not RESULT_OK, so the cleanup above has already run by this
            // point.
            if (resultCode==RESULT_FIRST_USER) {
                String errorMessage = null;
                if (data == null) {
                    errorMessage = "The scenario did not complete normally due to an uncaught error.";
                    ErrorDialogActivity.showErrorDialog(errorMessage, this, false);
                }
                else {
                    errorMessage = data.getStringExtra("message");
                    ErrorDialogActivity.showErrorDialog(errorMessage, this, true);
                }
            }

        }

        if (requestCode == joinClassRequestCode) {
            // JoinClassActivity sets the static joined flag, and joinClass reset it before
            // starting, so true here means this attempt succeeded.
            if (JoinClassActivity.joined) {
                String class_name = app_data.class_name();

                if (class_name.length() == 0) {
                    class_name = "None";
                }

                TextView classNameText = (TextView)findViewById(R.id.class_name_text);
                classNameText.setText(class_name);

                Button joinClassButton = (Button)findViewById(R.id.join_class_button);
                joinClassButton.setEnabled(false);

                Button leaveClassButton = (Button)findViewById(R.id.leave_class_button);
                leaveClassButton.setEnabled(true);
            }
        }

    }

    /**
     * Hides the keyboard using the clicked view's window token, then stores the typed ID.
     * set_subject_id returns a message that is empty on success. On success, the label is updated,
     * the button is disabled, and the selection is run again so every page shows the new ID.
     */
    public void updateSubjectId(View v)
    {
        final EditText subject_id_edit = (EditText)findViewById(R.id.subject_id_edit);

        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }

        String message = app_data.set_subject_id(subject_id_edit.getText().toString());

        if (message.length() > 0) {
            ErrorDialogActivity.showErrorDialog(message, this, false);
        }
        else {

            String subject_id = subject_id_edit.getText().toString();

            if (subject_id.length() == 0) {
                subject_id = "None";
            }

            final TextView subjectIdText = (TextView) findViewById(R.id.subject_id_text);
            subjectIdText.setText(subject_id);

            Button updateSubjectIdButton = (Button)findViewById(R.id.subject_id_update_button);
            updateSubjectIdButton.setEnabled(false);

            // Runs updateTabs for the current tab, which refills the Class Settings fields from
            // the newly stored ID.
            selectExperiment(selectedExperiment, selectedGroup, selectedChild);
        }
    }
}
