package stubs.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.TabHost;


import com.pririvio.psychlab101.PsychLabActivity;
import com.pririvio.psychlab101.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start (the host's part, not a test): launches the manifest's launcher activity under
 * Robolectric the way Android launches it (its launch intent; created, started, resumed, visible),
 * prints what the screen shows and saves a PNG of the window as target/screen.png.
 * Run: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launchIntent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launchIntent).setup().get();
        ShadowLooper.idleMainLooper();

        if (activity instanceof PsychLabActivity) {
            PsychLabActivity app = (PsychLabActivity) activity;
            ExpandableListAdapter list = app.experimentListAdapter;
            System.out.println("Introduction | Class Settings");
            for (int group = 0; group < list.getGroupCount(); group++) {
                System.out.println(list.getGroup(group));
                for (int child = 0; child < list.getChildrenCount(group); child++) {
                    System.out.println("    " + list.getChild(group, child));
                }
            }
            TabHost tabs = (TabHost) app.findViewById(R.id.tabHost);
            System.out.println("Selected: " + app.selectedExperiment + ", page: " + tabs.getCurrentTabTag());
        }
        Intent started = Shadows.shadowOf(activity).peekNextStartedActivity();
        if (started != null && started.hasExtra("error_string")) {
            System.out.println(started.getStringExtra("dialog_title") + " " + started.getStringExtra("error_string"));
        }

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }
}
