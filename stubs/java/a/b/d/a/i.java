package a.b.d.a;

import android.app.Activity;

/**
 * Stand-in for the support library's activity base class (published under this obfuscated name),
 * which no registry here serves. The app's activities use only what Activity itself offers.
 */
public class i extends Activity {
}
