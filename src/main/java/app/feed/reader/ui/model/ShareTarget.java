/*
 * Lists each share destination with the package name of the app it targets, its label string and
 * its icon drawable. ANDROID's empty package names no app.
 */
package app.feed.reader.ui.model;

import udaku.special.app.R;

/**
 * The apps a text can be shared to; ANDROID is the system chooser.
 */
public enum ShareTarget {
    ANDROID("", R.string.share_target_android, R.drawable.share_android),
    FACEBOOK("com.facebook.katana", R.string.share_target_facebook, R.drawable.share_facebook),
    TWITTER("com.twitter.android", R.string.share_target_twitter, R.drawable.share_twitter),
    WHATSAPP("com.whatsapp", R.string.share_target_whatsapp, R.drawable.share_whatsapp),
    SMS("com.google.android.apps.messaging", R.string.share_target_sms, R.drawable.share_sms);

    /**
     * Empty for ANDROID; each of the others names the package of one app.
     */
    public final String packageName;
    public final int nameRes;
    public final int iconRes;

    ShareTarget(String packageName, int nameRes, int iconRes) {
        this.packageName = packageName;
        this.nameRes = nameRes;
        this.iconRes = iconRes;
    }
}
