package ui.content.res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Color state list helpers.
 */
public class ColorStateLists
{
    /**
     * Returns the color state list that the color resource id holds, or null when the resource is
     * a plain color or not a color selector at all.
     */
    public static ColorStateList inflate(Context context, int id)
    {
        Resources resources = context.getResources();
        TypedValue value = new TypedValue();
        try
        {
            resources.getValue(id, value, true);
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                    && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            {
                return null;
            }
            return resources.getColorStateList(id, context.getTheme());
        }
        catch (Resources.NotFoundException e)
        {
            return null;
        }
    }
}
