package ui.tint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

import compat.graphics.ColorUtils;
import ui.content.res.ColorStateLists;

/**
 * Resolves colors from theme attributes.
 */
public class ThemeColors
{
    /**
     * Each thread gets one TypedValue, which is reused across calls instead of being allocated
     * every time.
     */
    public static final ThreadLocal<TypedValue> typedValueCache =
            new ThreadLocal<TypedValue>();

    /**
     * A negated state attribute matches when that state is absent, so this selects the not-enabled
     * entry.
     */
    public static final int[] stateDisabled =
            { -android.R.attr.state_enabled };

    public static final int[] stateFocused =
            { android.R.attr.state_focused };

    public static final int[] statePressed =
            { android.R.attr.state_pressed };

    public static final int[] stateChecked =
            { android.R.attr.state_checked };

    public static final int[] stateEmpty = {};

    /**
     * resolveColor and resolveColorStateList share this single slot and overwrite it on every
     * call.
     */
    public static final int[] singleAttrBuffer = new int[1];

    /**
     * Returns the disabled color for a themed color attribute.
     *
     * @param context The context for retrieving the base values.
     * @param attr the theme attribute holding the color
     * @return int
     */
    public static int getDisabledColor(Context context, int attr)
    {
        final ColorStateList attrList = resolveColorStateList(context, attr);
        // resolveColorStateList can return null. A null result, like a list with no states, falls
        // through to the alpha calculation.
        if (attrList != null && attrList.isStateful())
        {
            /*
             * If the attribute ColorStateList is stateful, we can assume that the
             * disabled state will have a color: return the color for
             * the disabled state.
             */
            return attrList.getColorForState(stateDisabled, attrList.getDefaultColor());
        }

        // Else, we will query the Theme for the data needed
        TypedValue typedValue = typedValueCache.get();
        if (typedValue == null)
        {
            typedValue = new TypedValue();
            typedValueCache.set(typedValue);
        }

        context.getTheme().resolveAttribute(
                android.R.attr.disabledAlpha, typedValue, true);
        final float disabledAlpha = typedValue.getFloat();

        final int baseColor = resolveColor(context, attr);
        // The theme's disabled alpha scales the color's own alpha. For example, base alpha 255
        // with disabledAlpha 0.5 gives round(127.5) = 128.
        return ColorUtils.withAlpha(baseColor, Math.round(Color.alpha(baseColor) * disabledAlpha));
    }

    /**
     * Utility method to get a themed color. It assumes that the color value is
     * an integer, and NOT a color state list.
     *
     * @param context The context for retrieving the base values.
     * @param attr the theme attribute holding the color
     * @return int
     */
    public static int resolveColor(Context context, int attr)
    {
        singleAttrBuffer[0] = attr;
        TypedArray a = context.obtainStyledAttributes(null, singleAttrBuffer);
        try
        {
            // An unset attribute yields 0, which is fully transparent.
            return a.getColor(0, 0);
        }
        finally
        {
            a.recycle();
        }
    }

    /**
     * Resolves a themed color state list.
     *
     * @param context The context for retrieving the base values.
     * @param attr the theme attribute holding the color state list
     * @return ColorStateList
     */
    public static ColorStateList resolveColorStateList(
            Context context, int attr)
    {
        singleAttrBuffer[0] = attr;
        TypedArray a = context.obtainStyledAttributes(null, singleAttrBuffer);
        try
        {
            if (a.hasValue(0))
            {
                int id = a.getResourceId(0, 0);
                if (id != 0)
                {
                    ColorStateList csl =
                            ColorStateLists.inflate(context, id);
                    if (csl != null)
                    {
                        return csl;
                    }
                }
            }
            // This path handles plain colors and resources that ColorStateLists.inflate returns
            // null for. If the attribute is unset, it yields null.
            return a.getColorStateList(0);
        }
        finally
        {
            // Recycling in finally returns the array even when inflation throws.
            a.recycle();
        }
    }
}
