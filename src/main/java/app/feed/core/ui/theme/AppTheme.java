/*
 * Pairs each theme with its swatch colour and its style. The constant's name is what the theme
 * preference holds, as AppUtils.isDarkMode compares it, so a renamed constant no longer matches a
 * stored choice.
 */
package app.feed.core.ui.theme;

import udaku.special.app.R;

/**
 * The app's colour themes: the colour of each one's circle in the theme dialog, and its style.
 */
public enum AppTheme {
    BLUE(R.color.theme_blue, R.style.AppTheme_Blue),
    RED(R.color.theme_red, R.style.AppTheme_Red),
    GREEN(R.color.theme_green, R.style.AppTheme_Green),
    DARK(R.color.theme_dark, R.style.AppTheme_Dark);

    public final int colorRes;
    public final int styleRes;

    AppTheme(int colorRes, int styleRes) {
        this.colorRes = colorRes;
        this.styleRes = styleRes;
    }
}
