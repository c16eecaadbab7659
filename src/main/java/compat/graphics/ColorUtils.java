package compat.graphics;

/**
 * Color helpers.
 */
public class ColorUtils
{
    /**
     * Returns the color with its alpha replaced by alpha (0 to 255).
     */
    public static int withAlpha(int color, int alpha)
    {
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
