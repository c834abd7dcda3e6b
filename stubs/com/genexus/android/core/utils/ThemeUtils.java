// Stand-in for the host runtime's theme helpers.
package com.genexus.android.core.utils;

import android.content.Context;
import android.util.TypedValue;

public class ThemeUtils {
    /** The color that the context's theme gives the attribute. */
    public static int getAndroidThemeColorId(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
