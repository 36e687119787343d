/*
 * Resolves theme attributes and colours, and picks a readable text colour for them. getThemeColors
 * gives a theme's primary and background colours as a view would see them, and getContrastColor
 * chooses light or dark text for that pair.
 */
package com.pelvemex.JWPOD;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

public class ThemeUtils {

    // 87% white and black, the usual strength of primary text.
    static final int LIGHT_TEXT = 0xDFFFFFFF;
    private static final int DARK_TEXT = 0xDE000000;

    /**
     * The resource a theme attribute of the context's theme points to (such as the style that
     * R.attr.toolbar_theme names); 0 when the attribute is unset or holds no resource.
     */
    public static int getThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true makes resolveAttribute follow references to the final value. When the
        // attribute does not resolve, the method falls through to 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colours of a theme, such as a toolbar theme, applied over the context's theme, the way
     * a view themed with it sees them: { colorPrimary, android:colorBackground } (0 for unset).
     */
    public static int[] getThemeColors(Context context, int theme) {
        Resources.Theme themed = context.getResources().newTheme();
        // The context's theme is copied first, so the applied style overrides only the attributes
        // it sets and the rest keep the context's values.
        themed.setTo(context.getTheme());
        // With force true, the style's values replace ones already present in the copy.
        themed.applyStyle(theme, true);
        // obtainStyledAttributes wants the attributes in ascending order.
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.colorBackground, R.attr.colorPrimary });
        try {
            // In the sorted request, colorBackground is index 0 and colorPrimary is index 1, so
            // they are swapped here into the order { primary, background }.
            return new int[] { a.getColor(1, 0), a.getColor(0, 0) };
        } finally {
            a.recycle();
        }
    }

    /**
     * A text colour readable on the colours of getThemeColors: on colorPrimary, which the toolbar
     * is painted with, or on the background where that is unset. Light on dark, dark on light:
     * whichever gives the higher contrast ratio.
     */
    public static int getContrastColor(int[] colors) {
        // For example, { 0, 0xFF303030 } has no primary colour set, so the dark grey background is
        // measured instead.
        int background = colors[0] != 0 ? colors[0] : colors[1];
        // The contrast ratio is measured on an opaque background.
        background |= 0xFF000000;
        // ColorUtils.calculateContrast throws IllegalArgumentException for a translucent
        // background, which is why the alpha is forced to opaque above.
        double light = ColorUtils.calculateContrast(LIGHT_TEXT, background);
        double dark = ColorUtils.calculateContrast(DARK_TEXT, background);
        // A tie goes to light text.
        return light >= dark ? LIGHT_TEXT : DARK_TEXT;
    }
}
