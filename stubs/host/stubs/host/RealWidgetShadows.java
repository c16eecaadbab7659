package stubs.host;

import android.widget.AbsSpinner;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host fixes for Robolectric: some of its built-in widget shadows stand in for Android's own code
 * with behaviour of their own. Its TabHost and TabSpec shadows keep tabs in a list and never add
 * the indicators to the TabWidget; its AbsSpinner shadow tells the selection listener at once on
 * setSelection, where Android tells it after the next layout. These empty shadows, registered in
 * robolectric.properties in their place, let Android's own code run.
 */
public class RealWidgetShadows {

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(AbsSpinner.class)
    public static class RealAbsSpinner extends ShadowAdapterView {
    }
}
