package stubs.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host fix for Robolectric: its built-in TabHost and TabSpec shadows keep tabs in a list of their
 * own and never add the indicators to the TabWidget, as Android does. These empty shadows,
 * registered in robolectric.properties in their place, let Android's own TabHost code run.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
