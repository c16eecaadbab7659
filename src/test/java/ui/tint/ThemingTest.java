/*
 * Robolectric tests of the ThemeColors and TextDrawableTint helpers, run on PsychLabActivity,
 * whose theme supplies the colours. The first test checks single-colour, colour-list and
 * disabled-colour lookups. The second paints compound drawables into a bitmap with paintedColor
 * and compares the first mostly opaque pixel before and after tinting.
 */
package ui.tint;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.pririvio.psychlab101.PsychLabActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The theming helpers on the app's themed screen. */
@RunWith(RobolectricTestRunner.class)
public class ThemingTest {
    Activity themed;

    @Before
    public void openTheThemedScreen() {
        themed = Robolectric.buildActivity(PsychLabActivity.class).setup().get();
    }

    @Test
    public void themeColorsResolveColorsListsAndDisabledColors() {
        int accent = ThemeColors.resolveColor(themed, android.R.attr.colorAccent);
        // In this theme, colorAccent resolves to the opaque 0xFF008577.
        assertEquals(0xFF008577, accent);

        ColorStateList text = ThemeColors.resolveColorStateList(themed, android.R.attr.textColorPrimary);
        assertTrue(text.isStateful());
        // For a stateful list, the disabled colour is the list's colour for the not-enabled state,
        // and it is more transparent than the default colour.
        int disabledText = ThemeColors.getDisabledColor(themed, android.R.attr.textColorPrimary);
        assertEquals(text.getColorForState(new int[]{-android.R.attr.state_enabled}, 0), disabledText);
        assertTrue(Color.alpha(disabledText) < Color.alpha(text.getDefaultColor()));

        // For a plain colour such as the accent, the disabled colour keeps the RGB and takes the
        // theme's disabledAlpha as alpha; for example, a disabledAlpha of 0.5 gives round(127.5) =
        // 128.
        TypedValue disabledAlpha = new TypedValue();
        themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, disabledAlpha, true);
        int disabledAccent = ThemeColors.getDisabledColor(themed, android.R.attr.colorAccent);
        assertEquals(accent & 0xFFFFFF, disabledAccent & 0xFFFFFF);
        assertEquals(Math.round(255 * disabledAlpha.getFloat()), Color.alpha(disabledAccent));
    }

    /** The colour of the first painted pixel of the drawable. */
    static int paintedColor(Drawable drawable) {
        // Draws at the drawable's intrinsic size into an ARGB bitmap, then scans row by row for
        // the first pixel with alpha above 0x80 and returns it made opaque; if no pixel qualifies,
        // it returns 0.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) > 0x80) {
                    return bitmap.getPixel(x, y) | 0xFF000000;
                }
            }
        }
        return 0;
    }

    @Test
    public void textDrawableTintTintsEveryCompoundDrawableStartAndEndIncluded() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.drawableStart, "@android:drawable/ic_media_play")
            .addAttribute(android.R.attr.drawableEnd, "@android:drawable/ic_media_pause")
            .addAttribute(android.R.attr.drawableTop, "@android:drawable/ic_media_ff")
            .build();
        // drawableStart and drawableEnd are relative drawables, so getCompoundDrawablesRelative
        // returns them at indices 0 and 2, with top at 1.
        TextView view = new TextView(themed, attrs);
        Drawable[] drawables = view.getCompoundDrawablesRelative();
        int untinted = paintedColor(drawables[0]);

        // The tint reads the same attributes, then applyTints colours the drawables already held
        // in the drawables array.
        TextDrawableTint tint = new TextDrawableTint(view);
        tint.loadFromAttributes(attrs, 0);
        tint.applyTints();

        int normal = ThemeColors.resolveColorStateList(themed, android.R.attr.colorControlNormal).getDefaultColor();
        // The untinted icon differs from colorControlNormal, so matching it after tinting shows
        // the tint took effect.
        assertNotEquals(untinted, normal | 0xFF000000);
        assertEquals(normal | 0xFF000000, paintedColor(drawables[0]));
        assertEquals(normal | 0xFF000000, paintedColor(drawables[2]));
        assertEquals(normal | 0xFF000000, paintedColor(drawables[1]));
        // No drawableBottom was given, so no bottom tint exists.
        assertNull(tint.bottomTint);
    }
}
