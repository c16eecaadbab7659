package a.b.c.a;

import android.app.Activity;

/**
 * Stand-in for the support library's permission helper (published under this obfuscated name),
 * which no registry here serves. The answer arrives in the activity's onRequestPermissionsResult.
 */
public class a_2 {
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
