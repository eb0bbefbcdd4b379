/*
 * Drives the theme picker of MainActivity under Robolectric: the drawer's themes item opens an
 * AlertDialog whose grid holds one cell per AppTheme constant, with the check icon shown only on
 * BLUE's cell. Tapping GREEN's cell must do four things: close the dialog, store "GREEN" in
 * AppPreferences, leave the controller holding a new MainActivity with the same title, and make
 * that activity's colorPrimary resolve to theme_green.
 */
package feed.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.util.TypedValue;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.feed.core.ui.theme.AppTheme;
import app.feed.reader.data.AppPreferences;
import feed.reader.app.ui.activities.MainActivity;
import udaku.special.app.R;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    @Test
    public void themeDialogMarksTheCurrentThemeAndAppliesTheTappedOne() throws Exception {
        TestSupport.startServer(RuntimeEnvironment.getApplication(), null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The title "Technology" set here is asserted again on the recreated activity, so it has
        // to survive recreation.
        activity.showEntries(1, 2, true, "Technology");
        activity.navigationView.getMenu().performIdentifierAction(R.id.nav_drawer_themes, 0);
        TestSupport.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView grid = ShareTest.grid(dialog.getWindow().getDecorView());
        assertEquals(AppTheme.values().length, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Cells are indexed by ordinal, which assumes the grid lists the themes in AppTheme
            // declaration order; every cell other than BLUE's must be GONE, not merely INVISIBLE.
            assertEquals(i == AppTheme.BLUE.ordinal() ? View.VISIBLE : View.GONE,
                    grid.getChildAt(i).findViewById(R.id.icon).getVisibility());
        }

        grid.performItemClick(grid.getChildAt(AppTheme.GREEN.ordinal()), AppTheme.GREEN.ordinal(), 0);
        TestSupport.idle();
        assertFalse(dialog.isShowing());
        assertEquals("GREEN", AppPreferences.getAppTheme(activity));
        // assertNotSame needs the controller to hold another instance after the tap, so the theme
        // must be applied by recreating the activity rather than by restyling it in place.
        MainActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        assertEquals("Technology", recreated.getSupportActionBar().getTitle());
        TypedValue primary = new TypedValue();
        // With resolveRefs true a color reference is followed to its value, so primary.data holds
        // the ARGB int that getColor gives for theme_green.
        recreated.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(ContextCompat.getColor(recreated, R.color.theme_green), primary.data);
    }
}
