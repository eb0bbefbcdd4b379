/*
 * Robolectric tests of the YouTube section reached from MainActivity's drawer. The static helpers
 * share state, so each test calls openTabs first. openTabs builds the activity into the static
 * field activity and sets TestSupport.gate, then accepts the terms dialog and waits until the
 * pager has a page per stored type. videos waits on one tab's list, and typeItemsVisible reads
 * that same activity's toolbar menu. The tests check tab titles and order, the placeholder page
 * when no type is stored, paging and refresh, share and open links, the player mode, the saved
 * scroll position and search.
 */
package feed.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static feed.reader.app.TestSupport.count;
import static feed.reader.app.TestSupport.rowTitles;

import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import java.util.concurrent.Semaphore;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.feed.reader.data.AppPreferences;
import app.feed.tabs.DummyFragment;
import app.feed.tabs.LegalDocsFragment;
import app.feed.tabs.YoutubeTabsFragment;
import app.feed.tabs.YoutubeVideosFragment;
import feed.reader.app.ui.activities.MainActivity;
import feed.reader.app.ui.activities.YoutubeSearchActivity;
import udaku.special.app.R;

@RunWith(RobolectricTestRunner.class)
public class YoutubeTest {

    /**
     * Static so the helpers and the lambdas can reach the activity openTabs built; each call to
     * openTabs replaces it.
     */
    public static MainActivity activity;

    /**
     * MainActivity showing the YouTube tabs, the terms accepted once the types are stored.
     */
    public static YoutubeTabsFragment openTabs(int types, Semaphore gate) throws Exception {
        TestSupport.startServer(RuntimeEnvironment.getApplication(), null);
        // The gate is set before the activity is built, so the requests started by choosing
        // YouTube below already meet it.
        TestSupport.gate = gate;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_drawer_youtube, 0);
        // Waits for both conditions at once: the terms dialog and exactly types rows in
        // youtube_type; with types 0 only the dialog matters as long as the table stays empty.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null && count("SELECT COUNT(*) FROM youtube_type") == types);
        YoutubeTabsFragment tabs = (YoutubeTabsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        // Until the terms are accepted, the child manager shows LegalDocsFragment and the pager
        // has a single page.
        assertTrue(tabs.getChildFragmentManager().findFragmentByTag("legalDocsFragment") instanceof LegalDocsFragment);
        assertEquals(1, tabs.pagerAdapter.getCount());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Math.max(1, types) covers the case without types, where the pager keeps one placeholder
        // page; with 3 types it waits for 3 pages.
        TestSupport.idleUntil(() -> tabs.pagerAdapter.getCount() == Math.max(1, types));
        return tabs;
    }

    public static RecyclerView videos(YoutubeTabsFragment tabs, int tab) {
        YoutubeVideosFragment videos = (YoutubeVideosFragment) tabs.pagerAdapter.getItem(tab);
        // The fragment's videoList can still be null before its view exists, so it is checked
        // before its child count; the wait ends at the first bound row, not at a full page.
        TestSupport.idleUntil(() -> videos.videoList != null && videos.videoList.getChildCount() > 0);
        return videos.videoList;
    }

    /**
     * Whether Share, Refresh and Open on YouTube are shown.
     */
    public static boolean typeItemsVisible(boolean visible) {
        Menu menu = activity.toolbar.getMenu();
        // True only when all three items match the argument, so passing false checks that all
        // three are hidden.
        return menu.findItem(R.id.menu_share).isVisible() == visible && menu.findItem(R.id.menu_refresh).isVisible() == visible
                && menu.findItem(R.id.menu_open_on_youtube).isVisible() == visible;
    }

    @Test
    public void acceptingTheTermsLoadsOneTabPerTypeChannelFirst() throws Exception {
        YoutubeTabsFragment tabs = openTabs(3, null);
        TabLayout tabLayout = activity.findViewById(R.id.tabs);
        assertEquals(3, tabLayout.getTabCount());
        // The channel's own tab comes before the playlist tabs, each titled with its channel or
        // playlist title.
        assertEquals("Special Feeds", tabLayout.getTabAt(0).getText());
        assertEquals("Roundups", tabLayout.getTabAt(1).getText());
        assertEquals("How-to", tabLayout.getTabAt(2).getText());
        assertEquals("YouTube", activity.getSupportActionBar().getTitle());
        videos(tabs, 0);
        // The type-specific menu items show only after the first tab has loaded videos.
        TestSupport.idleUntil(() -> typeItemsVisible(true));

        // the tabs of the fragment shown again reach it alone
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_drawer_all_items, 0);
        TestSupport.idle();
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_drawer_youtube, 0);
        TestSupport.idle();
        // The content fragment is looked up again rather than reusing tabs, since the drawer
        // switch replaced it.
        YoutubeTabsFragment again = (YoutubeTabsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        TestSupport.idleUntil(() -> again.pagerAdapter.getCount() == 3 && tabLayout.getTabCount() == 3);
        // Selecting tab 0 first makes tab 2 a change of selection; the check is that the new
        // fragment's pager follows it.
        tabLayout.getTabAt(0).select();
        tabLayout.getTabAt(2).select();
        TestSupport.idle();
        assertEquals(2, again.viewPager.getCurrentItem());
    }

    @Test
    public void withoutTypesOnePlaceholderPageShows() throws Exception {
        // Committed before the activity starts so the channel id is read from preferences; no
        // types are stored for it, which openTabs(0, ...) waits for.
        AppPreferences.prefs(RuntimeEnvironment.getApplication()).edit().putString("youtube_channel_id", "UCnone").commit();
        YoutubeTabsFragment tabs = openTabs(0, null);
        assertTrue(tabs.pagerAdapter.getItem(0) instanceof DummyFragment);
        TestSupport.idle();
        assertTrue(typeItemsVisible(false));
    }

    @Test
    public void tabListsVideosNewestFirstAndLoadsTheNextPagesToTheEnd() throws Exception {
        // the three feeds, the types and the first page of the two tabs shown pass; the next page waits
        YoutubeTabsFragment tabs = openTabs(3, new Semaphore(7));
        RecyclerView list = videos(tabs, 0);
        // Newest first: the list starts with video 14.
        assertEquals("Video 14: Questions", rowTitles(list, R.id.video_title).get(0));
        View loadMoreBar = ((YoutubeVideosFragment) tabs.pagerAdapter.getItem(0)).loadMoreBar;
        // The bar shows while the next page is held back by the gate.
        TestSupport.idleUntil(() -> loadMoreBar.getVisibility() == View.VISIBLE);
        // With the gate closed, only the first page of ten rows has arrived.
        assertEquals(10, list.getAdapter().getItemCount());
        // Ten more permits let the waiting next-page request go through.
        TestSupport.gate.release(10);
        // The 14 videos come as a page of 10 and a page of 4; the bar hides once the last page is
        // in.
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 14 && loadMoreBar.getVisibility() == View.GONE);
        // Tab 0's token is read under key 1, as tabs are keyed from 1 (see scrolled_position1
        // below); after the last page it holds LAST_PAGE.
        assertEquals(AppPreferences.LAST_PAGE, AppPreferences.getPageToken(activity, 1));

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Refresh loads the first page again, so the stored token moves back from LAST_PAGE to
        // "p10", the token of the page after the first ten.
        TestSupport.idleUntil(() -> "p10".equals(AppPreferences.getPageToken(activity, 1)));
        assertEquals(14, list.getAdapter().getItemCount());
    }

    @Test
    public void shareAndOpenOnYoutubeUseTheTabsChannelOrPlaylist() throws Exception {
        YoutubeTabsFragment tabs = openTabs(3, null);
        videos(tabs, 0);
        shadowOf(activity).clickMenuItem(R.id.menu_open_on_youtube);
        Intent channel = shadowOf(activity).getNextStartedActivity();
        // On the channel tab, Open on YouTube starts the channel URL with the YouTube app as
        // package.
        assertEquals("https://www.youtube.com/channel/UCspecialFeeds", channel.getDataString());
        assertEquals("com.google.android.youtube", channel.getPackage());

        shadowOf(activity).clickMenuItem(R.id.menu_share);
        // The share dialog is a child of the tab's fragment, not of YoutubeTabsFragment, and its
        // shareBody argument carries the same channel link.
        TestSupport.idleUntil(() -> tabs.pagerAdapter.getItem(0).getChildFragmentManager().findFragmentByTag("shareLinkDialog") != null);
        assertEquals("https://www.youtube.com/channel/UCspecialFeeds", tabs.pagerAdapter.getItem(0).getChildFragmentManager()
                .findFragmentByTag("shareLinkDialog").getArguments().getString("shareBody"));

        // Switches without smooth scrolling; videos(tabs, 1) then waits so that the menu acts for
        // the playlist tab.
        tabs.viewPager.setCurrentItem(1, false);
        videos(tabs, 1);
        shadowOf(activity).clickMenuItem(R.id.menu_open_on_youtube);
        assertEquals("https://www.youtube.com/playlist?list=PLroundups", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void playerOptionsStoreTheChosenModeAndVideosOpenAsItSays() throws Exception {
        YoutubeTabsFragment tabs = openTabs(3, null);
        RecyclerView list = videos(tabs, 0);
        list.getChildAt(0).performClick();
        // In the default mode a tapped video opens with the YouTube app as package.
        Intent app = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.youtube", app.getPackage());

        shadowOf(activity).clickMenuItem(R.id.menu_player_options);
        TestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 0, the default mode, is checked until another is chosen.
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // Choosing position 1 stores the mode as the string "1"; the view argument may be null for
        // this call.
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals("1", AppPreferences.getYoutubePlayerMode(activity));
        list.getChildAt(0).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // In mode 1 the intent has no package, so any browser may take the watch URL of the top
        // video, vid14.
        assertNull(browser.getPackage());
        assertEquals("https://www.youtube.com/watch?v=vid14", browser.getDataString());
    }

    @Test
    public void scrolledPositionComesBackWithTheTabAndSearchListsStoredVideos() throws Exception {
        YoutubeTabsFragment tabs = openTabs(3, null);
        RecyclerView list = videos(tabs, 0);
        // Waits for all 14 rows so there is room to scroll to position 7.
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 14);
        list.scrollToPosition(7);
        TestSupport.idle();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        ViewPager pager = tabs.viewPager;
        pager.setCurrentItem(2, false);
        TestSupport.idle();
        // Leaving tab 0 stores its first fully visible position under scrolled_position1.
        assertEquals(first, AppPreferences.prefs(activity).getInt("scrolled_position1", 0));
        pager.setCurrentItem(0, false);
        RecyclerView back = videos(tabs, 0);
        // Coming back to tab 0 scrolls its list to that stored position.
        TestSupport.idleUntil(() -> ((LinearLayoutManager) back.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == first);

        shadowOf(activity).clickMenuItem(R.id.action_search);
        Intent search = shadowOf(activity).getNextStartedActivity();
        // Robolectric records the started intent without launching it, so the search activity is
        // built from that intent by hand.
        YoutubeSearchActivity searchActivity = Robolectric.buildActivity(YoutubeSearchActivity.class, search).setup().get();
        TestSupport.idle();
        ((SearchView) ((Toolbar) searchActivity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView())
                .setQuery("roundup", true);
        RecyclerView found = searchActivity.findViewById(R.id.video_list);
        TestSupport.idleUntil(() -> found.getAdapter().getItemCount() == 3);
    }
}
