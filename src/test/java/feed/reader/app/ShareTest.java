/*
 * Robolectric tests of the share dialog, opened both from the drawer's share-app item and by
 * AppUtils.showShareDialog with a link bundle. The dialog holds a GridView whose positions follow
 * ShareTarget's ordinal order. tap clicks one position and returns the intent the activity then
 * started. longPress sends real touch events to check that a long press only shows the target's
 * name in a toast. The link tests expect a short link when dynamic links are on, the long link
 * when shortening fails, and the bundle unchanged when the preference turns dynamic links off.
 */
package feed.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.feed.core.util.AppUtils;
import app.feed.reader.data.AppPreferences;
import app.feed.reader.ui.model.ShareTarget;
import feed.reader.app.ui.activities.MainActivity;
import udaku.special.app.R;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Searches the view tree depth-first and returns the first GridView found, or null when there
     * is none.
     */
    public static GridView grid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView grid = grid(((ViewGroup) view).getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    public static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    /**
     * Taps a target of the dialog shown and returns what it started.
     */
    public static Intent tap(MainActivity activity, ShareTarget target) {
        // The position and the id passed to performItemClick are both the target's ordinal, so the
        // grid's order must match the enum's; the dialog must then be closed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = grid(dialog.getWindow().getDecorView());
        grid.performItemClick(null, target.ordinal(), target.ordinal());
        TestSupport.idle();
        assertFalse(dialog.isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Holds a finger on a target of the dialog shown past the long-press time, then lifts it: the
     * dialog stays and nothing is shared.
     */
    public static void longPress(MainActivity activity, ShareTarget target) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = grid(dialog.getWindow().getDecorView());
        // getChildAt counts only laid-out cells, so the adapter position is shifted by the first
        // visible position.
        View item = grid.getChildAt(target.ordinal() - grid.getFirstVisiblePosition());
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        // Down and up share one down time, and the two idle calls between them advance the looper
        // 1000 ms, past the long-press timeout, so the up ends a long press rather than a tap.
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        TestSupport.idle();
        TestSupport.idle();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.idle();
        assertEquals(activity.getString(target.nameRes), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Starts the server on stubs/data and builds MainActivity without waiting for the list, since
     * these tests need only the dialog.
     */
    public static MainActivity main() throws Exception {
        TestSupport.startServer(RuntimeEnvironment.getApplication(), null);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void shareAppSendsTheAppTextToTheTappedTarget() throws Exception {
        MainActivity activity = main();
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_drawer_share_app, 0);
        TestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Share: Special Feeds", title(dialog));
        GridView grid = grid(dialog.getWindow().getDecorView());
        // The grid shows one cell per ShareTarget value.
        assertEquals(ShareTarget.values().length, grid.getAdapter().getCount());
        longPress(activity, ShareTarget.FACEBOOK);

        // A direct target gets the app text, with its package set to that target's packageName.
        Intent sms = tap(activity, ShareTarget.SMS);
        assertEquals(ShareTarget.SMS.packageName, sms.getPackage());
        assertEquals("Read the news with Special Feeds.", sms.getStringExtra(Intent.EXTRA_TEXT));

        // Each tap closes the dialog, so it is opened again for the second target.
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_drawer_share_app, 0);
        TestSupport.idle();
        // The generic target wraps the send intent in a chooser, and the subject sits on the inner
        // intent.
        Intent chooser = tap(activity, ShareTarget.ANDROID);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Special Feeds", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Builds a share bundle for a channel link under the given scheme and shows the dialog; the
     * title carries HTML tags, which the dialog title shows without.
     */
    public static void showShareLink(MainActivity activity, String scheme) {
        Bundle bundle = AppUtils.createShareBundle("<b>Special</b> Feeds", "https://www.youtube.com/channel/UCspecialFeeds",
                "", "UCspecialFeeds", scheme);
        AppUtils.showShareDialog(activity, activity.getSupportFragmentManager(), bundle);
        TestSupport.idle();
    }

    @Test
    public void shareLinkSharesTheShortLinkOrTheLongOneWhenTheServiceFails() throws Exception {
        MainActivity activity = main();
        // With an https scheme, a short link comes back that keeps the host but differs from the
        // long link.
        showShareLink(activity, "https://www.youtube.com/channel/");
        assertEquals("Share: Special Feeds", title((AlertDialog) ShadowDialog.getLatestDialog()));
        longPress(activity, ShareTarget.WHATSAPP);
        Intent shared = tap(activity, ShareTarget.WHATSAPP);
        String shortLink = shared.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shortLink.startsWith("https://www.youtube.com/"));
        assertNotEquals("https://www.youtube.com/channel/UCspecialFeeds", shortLink);
        assertEquals("Special Feeds", shared.getStringExtra(Intent.EXTRA_SUBJECT));

        // With a scheme that is not shortened, the shared text falls back to the scheme followed
        // by the id.
        showShareLink(activity, "channel:");
        assertEquals("channel:UCspecialFeeds", tap(activity, ShareTarget.WHATSAPP).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareLinkWithoutDynamicLinksSendsTheBundleAsItIs() throws Exception {
        MainActivity activity = main();
        // With this preference off, the bundle's link is shared without going through the link
        // service.
        AppPreferences.prefs(activity).edit().putBoolean("dynamic_links_enabled", false).commit();
        showShareLink(activity, "https://www.youtube.com/channel/");
        Intent facebook = tap(activity, ShareTarget.FACEBOOK);
        assertEquals(ShareTarget.FACEBOOK.packageName, facebook.getPackage());
        assertEquals("https://www.youtube.com/channel/UCspecialFeeds", facebook.getStringExtra(Intent.EXTRA_TEXT));

        showShareLink(activity, "https://www.youtube.com/channel/");
        Intent sms = tap(activity, ShareTarget.SMS);
        // SMS uses SENDTO and puts the title, tags kept, and the link on separate lines in
        // sms_body.
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("<b>Special</b> Feeds\nhttps://www.youtube.com/channel/UCspecialFeeds", sms.getStringExtra("sms_body"));
    }
}
