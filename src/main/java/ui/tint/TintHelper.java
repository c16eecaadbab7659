package ui.tint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import ui.attr.AttrStyleables;

/**
 * Base class for applying tints to a {@link TextView}: its top, bottom, left and right compound
 * drawables (indexes 1 to 4 of {@link AttrStyleables#TEXT_DRAWABLE_TINT}).
 */
public class TintHelper
{
    public final TextView view;

    public TintInfo topTint;
    public TintInfo bottomTint;
    public TintInfo leftTint;
    public TintInfo rightTint;

    public TintHelper(TextView view)
    {
        this.view = view;
    }

    /**
     * Loads tints from the specified attributes.
     */
    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr)
    {
        Context context = view.getContext();
        TintManager tintManager = TintManager.get();
        TypedArray a = context.obtainStyledAttributes(
            attrs, AttrStyleables.TEXT_DRAWABLE_TINT, defStyleAttr, 0);
        topTint = a.hasValue(1) ? createTintInfo(context, tintManager, a.getResourceId(1, 0)) : null;
        bottomTint = a.hasValue(2) ? createTintInfo(context, tintManager, a.getResourceId(2, 0)) : null;
        leftTint = a.hasValue(3) ? createTintInfo(context, tintManager, a.getResourceId(3, 0)) : null;
        rightTint = a.hasValue(4) ? createTintInfo(context, tintManager, a.getResourceId(4, 0)) : null;
        a.recycle();
    }

    /**
     * Applies tints to the underlying view.
     */
    public void applyTints()
    {
        // getCompoundDrawables returns left, top, right, bottom.
        Drawable[] drawables = view.getCompoundDrawables();
        applyDrawableTint(drawables[0], leftTint);
        applyDrawableTint(drawables[1], topTint);
        applyDrawableTint(drawables[2], rightTint);
        applyDrawableTint(drawables[3], bottomTint);
    }

    /**
     * Returns the tint for the drawable resource, or null if the manager has none.
     */
    public TintInfo createTintInfo(Context context, TintManager tintManager, int resId)
    {
        ColorStateList tintList = tintManager.getTintList(context, resId);
        return tintList == null ? null : new TintInfo(tintList);
    }

    /**
     * Tints the drawable; a null drawable or tint is left alone.
     */
    public void applyDrawableTint(Drawable drawable, TintInfo tintInfo)
    {
        if (drawable != null && tintInfo != null)
        {
            drawable.setTintList(tintInfo.tintList);
        }
    }
}
