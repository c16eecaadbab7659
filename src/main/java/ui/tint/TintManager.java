package ui.tint;

import android.content.Context;
import android.content.res.ColorStateList;

/**
 * Gives the tint list for a drawable: the theme's android:colorControlNormal.
 */
public class TintManager
{
    public static final TintManager instance = new TintManager();

    public static TintManager get()
    {
        return instance;
    }

    /**
     * Returns null when there is no drawable (resource id 0) or the theme sets no color.
     */
    public ColorStateList getTintList(Context context, int drawableResId)
    {
        if (drawableResId == 0)
        {
            return null;
        }
        return ThemeColors.resolveColorStateList(context, android.R.attr.colorControlNormal);
    }
}
