/*
 * Static string helpers: two joins with + and a StringBuilder seeded with one value; null
 * arguments appear as the text null, and the ViewParent through its toString.
 */
package util.text;

import android.view.ViewParent;

public class StringUtils
{
    public static String concat(String value1, String value2) {
        return value1 + value2;
    }

    public static String concatWithParent(String value1, ViewParent viewParent, String value2, String value3) {
        return value1 + viewParent + value2 + value3;
    }

    public static StringBuilder startBuilder(String value) {
        return new StringBuilder().append(value);
    }
}
