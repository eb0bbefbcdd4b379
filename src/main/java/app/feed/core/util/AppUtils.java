/*
 * Collects small UI helpers: unit conversion, theme-dependent colours, toasts, opening addresses
 * and YouTube links, and the share flow. Share data travels in a Bundle that createShareBundle
 * builds under fixed keys. The dialog, the share intents and buildShareUri read those keys back
 * with empty-string defaults, so a missing key yields empty text rather than null.
 */
package app.feed.core.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;

import app.feed.core.ui.theme.AppTheme;
import app.feed.reader.data.AppPreferences;
import app.feed.tabs.ShareLinkDialog;
import udaku.special.app.R;

public final class AppUtils {

    public static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel. At density 1.5, 16 dp gives 24 px, and 3 dp gives 4.5,
        // rounded to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static boolean isDarkMode(Context context) {
        // The theme preference holds an AppTheme name, and anything other than "DARK", including
        // null, counts as light.
        return AppTheme.DARK.name().equals(AppPreferences.getAppTheme(context));
    }

    /**
     * The colour resource of the refresh spinner's arrow (foreground) or of its circle.
     */
    public static int getSwipeRefreshColor(Context context, boolean foreground) {
        // Dark mode gives a white arrow on grey_deepen; light mode gives a theme_blue arrow on
        // white.
        if (isDarkMode(context)) {
            return foreground ? R.color.white : R.color.grey_deepen;
        }
        return foreground ? R.color.theme_blue : R.color.white;
    }

    /**
     * Tints the item's icon to the toolbar's text colour.
     */
    public static void tintMenuItem(Context context, MenuItem item) {
        Drawable icon = item.getIcon();
        if (context != null && icon != null) {
            // mutate keeps the tint from reaching other users of the same drawable resource.
            icon = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(icon, ContextCompat.getColor(context, R.color.white));
            item.setIcon(icon);
        }
    }

    public static void showToast(Context context, String text, boolean longDuration) {
        if (context != null) {
            Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }

    public static void openUrl(Context context, String url) {
        try {
            // NEW_TASK lets callers pass an application context.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // When no app can open the address, the toast shows the address itself.
            showToast(context, url, true);
        }
    }

    public static String getChannelUrl(String channelId) {
        return "https://www.youtube.com/channel/" + channelId;
    }

    public static String getPlaylistUrl(String playlistId) {
        return "https://www.youtube.com/playlist?list=" + playlistId;
    }

    public static Bundle createShareBundle(String subject, String body, String imageUrl, String uniqueId, String scheme) {
        Bundle bundle = new Bundle();
        bundle.putString("shareSubject", subject);
        bundle.putString("shareBody", body);
        bundle.putString("shareImageUrl", imageUrl);
        bundle.putString("shareUniqueId", uniqueId);
        bundle.putString("shareScheme", scheme);
        return bundle;
    }

    /**
     * The link of the shared channel or playlist: its scheme (the address of that kind of page)
     * followed by its id.
     */
    public static Uri buildShareUri(Bundle bundle) {
        // For example, a scheme of getPlaylistUrl("") and an id of PL1 give the playlist's full
        // address. Absent keys give "".
        return Uri.parse(bundle.getString("shareScheme", "") + bundle.getString("shareUniqueId", ""));
    }

    public static void showShareDialog(Activity activity, FragmentManager fragmentManager, Bundle bundle) {
        // Nothing is shown for a null or finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ShareLinkDialog dialog = new ShareLinkDialog();
        dialog.setArguments(bundle);
        dialog.show(fragmentManager, "shareLinkDialog");
    }

    public static Intent shareIntent(Bundle bundle) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, bundle.getString("shareSubject", ""))
                .putExtra(Intent.EXTRA_TEXT, bundle.getString("shareBody", ""));
    }

    public static void shareWithChooser(Activity activity, Bundle bundle) {
        activity.startActivity(Intent.createChooser(shareIntent(bundle), activity.getString(R.string.share)));
    }

    /**
     * Sends the text to the given app; the chooser when that app is not there.
     */
    public static void shareToApp(Activity activity, Bundle bundle, String packageName) {
        try {
            // setPackage limits the send to that app, and ActivityNotFoundException means the app
            // is missing.
            activity.startActivity(shareIntent(bundle).setPackage(packageName));
        } catch (ActivityNotFoundException e) {
            shareWithChooser(activity, bundle);
        }
    }

    /**
     * Facebook takes a link alone: the body goes without the subject.
     */
    public static void shareToFacebook(Activity activity, Bundle bundle, String packageName) {
        // Only shareBody survives; the subject, image, id and scheme become empty.
        Bundle link = createShareBundle("", bundle.getString("shareBody", ""), "", "", "");
        shareToApp(activity, link, packageName);
    }

    public static void shareViaSms(Activity activity, Bundle bundle) {
        String text = bundle.getString("shareSubject", "");
        // A subject of "A" and a body of "B" give "A\nB", while an empty subject gives "B" alone.
        text = TextUtils.isEmpty(text) ? bundle.getString("shareBody", "") : text + "\n" + bundle.getString("shareBody", "");
        try {
            // smsto: with no number opens a messaging app's compose screen with the text filled
            // in.
            activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", text));
        } catch (ActivityNotFoundException e) {
            // When no messaging app is found, a short toast names the SMS target instead.
            showToast(activity, activity.getString(R.string.share_target_sms), false);
        }
    }
}
