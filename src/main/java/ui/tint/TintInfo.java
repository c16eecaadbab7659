package ui.tint;

import android.content.res.ColorStateList;

/**
 * The tint to apply to one drawable.
 */
public class TintInfo
{
    public final ColorStateList tintList;

    public TintInfo(ColorStateList tintList)
    {
        this.tintList = tintList;
    }
}
