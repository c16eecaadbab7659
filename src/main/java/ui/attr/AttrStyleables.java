package ui.attr;

/**
 * Attribute arrays for obtainStyledAttributes, each in resource-id order.
 */
public class AttrStyleables
{
    /**
     * The attributes of a TextView's compound drawables: index 0 textAppearance, 1 drawableTop,
     * 2 drawableBottom, 3 drawableLeft, 4 drawableRight, 5 drawableStart, 6 drawableEnd.
     */
    public static final int[] TEXT_DRAWABLE_TINT = {
        android.R.attr.textAppearance,
        android.R.attr.drawableTop,
        android.R.attr.drawableBottom,
        android.R.attr.drawableLeft,
        android.R.attr.drawableRight,
        android.R.attr.drawableStart,
        android.R.attr.drawableEnd
    };
}
