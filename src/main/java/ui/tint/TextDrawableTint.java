package ui.tint;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import ui.attr.AttrStyleables;

/**
 * Helper class for applying tints to {@link TextView}s.
 */
public class TextDrawableTint extends TintHelper
{
    /**
     * Tint for the start compound drawable, or null if none was set.
     */
    public TintInfo startTint;

    /**
     * Tint for the end compound drawable, or null if none was set.
     */
    public TintInfo endTint;

    /**
     * Creates a new helper for the specified view.
     *
     * @param view is the view that tints should be applied to
     */
    public TextDrawableTint(TextView view)
    {
        super(view);
    }

    /**
     * Applies tints to the underlying view.
     */
    @Override
    public void applyTints()
    {
        // The base view tints are applied before the compound drawable tints.
        super.applyTints();

        // Both tints stay null unless their attributes were loaded. In that case the compound
        // drawables are not fetched at all.
        if (startTint != null || endTint != null)
        {
            // getCompoundDrawablesRelative returns four slots in the order start, top, end,
            // bottom. Index 0 is therefore the start drawable and index 2 is the end drawable.
            Drawable[] drawables = view.getCompoundDrawablesRelative();
            applyDrawableTint(drawables[0], startTint);
            applyDrawableTint(drawables[2], endTint);
        }
    }

    /**
     * Loads tints from the specified attributes.
     *
     * @param attrs is a collection of attributes,
     *              or null if no attributes should be processed
     * @param defStyleAttr is an attribute in the current theme
     *                     that contains a reference to a style resource
     *                     that supplies default values for the helper.
     */
    @Override
    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr)
    {
        super.loadFromAttributes(attrs, defStyleAttr);

        Context context = view.getContext();
        TintManager tintManager = TintManager.get();

        /*
         * Load tints for the start and end
         * compound drawables.
         */
        TypedArray a = context.obtainStyledAttributes(
            attrs, AttrStyleables.TEXT_DRAWABLE_TINT, defStyleAttr, 0);

        // Index 5 feeds the start tint and index 6 feeds the end tint. Both must match their
        // positions in AttrStyleables.TEXT_DRAWABLE_TINT.
        if (a.hasValue(5))
        {
            this.startTint = createTintInfo(context, tintManager,
                    a.getResourceId(5, 0));
        }
        if (a.hasValue(6))
        {
            this.endTint = createTintInfo(context, tintManager,
                    a.getResourceId(6, 0));
        }

        /* Recycle the attributes. */
        a.recycle();
    }
}
