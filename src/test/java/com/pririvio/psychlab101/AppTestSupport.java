package com.pririvio.psychlab101;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pririvio.mnl.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.StandInServers;

/**
 * Shared steps: the app launched as Android launches it, runs written as the scenario engine
 * writes them, and the stand-in servers.
 */
public class AppTestSupport {
    public static StandInServers servers;

    public static PsychLabActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        PsychLabActivity activity = Robolectric.buildActivity(PsychLabActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Writes a run's .log (tab-separated, header first) into data/<folder>/ of the external data folder. */
    public static File writeRun(String folder, String name, String... lines) throws Exception {
        File dir = new File(externalDataDir(), "data/" + folder);
        dir.mkdirs();
        File log = new File(dir, name + ".log");
        Files.write(log.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        return log;
    }

    public static File externalDataDir() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.pririvio.psychlab101/files");
    }

    /** Picks an experiment in the list as a tap on its row does. */
    public static void pick(PsychLabActivity activity, int group, int child) {
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expandableListView);
        list.expandGroup(group);
        long packed = ExpandableListView.getPackedPositionForChild(group, child);
        list.performItemClick(null, list.getFlatListPosition(packed), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void showRunPage(PsychLabActivity activity) {
        ((TabHost) activity.findViewById(R.id.tabHost)).getTabWidget().getChildTabViewAt(PsychLabActivity.runTabIndex).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the error screen the activity started last, or null. */
    public static String shownError(Activity activity) {
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        return intent == null ? null : intent.getStringExtra("error_string");
    }

    /** Taps the shown button or label with this text, as a user does. */
    public static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(view -> !((TextView) view).getText().toString().equals(text));
        assertTrue("no button " + text, found.size() == 1 && found.get(0).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a call as the scenario engine does, on a thread of its own, while the main looper turns. */
    public static <T> T onEngineThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        waitFor(task::isDone);
        return task.get();
    }

    /** Runs a call as on a device with this Android API level. */
    public static <T> T onApiLevel(int sdk, Callable<T> call) throws Exception {
        int actual = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            return call.call();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", actual);
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Rewrites the app's hosts file with or without the name that tells the app it is online. */
    public static void setConnected(boolean connected) throws Exception {
        List<String> lines = new ArrayList<String>();
        for (String line : Files.readAllLines(new File("stubs/hosts").toPath())) {
            if (connected || !line.endsWith(" " + Utils.CONNECTIVITY_HOST)) lines.add(line);
        }
        Files.write(new File("target/hosts").toPath(), lines);
    }

    public static synchronized void startServers() throws Exception {
        if (servers == null) {
            servers = new StandInServers(443, new File("stubs/classes.txt"), new File("stubs/tls.p12"),
                Files.createTempDirectory("stand-in-servers").toFile());
        }
    }

    public static synchronized void stopServers() {
        if (servers != null) {
            servers.stop();
            servers = null;
        }
    }
}
